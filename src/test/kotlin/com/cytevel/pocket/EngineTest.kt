/*
 * Exercises CyteVelEngine directly: renderPeak starts the render thread and samples the output
 * peak meters, while the other tests check pattern edits, scale-to-pad mapping, sound variant
 * labels, groove loading and the JSON round trip through plain getters.
 */
package com.cytevel.pocket

import com.cytevel.pocket.audio.CyteVelEngine
import com.cytevel.pocket.audio.MusicalScale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val engine = CyteVelEngine()

    /**
     * Stops the engine after each test so no render thread keeps running into the next one.
     */
    @After fun stop() = engine.stop()

    /** Runs the render thread (AudioTrack plays nothing here) and returns the loudest peak seen. */
    private fun renderPeak(ms: Long): Float {
        engine.start()
        var peak = 0f
        val until = System.currentTimeMillis() + ms
        // Samples both channel peaks every 5 ms and keeps the largest value seen, so a short hit
        // between samples can still register.
        while (System.currentTimeMillis() < until) { peak = maxOf(peak, engine.peakL, engine.peakR); Thread.sleep(5) }
        return peak
    }

    @Test fun sequencerSoundsOnlyWhereStepsAreSet() {
        engine.isPlaying = true
        // No steps are set here, so a sound above 0.05 shows the engine begins with a non-empty
        // pattern.
        assertTrue(renderPeak(1500) > 0.05f)
        engine.stop()
        // clearPattern() with no track index empties every track, and the nearly silent peak shows
        // that nothing else produces sound.
        val quiet = CyteVelEngine().apply { clearPattern(); isPlaying = true }
        quiet.start()
        Thread.sleep(1000)
        val peak = maxOf(quiet.peakL, quiet.peakR)
        quiet.stop()
        assertTrue("peak $peak", peak < 0.001f)
    }

    @Test fun livePadsSoundWhileStoppedAndFollowTheScale() {
        engine.clearPattern()
        engine.triggerLivePad(0, 3)
        assertTrue(renderPeak(800) > 0.05f)
        engine.rootMidi = 48
        engine.currentScale = MusicalScale.MINOR
        // MINOR has 7 degrees, so pad 9 is octave 1, degree 2 (interval 3): 48 + 12 + 3.
        assertEquals(48 + 12 + 3, engine.scaleNoteForPad(9))
        engine.currentScale = MusicalScale.PENT_MIN
        // PENT_MIN has 5 degrees, so pad 8 is octave 1, degree 3 (interval 7); pad 60 would reach
        // 48 + 144, but the result is capped at 96.
        assertEquals(48 + 12 + 7, engine.scaleNoteForPad(8))
        assertEquals(96, engine.scaleNoteForPad(60))
    }

    @Test fun toggleStepAndClearPattern() {
        engine.clearPattern()
        engine.toggleStep(0, 3)
        engine.toggleStep(5, 9)
        // A step set on drum track 0 holds note 36, while melodic track 5 takes the note of scale
        // pad 1.
        assertEquals(36, engine.patternNotes[0][3])
        assertEquals(engine.scaleNoteForPad(1), engine.patternNotes[5][9])
        engine.toggleStep(0, 3)
        assertEquals(0, engine.patternNotes[0][3])
        engine.clearPattern(5)
        assertEquals(0, engine.patternNotes[5][9])
    }

    @Test fun soundVariantsReturnTheirLabels() {
        assertEquals("KIT: 909 TECHNO", engine.cycleSoundVariant(true))
        assertEquals(1, engine.tracks[3].soundVariant)
        engine.activeTrackIdx = 5
        assertEquals("SND: CRYSTAL FM BELL", engine.selectSoundVariant(false, 3))
        assertEquals("SND: ANALOG BRASS", engine.selectSoundVariant(false, 2))
        assertEquals("SND: CRYSTAL FM BELL", engine.cycleSoundVariant(false))
        engine.activeTrackIdx = 2
        // Selecting variant 99 with track 2 active comes back as variant 19 on track 0.
        assertEquals("SND: DEEP TRIBAL", engine.selectSoundVariant(false, 99))
        assertEquals(19, engine.tracks[0].soundVariant)
    }

    @Test fun grooveLoadsWrapAndRandomizeRewrites() {
        engine.loadFactoryGroove(-1)
        // Loading groove -1 wraps around to the last groove, index 95.
        assertEquals(95, engine.currentGrooveIdx)
        engine.loadFactoryGroove(1)
        assertEquals(121f, engine.bpm)
        assertEquals(MusicalScale.DORIAN, engine.currentScale)
        assertEquals(33, engine.patternNotes[4][0])
        val before = engine.patternNotes.map { it.toList() }
        engine.randomizeAll()
        assertNotEquals(before, engine.patternNotes.map { it.toList() })
        assertTrue(engine.patternNotes[4][0] > 0)
    }

    @Test fun exportedBeatImportsToTheSameGroove() {
        engine.loadFactoryGroove(10)
        engine.tracks[3].pan = -0.5f
        engine.tracks[6].muted = true
        val saved = engine.exportBeatJson()
        val other = CyteVelEngine()
        other.importBeatJson(saved)
        // The round trip is compared as serialized JSON, so every exported field must survive the
        // import.
        assertEquals(saved.toString(), other.exportBeatJson().toString())
        assertEquals(MusicalScale.HARM_MIN, other.currentScale)
        // A bpm of 400 is clamped to 185, an unknown scale ordinal falls back to CHROMATIC, and a
        // missing pattern leaves every step empty.
        other.importBeatJson(org.json.JSONObject("{\"bpm\":400,\"scale\":99}"))
        assertEquals(185f, other.bpm)
        assertEquals(MusicalScale.CHROMATIC, other.currentScale)
        assertTrue(other.patternNotes.all { row -> row.all { it == 0 } })
    }
}
