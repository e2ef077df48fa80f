/*
 * Holds the views of the file-detail screen, looked up once by id in the constructor, and keeps
 * the activity and view model given to it. Only the activity can be set through setVariable; the
 * model comes in through setModel. The binding observes no fields and its executeBindings does
 * nothing, so the photo, video and play icon change only through calls made on its public fields.
 */
package com.ua.selvirex.wearcamera;

import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ua.selvirex.wearcamera.ui.activity.FileDetailActivity;

/** Binding of R.layout.activity_file_detail: a photo, or a video with its play icon. */
public class FileDetailBinding extends ViewDataBinding {

    public final ImageView imageView;
    public final VideoView videoView;
    public final View playImageView;

    private FileDetailActivity mActivity;
    private FileDetailViewModel mModel;

    public FileDetailBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observed fields, so onFieldChange is never asked about any.
        super(bindingComponent, root, 0);
        imageView = root.findViewById(R.id.imageView);
        videoView = root.findViewById(R.id.videoView);
        playImageView = root.findViewById(R.id.playImageView);
        // Tags root with this binding so the data binding library can find it again from the view.
        setRootTag(root);
    }

    public void setActivity(FileDetailActivity activity) {
        mActivity = activity;
    }

    public void setModel(FileDetailViewModel model) {
        mModel = model;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other variable id is refused with false.
        if (variableId == BR.activity) {
            setActivity((FileDetailActivity) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
