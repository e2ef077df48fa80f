/*
 * Robolectric tests of two settings screens, imported as OldSettingsActivity and
 * NewSettingsActivity. They cover choosing a storage folder and the location switch. pick clicks a
 * row, answers the tree picker it started with RESULT_OK and the given Uri, and runs the main
 * looper so the screen's handling finishes before the assertions. The location tests check that
 * the switch follows the granted permissions and that turning it on sends "update_location".
 */
package com.ua.selvirex.wearcamera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import com.ua.selvirex.wearcamera.screens.settings.SettingsActivity as NewSettingsActivity
import com.ua.selvirex.wearcamera.ui.activity.SettingsActivity as OldSettingsActivity

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = App.appComponent.preferenceManager()

    /** Picks [folder] in the tree picker the clicked [row] opened. */
    private fun pick(activity: Activity, row: Int, folder: android.net.Uri) {
        activity.findViewById<View>(row)!!.performClick()
        // Reads the request that was started for a result. receiveResult below matches the answer
        // to it by its intent.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Unlike the first-setup test, the result carries no grant flags, only the Uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(folder))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun choosingAUsableFolderStoresItsUriAndShowsItsPath() {
        // The directory must exist on disk so the provider can resolve document id
        // "primary:DCIM/WearCamera".
        File(Environment.getExternalStorageDirectory(), "DCIM/WearCamera").mkdirs()
        val folder = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM/WearCamera")
        // Only the storage permissions are granted, which is all this screen needs to accept the
        // folder.
        shadowOf(app).grantPermissions(*App.appComponent.permissionManager().storagePermissions)
        val activity = Robolectric.buildActivity(OldSettingsActivity::class.java).setup().get()

        pick(activity, R.id.selectStorageFolderButton, folder)

        assertEquals(folder, prefs.storageUri)
        // The path shows the document id with "primary:" turned into a leading slash.
        assertEquals("/DCIM/WearCamera", activity.findViewById<TextView>(R.id.storageFolderPathTextView)!!.text.toString())
    }

    @Test
    fun anUnusableFolderShowsFolderCanNotBeSelected() {
        val activity = Robolectric.buildActivity(NewSettingsActivity::class.java).setup().get()

        // No provider answers the authority "com.example.missing", so this folder cannot be
        // resolved.
        pick(activity, R.id.folderLayout, DocumentsContract.buildTreeDocumentUri("com.example.missing", "primary:Pictures"))

        assertEquals(app.getString(R.string.folder_can_not_be_selected), ShadowToast.getTextOfLatestToast())
        // The rejected folder must not be saved, so storageUri stays null on these fresh
        // preferences.
        assertEquals(null, prefs.storageUri)
    }

    @Test
    fun theLocationSwitchIsOffAndTheSettingResetWithoutThePermissions() {
        // The setting is stored as on while no location permission is granted.
        prefs.isLocationEnabled = true

        val activity = Robolectric.buildActivity(NewSettingsActivity::class.java).setup().get()

        // On creation the screen shows the switch off and also writes the setting back as off.
        assertFalse(activity.findViewById<CompoundButton>(R.id.locationSwitch)!!.isChecked)
        assertFalse(prefs.isLocationEnabled)
    }

    @Test
    fun switchingLocationOnWithThePermissionsTellsTheCameraService() {
        // Both fine and coarse location are granted, so turning the switch on is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(NewSettingsActivity::class.java).setup().get()

        // performClick toggles the switch from off to on, as a tap would.
        activity.findViewById<CompoundButton>(R.id.locationSwitch)!!.performClick()

        assertTrue(prefs.isLocationEnabled)
        // The camera service is expected to hear of the change through the "update_location"
        // broadcast.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "update_location" })
    }
}
