package com.ua.selvirex.wearcamera

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.ua.selvirex.wearcamera.ui.activity.LicensingActivity

/**
 * State of the first-setup screen: the overlay, runtime-permission and folder checks, the chosen folder,
 * and the licence check of its licensing row.
 */
class FirstSetupViewModel(application: Application) : AndroidViewModel(application) {
    var launchMainActivity = false
    val preferenceManager: AppPreferences = App.appComponent.preferenceManager()
    val wakeLockManager = WakeLockManager(application)
    lateinit var opsManager: OpsManager
    lateinit var permissionManager: PermissionManager

    /** Set only by a licence check that the licensing server confirmed. */
    @JvmField
    var isLicensed = false

    /** The licensing row's status text; changes when a check starts or ends. */
    val licenseStatus = MutableLiveData<String>()
    private var licenseChecker: LicenseAccessChecker? = null

    init {
        opsManager = App.appComponent.opsManager()
        permissionManager = App.appComponent.permissionManager()
    }

    fun isDrawOverlayGranted(): Boolean = opsManager.isOpsEnabled

    fun isPermissionsGranted(): Boolean = permissionManager.hasAllPermissions()

    fun isStorageFolderSelected(): Boolean =
        AppSetupUtils.isStorageReady(getApplication(), preferenceManager.storageUri)

    fun getStorageFolderPath(): String =
        preferenceManager.storageUri?.let { App.appComponent.storageManager().getTreeRelativePath(it) } ?: ""

    /**
     * Keeps uri as the storage folder when the app may read and write it, then calls onOk; otherwise calls
     * onFail, telling whether the folder lies on a removable volume (which needs the volume's access).
     */
    fun processFolderSelection(uri: Uri?, onOk: (Uri) -> Unit, onFail: (Boolean) -> Unit) {
        if (uri != null && AppSetupUtils.isStorageReady(getApplication(), uri)) {
            preferenceManager.putString(preferenceManager.storageUriKey, uri.toString())
            onOk(uri)
        } else {
            onFail(uri != null && DocumentsContract.getTreeDocumentId(uri).substringBefore(':') != "primary")
        }
    }

    /** Runs the licence check (as LicensingActivity does); the answer sets isLicensed and licenseStatus. */
    fun checkLicense() {
        val app = getApplication<Application>()
        licenseStatus.value = app.getString(R.string.checking_license)
        val checker = licenseChecker ?: LicenseAccessChecker(
            app,
            LicenseServerPolicy(app, LicenseObfuscator(
                LicensingActivity.obfuscationSalt,
                app.packageName,
                Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            )),
            LicensingActivity.BASE64_PUBLIC_KEY
        ).also { licenseChecker = it }
        checker.checkAccess(object : LicenseAccessCallback {
            override fun onLicensed() {
                isLicensed = true
                licenseStatus.postValue(app.getString(R.string.licensing_success))
            }

            override fun onLicenseError(errorCode: Int) {
                isLicensed = false
                // 291 means the check should be retried later
                licenseStatus.postValue(app.getString(
                    if (errorCode == LicenseServerPolicy.RETRY) R.string.licensing_error else R.string.app_not_licensed
                ))
            }

            override fun onApplicationError(errorCode: Int) {
                licenseStatus.postValue(app.getString(R.string.application_error, errorCode.toString()))
            }
        })
    }

    override fun onCleared() {
        licenseChecker?.onDestroy()
    }
}
