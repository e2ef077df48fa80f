/*
 * Gives CameraFragment typed access to the camera screen's preview image and loading overlay.
 * inflate builds the layout and bind looks up both views by id under its root, and getRoot returns
 * the FrameLayout the fragment hands back from onCreateView.
 */
package com.ua.selvirex.wearcamera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;

/** View binding of R.layout.fragment_camera (written by hand: there is no binding generator here). */
public final class FragmentCameraBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final ImageView previewImageView;

    public final View loadingLayout;

    private FragmentCameraBinding(FrameLayout rootView, ImageView previewImageView, View loadingLayout) {
        this.rootView = rootView;
        this.previewImageView = previewImageView;
        this.loadingLayout = loadingLayout;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentCameraBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_camera, parent, attachToParent);
        // With attachToParent true, inflate returns the parent, so the new layout is taken as the
        // parent's last child; otherwise the inflated view itself.
        return bind(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static FragmentCameraBinding bind(View rootView) {
        // The root must be a FrameLayout or the cast throws ClassCastException; an id not found
        // leaves that field null.
        return new FragmentCameraBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.previewImageView), rootView.findViewById(R.id.loadingLayout));
    }
}
