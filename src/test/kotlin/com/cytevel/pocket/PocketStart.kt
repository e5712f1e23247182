/*
 * The app's start under Robolectric as its host: run by name (see README), not by the test suite.
 * Starts MainActivity, presses PLAY, lets the engine run, prints its state and saves the screen.
 */
package com.cytevel.pocket

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Builds and sets up MainActivity on a fixed 411x891 dp screen with native rendering, clicks the
 * first PLAY view, then pumps the paused main looper for about three seconds so posted work runs
 * before engine fields are read and the decor view is drawn to a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PocketStart {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val v = activity.window.decorView
        // Text matching is case-insensitive containment, and first() throws if no view matches.
        val play = ArrayList<android.view.View>().also { v.findViewsWithText(it, "PLAY", android.view.View.FIND_VIEWS_WITH_TEXT) }
        (play.first() as Button).performClick()
        val engine = activity.engine
        val until = System.currentTimeMillis() + 3000
        // idle() runs whatever is queued on the main looper now, and the sleep lets real time pass
        // between rounds.
        while (System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        println("playing=${engine.isPlaying} bpm=${engine.bpm} step=${engine.currentStep} groove=${engine.currentGrooveIdx} " +
            "scale=${engine.currentScale.label} peak=${engine.peakL}/${engine.peakR} sub=${engine.subEnergy}")
        // Uses the laid-out decor size; a zero width or height makes createBitmap throw.
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // The relative path resolves against the working directory, and the write fails if target
        // does not exist.
        File("target/screen.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        controller.pause().stop().destroy()
    }
}
