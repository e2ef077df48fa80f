/*
 * Abstract base that exposes the first-setup screen's views as final fields, along with the
 * screen's activity and view model. A subclass supplies the views to the constructor and
 * implements the two setters. The getters only return what a subclass has stored in the protected
 * fields, and they stay null until it does. The mapper builds FirstSetupBinding for this layout.
 */
package com.ua.selvirex.wearcamera;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.ua.selvirex.wearcamera.ui.activity.FirstSetupActivity;

/**
 * Binding of R.layout.activity_first_setup (as the data binding generator writes the base class): the
 * rows and check boxes of the first-setup screen; FirstSetupBinding attaches the clicks.
 */
public abstract class ActivityFirstSetupBinding extends ViewDataBinding {
    /**
     * Every view field is final and assigned once in the constructor, so the views stay fixed for
     * the binding's lifetime.
     */
    public final MaterialButton marketButton;
    public final LinearLayout drawOverlayLayout;
    public final AppCompatCheckBox drawOverlayCheckBox;
    public final LinearLayout licensingLayout;
    public final AppCompatCheckBox licensingCheckBox;
    public final TextView licensingStatusTextView;
    public final LinearLayout permissionsLayout;
    public final AppCompatCheckBox permissionsCheckBox;
    public final LinearLayout videoLayout;
    public final LinearLayout storageFolderLayout;
    public final AppCompatCheckBox storageFolderCheckBox;
    public final TextView storageFolderTextView;
    public final Toolbar toolbar;

    /**
     * Null until a subclass's setActivity stores a value here; getActivity returns this field as
     * it stands.
     */
    @Nullable
    protected FirstSetupActivity mActivity;

    /**
     * Null until a subclass's setViewModel stores a value; getViewModel reads it directly.
     */
    @Nullable
    protected FirstSetupViewModel mViewModel;

    /**
     * The parameters are in the same order as the fields, so adding a view to the layout means
     * extending this list and every subclass call to it. bindingComponent is typed Object, not
     * DataBindingComponent, and is passed straight to ViewDataBinding.
     */
    protected ActivityFirstSetupBinding(Object bindingComponent, View root, int localFieldCount,
                                        MaterialButton marketButton, LinearLayout drawOverlayLayout,
                                        AppCompatCheckBox drawOverlayCheckBox, LinearLayout licensingLayout,
                                        AppCompatCheckBox licensingCheckBox, TextView licensingStatusTextView,
                                        LinearLayout permissionsLayout, AppCompatCheckBox permissionsCheckBox,
                                        LinearLayout videoLayout, LinearLayout storageFolderLayout,
                                        AppCompatCheckBox storageFolderCheckBox, TextView storageFolderTextView,
                                        Toolbar toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.marketButton = marketButton;
        this.drawOverlayLayout = drawOverlayLayout;
        this.drawOverlayCheckBox = drawOverlayCheckBox;
        this.licensingLayout = licensingLayout;
        this.licensingCheckBox = licensingCheckBox;
        this.licensingStatusTextView = licensingStatusTextView;
        this.permissionsLayout = permissionsLayout;
        this.permissionsCheckBox = permissionsCheckBox;
        this.videoLayout = videoLayout;
        this.storageFolderLayout = storageFolderLayout;
        this.storageFolderCheckBox = storageFolderCheckBox;
        this.storageFolderTextView = storageFolderTextView;
        this.toolbar = toolbar;
    }

    /**
     * Abstract, so whether getActivity reflects the new value depends on the implementation
     * writing mActivity.
     */
    public abstract void setActivity(@Nullable FirstSetupActivity activity);

    @Nullable
    public FirstSetupActivity getActivity() {
        return mActivity;
    }

    /**
     * As with setActivity, getViewModel only sees the value if the implementation assigns
     * mViewModel.
     */
    public abstract void setViewModel(@Nullable FirstSetupViewModel viewModel);

    @Nullable
    public FirstSetupViewModel getViewModel() {
        return mViewModel;
    }
}
