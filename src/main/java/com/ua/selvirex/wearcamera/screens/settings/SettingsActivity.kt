/*
 * Settings screen that binds its layout to a SettingsScreenViewModel, fills switches and row
 * visibility from the view model in onCreate, and handles the results of the folder-picking and
 * zen-mode screens it launches. Folder choice runs in two steps: the storage-permission result
 * goes to verifyUri, which either persists the tree URI and shows its path, or on Android N and
 * later saves the URI in viewModel.savedUri and launches a tree intent under
 * REQUEST_CODE_PICK_ITEM. That second result then re-verifies savedUri. The companion request
 * codes link each launch to its onActivityResult branch.
 */
package com.ua.selvirex.wearcamera.screens.settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import com.ua.selvirex.wearcamera.ActivitySettingsBinding
import com.ua.selvirex.wearcamera.BaseActivity
import androidx.databinding.DataBindingUtil
import com.ua.selvirex.wearcamera.PermissionUtils
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.SettingsScreenViewModel
import com.ua.selvirex.wearcamera.canResolveActivity
import com.ua.selvirex.wearcamera.ToastUtils

class SettingsActivity: BaseActivity() {

    val viewModel: SettingsScreenViewModel by viewModels()

    /**
     * Lazy, so the first access calls setContentView and inflates the layout; that first access is
     * in onCreate, after super.onCreate.
     */
    val binding: ActivitySettingsBinding by lazy {
        DataBindingUtil.setContentView<ActivitySettingsBinding>(this, R.layout.activity_settings)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        setupToolbar(binding.toolbar, true, true, getString(R.string.settings))

        // With storage permission, the permission row is hidden and the auto-start switch shows
        // the stored value; without it, the storage button is disabled and the switch keeps its
        // layout default.
        if (viewModel.storagePermissionGranted) {
            binding.permissionLayout.visibility = View.GONE
            binding.autoStartSwitch.isChecked = viewModel.isAutoStartSwitchEnable

        } else {
            binding.storagePermissionButton.isEnabled = false
        }

        binding.folderPathText.text = viewModel.imagePath
        binding.folderLayout.visibility = View.VISIBLE

        binding.notificationSwitch.isChecked = viewModel.isZenModeEnabled

        val permissionHelper = viewModel.permissionHelper
        // True only when every permission in permissionHelper.permissions is granted for the
        // helper's context.
        val locationPermissionsGranted =
            PermissionUtils.hasPermissions(permissionHelper.context, *permissionHelper.permissions)
        val isLocationEnabled = viewModel.preferenceManager.isLocationEnabled
        // The location row appears only when lensManager reports the location feature; the stored
        // flag and permissions are still checked either way.
        binding.locationLayout.visibility =
            if (viewModel.lensManager.hasLocationFeature) View.VISIBLE else View.GONE
        // Checked only when both hold, e.g. stored true with a permission missing gives an
        // unchecked switch.
        binding.locationSwitch.isChecked = isLocationEnabled && locationPermissionsGranted
        // The stored setting is switched off when the permissions are missing
        if (isLocationEnabled && !locationPermissionsGranted) {
            viewModel.preferenceManager.isLocationEnabled = false
        }

        // Shown only when the MIUI permission editor can be opened
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        intent.putExtra("extra_pkgname", "com.example.wearcamera")
        // The button appears only when canResolveActivity finds a handler for this intent on the
        // device.
        binding.startFromBackgroundButton.visibility =
            if (canResolveActivity(intent, this)) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each branch matches a request code from the companion object; other codes are ignored.
        when (requestCode) {
            REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION -> {
                // A cancelled or empty result leaves the folder unchanged with no message.
                if (resultCode == RESULT_OK && data != null) {
                    val uri = data.data
                    // verifyUri reports through two callbacks: the first gets the accepted tree
                    // URI, the second gets whether a further verification step is needed.
                    viewModel.verifyUri(
                        uri,
                        { treeUri ->
                            contentResolver.takePersistableUriPermission(treeUri,
                                data.flags and
                                    (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                            binding.folderPathText.text = viewModel.imagePath
                        },
                        { isNeedVerify ->
                            if (isNeedVerify && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri?.let {
                                    contentResolver.takePersistableUriPermission(it,
                                        data.flags and
                                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                                    // Stored because the REQUEST_CODE_PICK_ITEM branch verifies
                                    // savedUri, not the URI it gets back.
                                    viewModel.savedUri = it
                                    val intent = viewModel.createTreeIntent(it)
                                    if (intent != null) {
                                        startActivityForResult(intent,
                                            REQUEST_CODE_PICK_ITEM)
                                    } else {
                                        ToastUtils.showToast(this,
                                            R.string.folder_can_not_be_selected)
                                    }
                                } ?: ToastUtils.showToast(this,
                                    R.string.folder_can_not_be_selected)
                            } else {
                                ToastUtils.showToast(this,
                                    R.string.folder_can_not_be_selected)
                            }
                        })
                }
            }
            REQUEST_CODE_PICK_ITEM -> {
                // The returned data only gates this branch; verification always uses the savedUri
                // stored earlier.
                if (resultCode == RESULT_OK && data != null && data.data != null) {
                    viewModel.verifyUri(
                        viewModel.savedUri,
                        { binding.folderPathText.text = viewModel.imagePath },
                        { ToastUtils.showToast(this, R.string.folder_can_not_be_selected) }
                    )
                } else {
                    ToastUtils.showToast(this, R.string.permissions_not_granted)
                }
            }
            REQUEST_CODE_ZEN_MODE_GRANT_PERMISSION -> {
                // The result code is not checked; the switch is re-read from the view model so it
                // matches whatever the user chose.
                binding.notificationSwitch.isChecked = viewModel.isZenModeEnabled
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The home button finishes the activity, then super supplies the return value.
        android.R.id.home -> { finish(); super.onOptionsItemSelected(item) }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        const val REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION = 1
        const val REQUEST_CODE_PICK_ITEM = 2
        const val REQUEST_CODE_ZEN_MODE_GRANT_PERMISSION = 3
    }
}
