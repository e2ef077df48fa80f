/*
 * Walks the user through setup: licence status, the draw-overlay permission, runtime permissions
 * and a storage folder. updateStatus rebuilds every checkbox and enabled state from the view
 * model. Once overlay, permissions and folder are all in place, it finishes and either opens
 * MainActivity or broadcasts PERMISSION_GRANTED; the licence is only displayed. Folder results
 * come through onActivityResult and may take two rounds. If the model rejects a removable folder,
 * the URI is saved in preferences and a volume access request follows, and its result reprocesses
 * the saved URI. A wake lock is held from onCreate until onDestroy.
 */
package com.ua.selvirex.wearcamera.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders
import com.ua.selvirex.wearcamera.ToolbarActivity
import com.ua.selvirex.wearcamera.DisplayHelper
import com.ua.selvirex.wearcamera.FileUtils
import com.ua.selvirex.wearcamera.FirstSetupBinding
import com.ua.selvirex.wearcamera.FirstSetupViewModel
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.ToastUtils
import java.io.File

class FirstSetupActivity : ToolbarActivity() {

    val model by lazy { ViewModelProviders.of(this).get(FirstSetupViewModel::class.java) }
    private val binding by lazy { DataBindingUtil.setContentView<FirstSetupBinding>(this, R.layout.activity_first_setup) }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras mean false, so a completed setup broadcasts instead of opening
        // MainActivity.
        model.launchMainActivity = intent.extras?.getBoolean(LAUNCH_MAIN_ACTIVITY, false) ?: false
        binding.setActivity(this)
        binding.setViewModel(model)
        DisplayHelper.configureWindow(this)

        setTitle(R.string.first_setup)
        setupToolbar(binding.toolbar, false, getString(R.string.first_setup))

        // Released in onDestroy, so the lock lasts as long as this activity.
        model.wakeLockManager.acquire()
        // Each new licence status refreshes the whole screen, not only the licence row.
        model.licenseStatus.observe(this) { updateStatus() }

