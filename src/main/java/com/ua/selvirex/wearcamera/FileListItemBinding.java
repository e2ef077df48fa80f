/*
 * Binds one gallery list row: inflate builds the row and looks up the thumbnail, play badge, name
 * text and the rename, share and delete buttons. setFile stores the file and at once fills the
 * thumbnail, badge and name through BindingAdapters and setText. The three buttons get no
 * behaviour here; whoever holds the binding attaches their listeners. Nothing is observed or
 * deferred, so a row shows a new file only when setFile is called again.
 */
package com.ua.selvirex.wearcamera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.ua.selvirex.wearcamera.models.CustomFile;

/** Binding of R.layout.file_list_item: thumbnail, name, and the edit, share and delete buttons. */
public class FileListItemBinding extends ViewDataBinding {

    public final ImageView imageView;
    public final View playIcon;
    public final TextView nameTextView;
    public final View renameButton;
    public final View shareButton;
    public final View deleteButton;

    private CustomFile mFile;

    public FileListItemBinding(View root) {
        // No binding component and zero observed fields: all updates go through setFile.
        super((Object) null, root, 0);
        imageView = root.findViewById(R.id.imageView);
        playIcon = root.findViewById(R.id.playIcon);
        nameTextView = root.findViewById(R.id.nameTextView);
        renameButton = root.findViewById(R.id.renameButton);
        shareButton = root.findViewById(R.id.shareButton);
        deleteButton = root.findViewById(R.id.deleteButton);
        setRootTag(root);
    }

    public static FileListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FileListItemBinding(inflater.inflate(R.layout.file_list_item, parent, attachToParent));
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
        // Before the first setFile, or after setFile(null), a reused row keeps the previous file's
        // thumbnail and name.
        if (mFile == null) return;
        BindingAdapters.loadImageInto(imageView, mFile.getUri());
        BindingAdapters.setFileVisibility(playIcon, mFile);
        nameTextView.setText(mFile.getName());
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
