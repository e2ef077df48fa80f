/*
 * Settings screen that binds a view model to a data-bound layout, shows the camera, storage-folder
 * and mute-permission state, and runs the storage-folder picker flow. A picked document tree
 * (request code 1) is checked by model.checkTreeUri. On success its read/write grant is persisted
 * and the path text refreshed. Otherwise, on API 24+, the URI is saved and a second access screen
 * is launched with request code 2, whose result re-checks the saved URI. Request code 3 only
 * re-syncs the mute switch after the permission screen returns.
 */
package com.ua.selvirex.wearcamera.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.databinding.DataBindingUtil
import com.ua.selvirex.wearcamera.SettingsActivityBinding
import com.ua.selvirex.wearcamera.BaseActivity
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.SettingsViewModel
import com.ua.selvirex.wearcamera.ToastUtils
import androidx.lifecycle.ViewModelProviders
import kotlin.jvm.functions.Function0

class SettingsActivity : BaseActivity() {

    /**
     * Created on first access and scoped to this activity through ViewModelProviders, so it
     * outlives configuration changes.
     */
    val model: SettingsViewModel by lazy {
        ViewModelProviders.of(this).get(SettingsViewModel::class.java)
    }

    /**
     * The first access inflates the layout as the content view; onCreate touches it right after
     * super.onCreate, which is when the screen's views come into being.
     */
    val binding: SettingsActivityBinding by lazy {
        DataBindingUtil.setContentView<SettingsActivityBinding>(this, R.layout.activity_app_settings)
    }

    companion object {

        /**
         * The persistable flag is added so the grant returned by the picker can later be taken
         * with takePersistableUriPermission.
         */
        fun createOpenDocumentTreeIntent(): Intent {
            return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                }
        }

        fun SettingsActivity.persistUriPermission(intent: Intent, uri: Uri) {
            // Only the read/write bits of the result intent are kept, because those are the only
            // ones takePersistableUriPermission accepts; if the picker granted neither, takeFlags
            // is 0.
            val takeFlags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            contentResolver.takePersistableUriPermission(uri, takeFlags)
        }

        fun SettingsActivity.updateStoragePathText() {
            binding.storageFolderPathTextView.text = model.storagePath()
        }
    }

    /**
     * Wraps the picker launch as a no-argument callback; the result comes back to onActivityResult
     * under request code 1.
     */
    class OpenFolderTreeLauncher(private val activity: SettingsActivity) : Function0<Unit> {

        override fun invoke() {
            with(activity) {
                // request code 1: folder picked from the document tree
                startActivityForResult(createOpenDocumentTreeIntent(), 1)
            }
        }
    }

    class PermissionDeniedNotifier(private val activity: SettingsActivity) : Function0<Unit> {

        override fun invoke() {
            ToastUtils.showToast(activity, R.string.permissions_not_granted)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.activity = this
        binding.viewModel = model

        setupToolbar(binding.toolbar, showHomeButton = true, title = getString(R.string.settings))

        // With camera settings available, the info text is hidden and the switch mirrors the saved
        // state; otherwise the select button is only disabled.
        if (model.cameraSettings().isAvailable()) {
            binding.startAppInfoTextView.visibility = View.GONE
            binding.selectCameraSwitch.isChecked = model.cameraSettings().isEnabled()
        } else {
            binding.selectCameraButton.isEnabled = false
        }

        binding.storageFolderPathTextView.text = model.storagePath()

        // The mute-permission row is shown only on API 23+, and its switch reflects the current
        // grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            binding.requestMutePermissionButton.visibility = View.VISIBLE
            binding.requestMutePermissionSwitch.isChecked = model.notificationUtils.isPermissionGranted()
        } else {
            binding.requestMutePermissionButton.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        when (requestCode) {
            // folder picked from the document tree
            1 -> if (resultCode == Activity.RESULT_OK && resultData != null) {
                val treeUri = resultData.data
                // The URI is passed on as is, even when null; checkTreeUri chooses which callback
                // runs.
                model.checkTreeUri(treeUri,
                    onSuccess = {
                        persistUriPermission(resultData, uri = it)
                        updateStoragePathText()
                    },
                    onRequestAccess = onRequestAccess@{ needAccess ->
                        if (!needAccess || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || treeUri == null) {
                            ToastUtils.showToast(this, R.string.folder_can_not_be_selected)
                            return@onRequestAccess
                        }
                        // Reached only when access is needed, the API level is 24+ and the URI is
                        // non-null. The grant is persisted and the URI saved before launching, so
                        // the code 2 branch can read it back from preferenceManager.
                        persistUriPermission(resultData, uri = treeUri)

                        model.preferenceManager.saveStorageUri(treeUri)
                        val requestAccessIntent = model.fileProcessingManager.createTreeIntent(treeUri)
                        // When no access intent can be built, the user gets the same "cannot be
                        // selected" toast instead of a launch.
                        if (requestAccessIntent != null) startActivityForResult(requestAccessIntent, 2)
                        else ToastUtils.showToast(this, R.string.folder_can_not_be_selected)
                    }
                )
            }

            // access to the storage volume folder
            2 -> if (resultCode == Activity.RESULT_OK
                && resultData != null && resultData.data != null
            ) {
                // The URI saved in the code 1 branch is re-checked, not the data returned by this
                // result.
                val storageUri = model.preferenceManager.storageUri
                model.checkTreeUri(
                    storageUri,
                    onSuccess = { updateStoragePathText() },
                    onRequestAccess = { ToastUtils.showToast(this, R.string.folder_can_not_be_selected) }
                )
            } else {
                // This else belongs to the code 2 branch only: a cancelled or empty result there
                // means access was refused.
                ToastUtils.showToast(this, R.string.permissions_not_granted)
            }

            // mute permission screen
            3 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.requestMutePermissionSwitch.isChecked = model.notificationUtils.isPermissionGranted()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // finish() is called, but the result of super is still returned unchanged.
        if (item.itemId == android.R.id.home) finish() // handle back button pressed
        return super.onOptionsItemSelected(item)
    }
}
