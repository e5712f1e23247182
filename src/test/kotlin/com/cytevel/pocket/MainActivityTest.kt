/*
 * Drives MainActivity under Robolectric by finding views through their text prefix and clicking or
 * touching them, then checks the engine state and labels that result. The board, update and
 * licence URLs are set through system properties before launch, pointing at node servers on free
 * local ports or at a closed port to force failure. waitFor pumps the main looper so that
 * runOnUiThread results from worker threads become visible.
 */
package com.cytevel.pocket

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.cytevel.pocket.audio.MusicalScale
import com.cytevel.pocket.ui.ChromaKnobView
import com.cytevel.pocket.ui.ChromaPadGridView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val servers = ArrayList<Process>()
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val engine get() = activity.engine

    @After fun tearDown() {
        // Destroying the activity runs onDestroy, which stops the ticker and the engine.
        controller.pause().stop().destroy()
        servers.forEach { it.destroy() }
        // Clearing the URL properties keeps one test's servers from leaking into the next test's
        // launch.
        listOf("pocket.board.url", "pocket.update.url", "pocket.license.url").forEach { System.clearProperty(it) }
    }

    /** Starts a stand-in from stubs/ on a free port and returns its address. */
    private fun stub(name: String, vararg args: String): String {
        // Binding port 0 picks a free port, and closing the socket at once leaves that port free
        // for the node process to bind.
        val port = ServerSocket(0).use { it.localPort }
        servers += ProcessBuilder("node", "stubs/$name", "$port", *args).inheritIO().start()
        // Tries to connect up to 100 times, 50 ms apart, so a server has about five seconds to
        // start listening.
        repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return "http://127.0.0.1:$port"; Thread.sleep(50) }
        error("stub $name did not start")
    }

    private fun launch() { controller = Robolectric.buildActivity(MainActivity::class.java).setup() }

    /**
     * Walks the view tree depth first, including the given view itself.
     */
    private fun all(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /**
     * Buttons are TextViews too, so this finds buttons and labels alike; first throws if no view
     * text matches the prefix.
     */
    private fun text(prefix: String) = all().filterIsInstance<TextView>().first { it.text.startsWith(prefix) }
    private fun click(prefix: String) = text(prefix).performClick()
    private fun knob(label: String) = all().filterIsInstance<ChromaKnobView>().first { it.label == label }

    /** Lets worker threads and the main looper run until [cond] holds. */
    private fun waitFor(cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            // Worker callbacks reach the UI through posts to the main looper, which runs only when
            // it is idled here.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test fun trackButtonsSelectTheActiveTrack() {
        launch()
        click("SNARE")
        // SNARE is the second track, index 1.
        assertEquals(1, engine.activeTrackIdx)
        assertEquals("MUTE SNARE", text("MUTE").text.toString())
        click("MUTE")
        assertTrue(engine.tracks[1].muted)
        assertEquals(0xFFD4DFEE.toInt(), knob("VOL").accent)
    }

    @Test fun transportPlaysAndStepsToggle() {
        launch()
        click("PLAY")
        assertTrue(engine.isPlaying)
        assertEquals("STOP", text("STOP").text.toString())
        waitFor { engine.currentStep > 0 }
        // Selects track 5, then clicks step button "2", which is step index 1.
        click("CHORD")
        click("2")
        assertEquals(engine.scaleNoteForPad(1), engine.patternNotes[5][1])
        click("CLEAR")
        assertTrue(engine.patternNotes[5].all { it == 0 })
        // CLEAR affects only track 5, so track 0's first step keeps its note.
        assertTrue(engine.patternNotes[0][0] > 0)
    }

    @Test fun padsTriggerTheEngine() {
        launch()
        val pads = all().filterIsInstance<ChromaPadGridView>().single()
        // A touch near the bottom-left corner lands on pad 0, which the status line shows as "PAD
        // 1".
        val e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pads.width * 0.1f, pads.height * 0.9f, 0)
        pads.dispatchTouchEvent(e)
        // The render thread runs unpaced here, so the hit's peak fades within milliseconds: poll
        // without sleeping, straight after the touch.
        val until = System.nanoTime() + 15_000_000_000
        while (engine.peakL <= 0.05f) assertTrue("timed out", System.nanoTime() < until)
        assertEquals("PAD 1", text("PAD").text.toString())
    }

    @Test fun knobsDriveEngineAndTrackParameters() {
        launch()
        val k = knob("REVERB")
        val t = SystemClock.uptimeMillis()
        // Dragging up by 200 px turns REVERB to its maximum, 1.
        k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 200f, 0))
        k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10f, 0f, 0))
        assertEquals(1f, engine.verbMix)
        click("HIHAT")
        val pitch = knob("PITCH")
        pitch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 0f, 0))
        pitch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10f, 400f, 0))
        // Dragging PITCH down by 400 px after selecting HIHAT sets track 2 to -12 and leaves track
        // 0 at 0, which shows the track knobs follow the active track.
        assertEquals(-12, engine.tracks[2].pitchSemi)
        assertEquals(0, engine.tracks[0].pitchSemi)
    }

    @Test fun rootAndScaleButtonsCycle() {
        launch()
        click("ROOT")
        assertEquals(49, engine.rootMidi)
        assertEquals("ROOT C#", text("ROOT").text.toString())
        click("SCALE")
        assertEquals(MusicalScale.DORIAN, engine.currentScale)
        assertEquals("SCALE Dorian", text("SCALE").text.toString())
    }

    @Test fun soundButtonsShowTheKitAndPatch() {
        launch()
        click("KIT >")
        assertEquals("KIT: 909 TECHNO", text("KIT:").text.toString())
        click("SUB 8")
        click("SND >")
        assertEquals("SND: ACID 303 SQUELCH", text("SND:").text.toString())
    }

    @Test fun grooveAndRandomizeChangeThePattern() {
        launch()
        click("GROOVE")
        assertEquals(1, engine.currentGrooveIdx)
        assertEquals("GROOVE > 02 // DEEP OBSIDIAN", text("GROOVE >").text.toString())
        val before = engine.exportBeatJson().toString()
        click("RANDOM")
        assertNotEquals(before, engine.exportBeatJson().toString())
    }

    @Test fun boardPublishesLoadsVotesAndCountsPlays() {
        System.setProperty("pocket.board.url", stub("board.js"))
        launch()
        all().filterIsInstance<EditText>()[0].setText("Night Drive")
        all().filterIsInstance<EditText>()[1].setText("  DJ_NOVA ")
        engine.loadFactoryGroove(7)
        click("PUBLISH")
        waitFor { all().any { it is TextView && it.text.startsWith("Night Drive — DJ_NOVA") } }
        assertTrue(text("Published 'Night Drive'").isShown)
        engine.loadFactoryGroove(0)
        // Groove 0 is loaded first, so restoring 128 BPM and PHRYGIAN shows the published groove 7
        // was loaded from the board row.
        click("Night Drive —")
        assertEquals(128f, engine.bpm)
        assertEquals(MusicalScale.PHRYGIAN, engine.currentScale)
        click("▲ 0")
        waitFor { all().any { it is TextView && it.text == "▲ 1" } }
        click("REFRESH")
        // The earlier row click recorded one play, which appears after the refresh.
        waitFor { all().any { it is TextView && it.text.endsWith("1 PLAYS") } }
        controller.pause().stop().destroy()
        launch()
        assertEquals("DJ_NOVA", all().filterIsInstance<EditText>()[1].text.toString())
    }

    @Test fun boardFallsBackToLocalBeatsWhenTheServerIsDown() {
        // Nothing listens on a closed port, so the board falls back to six local beats, and a
        // publish is saved locally as a seventh.
        System.setProperty("pocket.board.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        launch()
        waitFor { all().any { it is TextView && it.text == "6 BEATS" } }
        assertTrue(text("Monolith 808 Drift — STUDIO_DEV").text.contains("84 PLAYS"))
        click("PUBLISH")
        waitFor { all().any { it is TextView && it.text.startsWith("Saved locally") } }
        waitFor { all().any { it is TextView && it.text == "7 BEATS" } }
    }

    @Test fun licenceKeysAreRefused() {
        System.setProperty("pocket.license.url", stub("license.js") + "/validate")
        launch()
        assertEquals("FREE", text("FREE").text.toString())
        click("ACTIVATE")
        // An empty key produces a prompt message without any network request.
        assertTrue(text("Enter your Polar license key").isShown)
        all().filterIsInstance<EditText>().last().setText("ABCD-1234-EFGH-5678")
        click("ACTIVATE")
        waitFor { all().any { it is TextView && it.text.startsWith("Polar check failed (HTTP 404)") } }
        assertEquals("FREE", text("FREE").text.toString())
    }

    @Test fun updateCheckReportsUpdateOrNone() {
        System.setProperty("pocket.update.url", stub("update.js"))
        launch()
        click("CHECK FOR UPDATE")
        waitFor { all().any { it is TextView && it.text.startsWith("Update 0.2.7 (build 9) available") } }
        // The server serves this manifest, so the app reports that it is up to date instead of
        // offering build 9.
        val current = File.createTempFile("manifest", ".json").apply { writeText("{\"version\":\"0.2.6\",\"build\":8}") }
        System.setProperty("pocket.update.url", stub("update.js", current.path))
        click("CHECK FOR UPDATE")
        waitFor { all().any { it is TextView && it.text.startsWith("Up to date: 0.2.6") } }
        // An unreachable manifest gives a null result, which the activity reports as a failed
        // check.
        System.setProperty("pocket.update.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        click("CHECK FOR UPDATE")
        waitFor { all().any { it is TextView && it.text.startsWith("Update check failed") } }
    }
}
