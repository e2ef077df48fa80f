/*
 * Looks up the settings screen's views and attaches all click behaviour in the constructor.
 * Several handlers cast the clicked view's context to Activity, or to
 * screens.settings.SettingsActivity, so the layout must be inflated with such an activity as its
 * context. Only the location switch uses the view model, which must be given through setViewModel
 * because setVariable accepts no id. Results of the folder and notification requests return to the
 * activity's onActivityResult.
 */
package com.ua.selvirex.wearcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ua.selvirex.wearcamera.screens.settings.SettingsActivity;

import kotlin.Unit;

/**
 * Binding of R.layout.activity_settings (the settings screen of screens.settings), written by hand as the
 * data binding generator would. The layout's clicks: the permission row asks for the storage permissions,
 * the auto-start row opens the "display over other apps" screen, the folder row opens the folder picker
 * (request 1), the notification switch opens the Do Not Disturb access screen (request 3), the location
 * switch stores the geotag setting (asking for the location permissions first) and tells the camera
 * service, and the MIUI button opens MIUI's permission editor.
 */
public class ActivitySettingsBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final View permissionLayout;
    public final View storagePermissionButton;
    public final CompoundButton autoStartSwitch;
    public final View folderLayout;
    public final TextView folderPathText;
    public final CompoundButton notificationSwitch;
    public final View locationLayout;
    public final CompoundButton locationSwitch;
    public final View startFromBackgroundButton;

    private SettingsScreenViewModel mViewModel;

    public ActivitySettingsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        permissionLayout = root.findViewById(R.id.permissionLayout);
        storagePermissionButton = root.findViewById(R.id.storagePermissionButton);
        autoStartSwitch = root.findViewById(R.id.autoStartSwitch);
        folderLayout = root.findViewById(R.id.folderLayout);
        folderPathText = root.findViewById(R.id.folderPathText);
        notificationSwitch = root.findViewById(R.id.notificationSwitch);
        locationLayout = root.findViewById(R.id.locationLayout);
        locationSwitch = root.findViewById(R.id.locationSwitch);
        startFromBackgroundButton = root.findViewById(R.id.startFromBackgroundButton);

        permissionLayout.setOnClickListener(v -> {
            // The cast fails if the view's context is not a screens.settings.SettingsActivity.
            SettingsActivity activity = (SettingsActivity) v.getContext();
            App.appComponent.permissionManager().requestStoragePermissions(activity, () -> {
                // On grant the activity is recreated, so the screen redraws with the new
                // permission state.
                activity.recreate();
                return Unit.INSTANCE;
            }, new PermissionDeniedAction(activity));
        });
        storagePermissionButton.setOnClickListener(v -> v.getContext().startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + v.getContext().getPackageName()))));
        // The intent comes from the companion of ui.activity.SettingsActivity, which is a
        // different class from the screens.settings SettingsActivity whose request code is used
        // here.
        folderLayout.setOnClickListener(v -> ((Activity) v.getContext()).startActivityForResult(
                com.ua.selvirex.wearcamera.ui.activity.SettingsActivity.Companion.createOpenDocumentTreeIntent(),
                SettingsActivity.REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION));
        // A CompoundButton toggles itself before its click listener runs, so the switch shows the
        // new state whatever the user then does in the settings screen.
        notificationSwitch.setOnClickListener(v -> ((Activity) v.getContext()).startActivityForResult(
                new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                SettingsActivity.REQUEST_CODE_ZEN_MODE_GRANT_PERMISSION));
        locationSwitch.setOnClickListener(v -> {
            // Without a view model the click is ignored, although the switch has already toggled.
            if (mViewModel == null) return;
            SettingsActivity activity = (SettingsActivity) v.getContext();
            SettingsScreenViewModel.PermissionHelper helper = mViewModel.getPermissionHelper();
            // isChecked already holds the state after the toggle. Turning the switch off stores
            // false; turning it on with the permissions already held stores true; only turning it
            // on without them goes on to the request.
            if (!locationSwitch.isChecked() || PermissionUtils.hasPermissions(helper.getContext(), helper.getPermissions())) {
                setLocationEnabled(activity, locationSwitch.isChecked());
                return;
            }
            // Switched on only once the location permissions are granted
            locationSwitch.setChecked(false);
            App.appComponent.permissionManager().requestPermissions(activity, () -> {
                // setChecked does not fire the click listener, so re-checking the switch here does
                // not run this handler again.
                locationSwitch.setChecked(true);
                setLocationEnabled(activity, true);
                return Unit.INSTANCE;
            }, new PermissionDeniedAction(activity), helper.getPermissions());
        });
        startFromBackgroundButton.setOnClickListener(v -> {
            // startActivity throws ActivityNotFoundException when no installed app has this
            // component, and nothing here catches it.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", "com.example.wearcamera");
            v.getContext().startActivity(intent);
        });
    }

    /** Stores the geotag setting; the camera service hears "update_location" and restarts its location updates. */
    private void setLocationEnabled(Context context, boolean enabled) {
        // Relies on mViewModel being non-null; both callers reach this only after the null check
        // in the location handler.
        mViewModel.getPreferenceManager().setLocationEnabled(enabled);
        context.sendBroadcast(new Intent("update_location"));
    }

    public SettingsScreenViewModel getViewModel() {
        return mViewModel;
    }

    public void setViewModel(SettingsScreenViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every id returns false, so the view model can only be set through setViewModel.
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
