/*
 * Robolectric tests of the first-setup screen. They drive its permissions, storage-folder and
 * licence rows and check what each row leaves in preferences, checkboxes, toasts and app
 * broadcasts. DocumentsQueryShadow is registered on the test class so the tree Uris built by
 * pickedFolder can be queried through DocumentsProvider. Each test goes through start, which
 * builds the activity and then runs the main looper so bound views show the model's state before
 * any assertion. The companion helpers idle, pickedFolder and grantPermissionsAndOverlay are
 * imported by other test classes to build the same complete-setup state.
 */
package com.ua.selvirex.wearcamera

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.nabinbhandari.android.permissions.PermissionsActivity
import com.ua.selvirex.wearcamera.ui.activity.FirstSetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Robolectric hands ContentResolver.query to a provider's pre-O entry point, which DocumentsProvider
 * refuses; on a device the resolver takes the O+ one. This takes the O+ one, so DocumentFile works on the
 * storage stand-in.
 */
@Implements(DocumentsProvider::class)
class DocumentsQueryShadow {
    /**
     * Robolectric fills this with the DocumentsProvider instance being shadowed, so the call below
     * goes to that provider's Bundle overload and not back into this shadow.
     */
    @RealObject
    lateinit var provider: DocumentsProvider

    /**
     * Replaces the five-argument query: selection, selectionArgs and sortOrder are dropped, and a
     * null query-args Bundle and a null cancellation signal are passed on.
     */
    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DocumentsQueryShadow::class])
class FirstSetupActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read fetches the preference manager from App.appComponent when it is
     * used, not when the test object is built.
     */
    private val prefs get() = App.appComponent.preferenceManager()

    private fun start(): FirstSetupActivity {
        // setup takes the activity through create, start and resume before get returns it.
        val activity = Robolectric.buildActivity(FirstSetupActivity::class.java, FirstSetupActivity.createIntent(app))
            .setup().get()
        // Posted work such as binding updates would otherwise still be queued when the assertions
        // read the views.
        idle()
        return activity
    }

    companion object {
        /** Runs the main looper, data-binding frames included. */
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)

        /** A folder of the storage stand-in, as the system folder picker hands it back. */
        fun pickedFolder(): Uri {
            // Makes the real directory under external storage so the documents provider finds a
            // folder at document id "primary:DCIM/WearCamera". Repeated calls do not fail when it
            // already exists.
            File(Environment.getExternalStorageDirectory(), "DCIM/WearCamera").mkdirs()
            // The string form of this tree Uri is what tests store under storageUriKey, the same
            // way a folder chosen in the picker is kept.
            return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM/WearCamera")
        }

        fun grantPermissionsAndOverlay() {
            // Grants, on the application shadow, every permission the app's permission manager
            // lists in allPermissions.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*App.appComponent.permissionManager().allPermissions)
            // Drawing over other apps is a settings flag and not a runtime permission, so it is
            // switched on separately.
            ShadowSettings.setCanDrawOverlays(true)
        }
    }

    /**
     * requireViewById throws if the id is missing, so a layout change fails here and not at a
     * later null dereference.
     */
    private fun FirstSetupActivity.checkBox(id: Int) = requireViewById<CheckBox>(id)

    @Test
    fun everythingGrantedFinishesAndTellsTheService() {
        // Permissions, overlay and a stored folder together make setup complete before the
        // activity starts.
        grantPermissionsAndOverlay()
        prefs.putString(prefs.storageUriKey, pickedFolder().toString())

        val activity = start()

        // The screen finishes on its own during start, with no click.
        assertTrue(activity.isFinishing)
        // Only the action string is checked. No extras are expected on the broadcast.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "first_setup_success" })
    }

    @Test
    fun backWhileIncompleteReportsTheError() {
        // Nothing is granted or stored here, so setup is incomplete when back is pressed.
        val activity = start()
        activity.onBackPressed()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "first_setup_error" })
    }

    /** Taps the permissions row and gives [answer] to every permission in the prompt that opens. */
    private fun FirstSetupActivity.answerPermissionPrompt(answer: Int) {
        // Clicking the row is expected to start PermissionsActivity. nextStartedActivity takes
        // that intent off the shadow's queue, so a second read would not return it again.
        requireViewById<View>(R.id.permissionsLayout).performClick()
        val request = shadowOf(this).nextStartedActivity
        assertEquals(PermissionsActivity::class.java.name, request.component!!.className)
        // Running the prompt from the captured intent makes it issue its own permission request,
        // which the shadow then records.
        val prompt = Robolectric.buildActivity(PermissionsActivity::class.java, request).setup().get()
        // lastRequestedPermission holds the request code and permission names of the prompt's
        // request.
        val asked = shadowOf(prompt).lastRequestedPermission
        // On a grant, the permissions are also granted on the application, so later permission
        // checks agree with the callback's result.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Every requested permission gets the same answer. For example, three permissions answered
        // with PERMISSION_DENIED give the array [-1, -1, -1].
        prompt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { answer })
        idle()
    }

    @Test
    fun allowedPermissionTicksTheRow() {
        // Overlay is on, so the permission row depends only on the runtime permissions answered
        // below.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = start()

        activity.answerPermissionPrompt(PackageManager.PERMISSION_GRANTED)

        assertTrue(activity.checkBox(R.id.permissionsCheckBox).isChecked)
    }

    @Test
    fun deniedPermissionShowsToastAndLeavesRowUnchecked() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = start()

        activity.answerPermissionPrompt(PackageManager.PERMISSION_DENIED)

        assertEquals(app.getString(R.string.permissions_not_granted), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.checkBox(R.id.permissionsCheckBox).isChecked)
        // A refusal leaves setup incomplete, so the screen must stay open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun chosenFolderIsStoredAndShown() {
        val activity = start()
        val folder = pickedFolder()

        // The storage row is expected to open the system tree picker, which is checked by the
        // intent's action.
        activity.requireViewById<View>(R.id.storageFolderLayout).performClick()
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.action)
        // Delivers the picker's answer as the system would, with read and write grant flags on the
        // result intent.
        shadowOf(activity).receiveResult(
            pick, Activity.RESULT_OK,
            Intent().setData(folder).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        )

        assertEquals(folder, prefs.storageUri)
        assertTrue(activity.checkBox(R.id.storageFolderCheckBox).isChecked)
        // The shown path is the tree's document id with its "primary:" volume prefix replaced by a
        // slash: "primary:DCIM/WearCamera" becomes "/DCIM/WearCamera".
        assertEquals("/DCIM/WearCamera", activity.requireViewById<TextView>(R.id.storageFolderTextView).text.toString())
    }

    @Test
    fun licenceRowStaysUncheckedAfterTheCheck() {
        val activity = start()

        activity.requireViewById<View>(R.id.licensingLayout).performClick()
        // The licence check finishes only after the looper runs its queued work.
        idle()

        // After the check ends unlicensed, the model flag, the checkbox and the status text must
        // all agree.
        assertFalse(activity.model.isLicensed)
        assertFalse(activity.checkBox(R.id.licensingCheckBox).isChecked)
        assertEquals(app.getString(R.string.app_not_licensed),
            activity.requireViewById<TextView>(R.id.licensingStatusTextView).text.toString())
    }
}
