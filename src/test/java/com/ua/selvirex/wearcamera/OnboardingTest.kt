/*
 * Robolectric tests of the onboarding screens, InstructionActivity and TutorialActivity. They
 * check that the paired watch from the Wearable node client is listed with its app state, that
 * installing reports success, and where finishing leads. Leaving InstructionActivity opens first
 * setup or the gallery depending on whether setup is complete, and each path clears the first-run
 * flag. idle runs the main looper for a fixed time, with 200 ms by default and longer where the
 * node lookup needs it.
 */
package com.ua.selvirex.wearcamera

import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.wearable.Wearable
import com.ua.selvirex.wearcamera.screens.tutorial.TutorialActivity
import com.ua.selvirex.wearcamera.ui.activity.FirstSetupActivity
import com.ua.selvirex.wearcamera.ui.activity.InstructionActivity
import com.ua.selvirex.wearcamera.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = App.appComponent.preferenceManager()
    /**
     * Reads the task result directly and requires exactly one connected node. single() throws for
     * none or for several.
     */
    private val pairedWatch get() = Wearable.getNodeClient(app).connectedNodes.result.single()

    /**
     * Advances the main looper's clock by ms and runs everything due in that window.
     */
    private fun idle(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /**
     * watchSetup picks the mode: true shows the watch list, false is the first-start flow.
     */
    private fun startInstruction(watchSetup: Boolean) = Robolectric.buildActivity(
        InstructionActivity::class.java, InstructionActivity.createIntent(app, watchSetup)
    ).setup().get().also { idle() }

    @Test
    fun watchSetupListsThePairedWatchWithItsAppStateAndInstallReportsSuccess() {
        val activity = startInstruction(watchSetup = true)

        // The first child of nodesLayout is expected to be the row for the paired watch.
        val row = activity.findViewById<ViewGroup>(R.id.nodesLayout)!!.getChildAt(0)
        assertEquals(pairedWatch.displayName, row.findViewById<TextView>(R.id.nodeNameTextView)!!.text)
        assertEquals(app.getString(R.string.watch_app_installed), row.findViewById<TextView>(R.id.appStateTextView)!!.text)

        // The install button is expected to send a store request to the watch. Success shows up as
        // a toast after the looper runs.
        row.findViewById<View>(R.id.installAppButton)!!.performClick()
        idle()
        assertEquals(app.getString(R.string.play_store_request_to_wear_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun finishingTheFirstStartOpensFirstSetupWhileSetupIsIncomplete() {
        val activity = startInstruction(watchSetup = false)

        // Skipping ends the first start, and setup is still incomplete here.
        activity.findViewById<View>(R.id.skipButton)!!.performClick()

        assertEquals(FirstSetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The first-run flag is cleared whichever screen opens next.
        assertFalse(prefs.isFirstRun)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun finishingTheFirstStartOpensTheGalleryOnceSetupIsComplete() {
        // Stores a folder and grants all permissions and overlay, which makes setup complete
        // before the screen starts.
        File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs()
        val folder = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM")
        prefs.saveStorageUri(folder)
        shadowOf(app).grantPermissions(*App.appComponent.permissionManager().allPermissions)
        ShadowSettings.setCanDrawOverlays(true)
        val activity = startInstruction(watchSetup = false)

        // Back ends onboarding the same way the skip button does.
        activity.onBackPressed()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun tutorialRefreshListsTheWatchAndFinishingOpensTheGalleryWithFirstRunOff() {
        val activity = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        // Jumps straight to page index 2, which holds the refresh button, with no scroll
        // animation.
        activity.findViewById<ViewPager2>(R.id.viewPager)!!.setCurrentItem(2, false)
        idle()

        activity.findViewById<View>(R.id.refreshNodesButton)!!.performClick()
        // The refresh is given 1500 ms, longer than the usual 200, before the list is checked.
        idle(1500)

        // The list is expected to be visible once nodes are found, with the watch in its first
        // row.
        val devices = activity.findViewById<RecyclerView>(R.id.devices)!!
        assertEquals(View.VISIBLE, devices.visibility)
        assertEquals(pairedWatch.displayName, devices.getChildAt(0).findViewById<TextView>(R.id.nodeNameTextView)!!.text)

        // Next on this page finishes the tutorial into the gallery.
        activity.findViewById<View>(R.id.nextButton)!!.performClick()

        assertFalse(prefs.isFirstRun)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
