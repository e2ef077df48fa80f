/*
 * Robolectric tests of where LaunchActivity sends the user: onboarding on a first start, the
 * gallery when setup is complete, and first setup otherwise. route builds the activity, asserts
 * that it finished itself, and returns the one intent it started. The tests reuse
 * FirstSetupActivityTest's companion helpers and register DocumentsQueryShadow so the stored
 * folder can be queried.
 */
package com.ua.selvirex.wearcamera

import android.content.Intent
import com.ua.selvirex.wearcamera.ui.activity.FirstSetupActivity
import com.ua.selvirex.wearcamera.ui.activity.InstructionActivity
import com.ua.selvirex.wearcamera.ui.activity.LaunchActivity
import com.ua.selvirex.wearcamera.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.ua.selvirex.wearcamera.FirstSetupActivityTest.Companion.grantPermissionsAndOverlay
import com.ua.selvirex.wearcamera.FirstSetupActivityTest.Companion.pickedFolder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DocumentsQueryShadow::class])
class LaunchActivityTest {
    /**
     * A getter, so each access reads the current preference manager from App.appComponent.
     */
    private val prefs get() = App.appComponent.preferenceManager()

    private fun route(): Intent {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun firstStartOpensOnboarding() {
        // Fresh preferences count as a first start, which wins over every other check.
        assertEquals(InstructionActivity::class.java.name, route().component!!.className)
    }

    @Test
    fun completeSetupOpensGallery() {
        // Clearing the first-start flag moves routing on to the setup checks.
        prefs.putBoolean(prefs.firstStartKey, false)
        prefs.putString(prefs.storageUriKey, pickedFolder().toString())
        // With permissions and overlay added to the stored folder, setup is complete.
        grantPermissionsAndOverlay()

        assertEquals(MainActivity::class.java.name, route().component!!.className)
    }

    @Test
    fun incompleteSetupOpensFirstSetup() {
        prefs.putBoolean(prefs.firstStartKey, false)
        // A stored folder without permissions leaves setup incomplete.
        prefs.putString(prefs.storageUriKey, pickedFolder().toString())

        val next = route()
        assertEquals(FirstSetupActivity::class.java.name, next.component!!.className)
        // The extra asks first setup to open the gallery once it completes. It defaults to false
        // when absent.
        assertTrue(next.getBooleanExtra(FirstSetupActivity.LAUNCH_MAIN_ACTIVITY, false))
    }
}