        // Also run now, so the checkboxes are set even if licenseStatus never gets a value.
        updateStatus()
    }

    internal fun updateStatus() {
        val isDrawOverlayGranted: Boolean = model.isDrawOverlayGranted()
        val isPermissionsGranted: Boolean = model.isPermissionsGranted()
        val isStorageFolderSelected: Boolean = model.isStorageFolderSelected()

        binding.licensingCheckBox.isChecked = model.isLicensed
        model.licenseStatus.value?.let { binding.licensingStatusTextView.text = it }
        // Each step unlocks the next: with overlay granted but permissions missing, the
        // permissions row is enabled and the folder and video rows are disabled.
        binding.drawOverlayLayout.isEnabled = true

        binding.drawOverlayCheckBox.isChecked = isDrawOverlayGranted
        binding.permissionsLayout.isEnabled = isDrawOverlayGranted
        binding.permissionsCheckBox.isChecked = isPermissionsGranted
        binding.storageFolderLayout.isEnabled = isDrawOverlayGranted && isPermissionsGranted
        binding.videoLayout.isEnabled = isDrawOverlayGranted && isPermissionsGranted
        binding.storageFolderCheckBox.isChecked = isStorageFolderSelected
        binding.storageFolderTextView.visibility = if (isStorageFolderSelected) View.VISIBLE else View.GONE
        if (isStorageFolderSelected) binding.storageFolderTextView.text = model.getStorageFolderPath()

        // The licence state does not gate completion; only these three checks do.
        if (!isDrawOverlayGranted || !isPermissionsGranted || !isStorageFolderSelected) return

        finish()

        // launchMainActivity comes from the starting intent, as set by createIntent.
        if (model.launchMainActivity) startActivity(MainActivity.createIntent(this))
        else sendBroadcast(Intent(PERMISSION_GRANTED))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result code is ignored here; the overlay grant is read again from the model.
        if (requestCode == SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE) {
            updateStatus()
        } else if (requestCode == SELECT_STORAGE_FOLDER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The success callback gets the accepted URI, keeps its grant and refreshes the
                // screen.
                model.processFolderSelection(data.data, { uri ->
                    takePersistablePermission(data, uri)
                    updateStatus()
                },
                    { removable ->
                        if (removable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && data.data != null) {
                            takePersistablePermission(data, data.data!!)
                            // Saved so the SELECT_STORAGE_FOLDER_REQUEST_CODE_2 result can
                            // reprocess this URI, since that result's own data is not used.
                            model.preferenceManager.putString(model.preferenceManager.tempStorageUriKey, data.data!!.toString())
                            val intent = createStorageAccessIntent(data.data!!)
                            if (intent != null) {
                                startActivityForResult(intent, SELECT_STORAGE_FOLDER_REQUEST_CODE_2)
                            } else {
                                ToastUtils.showToast(this, R.string.folder_can_not_be_selected)
                            }
                        } else {
                            ToastUtils.showToast(this, R.string.folder_can_not_be_selected)
                        }
                    })
            }
        } else if (requestCode == SELECT_STORAGE_FOLDER_REQUEST_CODE_2) {
            if (resultCode == Activity.RESULT_OK && data?.data != null) {
                // The stored temp URI is processed, not the URI in this second result.
                model.processFolderSelection(model.preferenceManager.tempStorageUri,
                    { updateStatus() },
                    { ToastUtils.showToast(this, R.string.folder_can_not_be_selected) })
            } else {
                // A cancelled request or a result with no URI both end here.
                ToastUtils.showToast(this, R.string.permissions_not_granted)
            }
        }
    }

    override fun onBackPressed() {
        // The checkboxes reflect the last updateStatus call, so any unfinished step sends the
        // error broadcast before closing.
        if (!binding.drawOverlayCheckBox.isChecked || !binding.permissionsCheckBox.isChecked
            || !binding.storageFolderCheckBox.isChecked) {
            sendBroadcast(Intent(PERMISSION_ERROR))
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        model.wakeLockManager.release()
        super.onDestroy()
    }

    private fun takePersistablePermission(intent: Intent, uri: Uri) {
        // Keep only the read/write grant flags returned with the result
        val flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Persisting the grant keeps access to the folder after the app process ends or the device
        // restarts.
        contentResolver.takePersistableUriPermission(uri, flags)
    }

    /**
     * Returns null when the directory name, the volume path or the storage volume cannot be found;
     * StorageManager.getStorageVolume(File) and createAccessIntent are Android N APIs, which the
     * caller checks.
     */
    private fun createStorageAccessIntent(uri: Uri): Intent? {
        val manager = getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val directoryName = FileUtils.getDirectoryName(uri)
        if (directoryName != null) {
            val volumePath = FileUtils.getVolumePath(uri, this)
            if (volumePath != null) {
                val storageVolume = manager.getStorageVolume(File(volumePath))
                if (storageVolume != null) {
                    return storageVolume.createAccessIntent(directoryName)
                }
            }
        }
        return null
    }

    companion object {
        const val LAUNCH_MAIN_ACTIVITY = "launch_main_activity"
        const val PERMISSION_GRANTED = "first_setup_success"
        const val PERMISSION_ERROR = "first_setup_error"
        /**
         * Three distinct codes that onActivityResult uses to tell the results apart.
         */
        const val SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE = 1
        const val SELECT_STORAGE_FOLDER_REQUEST_CODE = 2
        const val SELECT_STORAGE_FOLDER_REQUEST_CODE_2 = 3

        fun createIntent(context: Context, launchMainActivity: Boolean = false): Intent {
            val intent = Intent(context, FirstSetupActivity::class.java)
            // Clearing the task makes this activity the only one in a new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra(LAUNCH_MAIN_ACTIVITY, launchMainActivity)
            return intent
        }
    }
}
