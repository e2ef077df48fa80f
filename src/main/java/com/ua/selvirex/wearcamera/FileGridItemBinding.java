/*
 * Binds one gallery grid cell: inflate builds the cell view and looks up its thumbnail and play
 * badge, and setFile stores the file and at once fills both views through BindingAdapters. Nothing
 * is observed or deferred, so a cell shows a different file only when setFile is called again.
 */
package com.ua.selvirex.wearcamera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.ua.selvirex.wearcamera.models.CustomFile;

/** Binding of R.layout.file_grid_item: the thumbnail, with a play badge on videos. */
public class FileGridItemBinding extends ViewDataBinding {

    public final ImageView imageView;
    public final View playIcon;

    private CustomFile mFile;

    public FileGridItemBinding(View root) {
        // No binding component and zero observed fields: all updates go through setFile.
        super((Object) null, root, 0);
        imageView = root.findViewById(R.id.imageView);
        playIcon = root.findViewById(R.id.playIcon);
        setRootTag(root);
    }

    public static FileGridItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FileGridItemBinding(inflater.inflate(R.layout.file_grid_item, parent, attachToParent));
    }

    public void setFile(CustomFile file) {
        mFile = file;
        executeBindings();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // This layout has no data binding variables, so every id is refused.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Before the first setFile, or after setFile(null), the views keep what they last showed,
        // which for a reused cell is the previous file.
        if (mFile == null) return;
        BindingAdapters.loadImageInto(imageView, mFile.getUri());
        BindingAdapters.setFileVisibility(playIcon, mFile);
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
