/*
 * Finds the settings screen's views once and wires their click listeners in the constructor; the
 * activity and view model arrive later through setters. Each listener reads those fields at click
 * time. It returns without effect while a field it needs is still null, so clicks before
 * setActivity and setViewModel are ignored.
 */
package com.ua.selvirex.wearcamera;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ua.selvirex.wearcamera.ui.activity.SettingsActivity;

/**
 * Binding of R.layout.activity_app_settings (the settings screen of ui.activity), written by hand as the
 * data binding generator would. The layout's clicks: the camera row switches the Camera2 choice, the folder
 * row opens the folder picker once the storage permissions are granted, the mute row opens the Do Not
 * Disturb access screen (request 3).
 */
public class SettingsActivityBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final View startAppInfoTextView;
    public final View selectCameraButton;
    public final CompoundButton selectCameraSwitch;
    public final View selectStorageFolderButton;
    public final TextView storageFolderPathTextView;
    public final View requestMutePermissionButton;
    public final CompoundButton requestMutePermissionSwitch;

    /**
     * Both stay null until the setters run; only the click handlers read them.
     */
    private SettingsActivity mActivity;
    private SettingsViewModel mViewModel;

    public SettingsActivityBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        startAppInfoTextView = root.findViewById(R.id.startAppInfoTextView);
        selectCameraButton = root.findViewById(R.id.selectCameraButton);
        selectCameraSwitch = root.findViewById(R.id.selectCameraSwitch);
        selectStorageFolderButton = root.findViewById(R.id.selectStorageFolderButton);
        storageFolderPathTextView = root.findViewById(R.id.storageFolderPathTextView);
        requestMutePermissionButton = root.findViewById(R.id.requestMutePermissionButton);
        requestMutePermissionSwitch = root.findViewById(R.id.requestMutePermissionSwitch);

        selectCameraButton.setOnClickListener(v -> {
            if (mViewModel == null) return;
            // Toggling first means the stored value is the switch's new state: an unchecked switch
            // becomes checked, and true is saved under the Camera2 key.
            selectCameraSwitch.toggle();
            AppPreferences preferences = mViewModel.getPreferenceManager();
            preferences.putBoolean(preferences.getUseCamera2Key(), selectCameraSwitch.isChecked());
        });
        selectStorageFolderButton.setOnClickListener(v -> {
            if (mActivity == null || mViewModel == null) return;
            // Both callbacks are created anew on each click and wrap the activity set at that
            // moment.
            mViewModel.getPermissionManager().requestStoragePermissions(mActivity,
                    new SettingsActivity.OpenFolderTreeLauncher(mActivity),
                    new SettingsActivity.PermissionDeniedNotifier(mActivity));
        });
        requestMutePermissionButton.setOnClickListener(v -> {
            if (mActivity == null) return;
            // Started for a result, so the activity is called back with request code 3 when the
            // user leaves the access screen.
            mActivity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 3);
        });
    }

    public SettingsActivity getActivity() {
        return mActivity;
    }

    public void setActivity(SettingsActivity activity) {
        mActivity = activity;
    }

    public SettingsViewModel getViewModel() {
        return mViewModel;
    }

    public void setViewModel(SettingsViewModel viewModel) {
        // Setting the view model does not refresh any view; the next click is the first to see it.
        mViewModel = viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Variables are set only through setActivity and setViewModel; no id is accepted here.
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
