/*
 * Launches one app's launcher activity under Robolectric with native graphics, prints the texts
 * its screen shows and writes a PNG of its decor view. If the launcher finishes after starting
 * another activity, that intent is replayed once into a new activity and the report is taken from
 * it. The main looper is idled in five rounds with 100 ms real sleeps both before the check for a
 * started activity and after the replay, so work posted during creation has run before anything is
 * read.
 */
package com.ua.selvirex.wearcamera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start commands: starts a program's launcher activity in its host, Robolectric, follows the
 * screen it routes to, prints what that screen shows and saves a screenshot in target/screenshots.
 * Not part of the test run (its name matches no test pattern); run it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun phone() = launch("phone", com.ua.selvirex.wearcamera.ui.activity.LaunchActivity::class.java)

    @Test
    fun watch() = launch("watch", com.ua.selvirex.wearcamera.screens.MainActivity::class.java)

    @Suppress("UNCHECKED_CAST")
    private fun launch(name: String, launcher: Class<out Activity>) {
        var activity: Activity = Robolectric.buildActivity(launcher).setup().get()
        // The real sleeps give work that does not run on the main looper time to post its results,
        // and each idle then runs what has been posted.
        repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Only one hop is followed: a launcher that stays open, or that finishes without starting
        // a component, is reported itself.
        if (activity.isFinishing && next?.component != null) {
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
            repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        }
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        println("$name app: ${activity.javaClass.name} shows: ${texts.joinToString(" | ")}")
        // Bitmap.createBitmap throws for a zero width or height, which a decor view that was never
        // laid out would have, so both are raised to at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name app: screenshot saved to ${file.absolutePath}")
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // A hidden view ends the walk for its whole subtree, so the printed texts are only those
        // the user could see.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
