/*
 * Runs a 48 kHz stereo float synth on its own thread and drives it from a 16-step pattern grid
 * plus live pad hits. Each 512-frame block first drains hits queued by the UI through a
 * single-producer ring, then handles play/stop edges. Per sample, it advances a swung step clock,
 * sums eight track voices with their reverb sends and per-track delays, optionally wavefolds the
 * bus, and runs the shared reverb and the master stage before the block is written to the
 * AudioTrack. UI code writes the volatile parameters and pattern arrays directly, and the render
 * thread picks them up per block or glides toward them per sample. Grooves come from toggleStep,
 * randomizeAll, loadFactoryGroove or importBeatJson, and exportBeatJson writes the same keys
 * importBeatJson reads.
 */
package com.cytevel.pocket.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** Builds a new array of preset names, in bank order, on each read. */
val FACTORY_GROOVE_NAMES: Array<String>
    get() = ChromaPresetBank.PRESETS.map { it.name }.toTypedArray()

// ═══════════════════════════════════════════════════════════════
//  CyteVelEngine — the Pocket Studio synthesis core
//
//  A 48 kHz stereo float AudioTrack render thread, a 16-step
//  sequencer clocked inside the sample loop (sample-accurate timing),
//  and a lock-free trigger ring for live pads. Each track feeds its
//  own delay and a reverb send; the summed bus runs through the
//  shared reverb and the pocket master chain.
// ═══════════════════════════════════════════════════════════════

class CyteVelEngine {

    companion object {
        const val NUM_TRACKS = 8            // kick, snare, hat, clap, sub, chords, foldX, atmos
        const val NUM_STEPS = 16
        /**
         * The capacity must stay a power of two so TRIG_MASK can wrap indices. One slot is always
         * left empty to tell full from empty, so at most 63 hits can wait in the ring.
         */
        private const val TRIG_CAP = 64
        private const val TRIG_MASK = TRIG_CAP - 1
    }

    // ── tracks + bus FX ──
    internal val tracks = Array(NUM_TRACKS) { ChromaTrackRuntime(CHROMA_TRACK_META[it]) }
    private val verb = ChromaVerbLite()
    private val delay = ChromaDelayLite(SAMPLE_RATE)
    private val master = ChromaMasterLite()

    // ── pattern grid: step notes (0 = empty, else MIDI) + velocities ──
    val patternNotes = Array(NUM_TRACKS) { IntArray(NUM_STEPS) }
    val patternVels = Array(NUM_TRACKS) { FloatArray(NUM_STEPS) { 0.9f } }

    // ── musical context ──
    @Volatile var bpm = 124f
    /**
     * Scales step lengths by ±swing·0.44 in the render loop: even steps get longer and odd steps
     * shorter.
     */
    @Volatile var swing = 0.08f
    @Volatile var rootMidi = 48
    @Volatile var currentScale = MusicalScale.MINOR
    /** WORLD atonality — pushes the chord stacks toward non-diatonic intervals. */
    @Volatile var atonality = 0f

    // ── WORLD / MASTER targets ──
    @Volatile var verbMix = 0.34f
    @Volatile var verbSize = 0.72f
    @Volatile var verbDamp = 0.36f
    @Volatile var delayMix = 0.25f
    @Volatile var delayFb = 0.45f
    @Volatile var delayTone = 0.58f
    @Volatile var masterDrive = 0.30f
    @Volatile var masterSubSlam = 0.35f
    @Volatile var masterWidth = 1.05f
    @Volatile var masterCutoff = 0.92f
    @Volatile var masterResonance = 0.24f
    @Volatile var masterFold = 0.08f

    // ── transport ──
    @Volatile var isPlaying = false
    @Volatile var currentStep = 0
    @Volatile var currentGrooveIdx = 0
    @Volatile var activeTrackIdx = 0

    // ── metering (read by the UI) ──
    @Volatile var peakL = 0f
    @Volatile var peakR = 0f
    @Volatile var subEnergy = 0f
    /**
     * Holds the last 256 scope points, one taken every second output frame. scopeWriteIdx wraps
     * with 0xff, so the buffer size and that mask must change together.
     */
    val scopeBuffer = FloatArray(256)
    @Volatile var scopeWriteIdx = 0

    // ── lock-free trigger ring: live pads + touch keys → render thread ──
    private val trigTrack = IntArray(TRIG_CAP)
    private val trigNote = IntArray(TRIG_CAP)
    private val trigVel = FloatArray(TRIG_CAP)
    private val trigHead = AtomicInteger(0)
    private val trigTail = AtomicInteger(0)

    // ── engine thread state ──
    private var audioTrack: AudioTrack? = null
    private var audioThread: Thread? = null
    /**
     * The render loop checks this once per block, so clearing it ends the thread after the current
     * block write returns.
     */
    @Volatile private var running = false

    init {
        warmDspTables()
        // Loading groove 0 here means a pattern, tempo and scale are already in place before
        // start() is called.
        loadFactoryGroove(0)
    }

    // ─── LIFECYCLE ─────────────────────────────────────────────────

    fun start() {
        // A second start() while running would otherwise open another AudioTrack and render
        // thread.
        if (running) return
        running = true
        val sampleRate = SAMPLE_RATE.toInt()
        val channelMask = AudioFormat.CHANNEL_OUT_STEREO
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_FLOAT)
        // Three times the platform minimum, with a floor of 16384 bytes. At 8 bytes per stereo
        // float frame, that floor is 2048 frames, about 42.7 ms at 48 kHz.
        val bufBytes = maxOf(minBuf * 3, 16_384)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setChannelMask(channelMask)
                    .build()
            )
            .setBufferSizeInBytes(bufBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_NONE)
            .build()
        audioTrack = track
        // The track plays before the thread begins writing, so the first blocking write starts
        // draining straight away.
        track.play()
        audioThread = Thread(
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
                renderLoop(track)
            },
            "ChromaPocketDSP"
        ).apply { start() }
    }

    fun stop() {
        // The loop only sees the cleared flag between blocks. join waits up to 500 ms before the
        // track is paused, flushed and released, and any exception from those calls is swallowed.
        running = false
        try { audioThread?.join(500) } catch (_: InterruptedException) {}
        audioThread = null
        try {
            audioTrack?.pause()
            audioTrack?.flush()
            audioTrack?.release()
        } catch (_: Exception) {}
        audioTrack = null
    }

    // ─── LIVE TRIGGERS (producer side) ──────────────────────────────

    /**
     * Fire a pad or key. Drum tracks hit pad + 36; melodic tracks play
     * the pads up the current scale (bottom = root, degrees + octaves up).
     */
    fun triggerLivePad(trackIdx: Int, padIdx: Int, velocity: Float = 0.92f) {
        // Only the track index is clamped. padIdx goes straight into the note math.
        val t = trackIdx.coerceIn(0, NUM_TRACKS - 1)
        val note = when {
            // Drum pads map linearly from note 36, so pad 3 sends 39.
            CHROMA_TRACK_META[t].isDrum -> padIdx + 36
            else -> scaleNoteForPad(padIdx)
        }
        // Producer half of the ring. The slot is filled before lazySet publishes the new head, so
        // the consumer never reads a half-written entry. When next meets the tail, the ring is
        // full and the hit is silently dropped. Only one producer thread is supported.
        val head = trigHead.get()
        val next = (head + 1) and TRIG_MASK
        if (next != trigTail.get()) {
            trigTrack[head] = t
            trigNote[head] = note
            trigVel[head] = velocity
            trigHead.lazySet(next) // SPSC: single UI producer, single render consumer
        }
    }

    fun scaleNoteForPad(padIdx: Int): Int {
        val d = currentScale.intervals
        // The pad index picks a degree and an octave. With a seven-note scale and root 48, pad 9
        // gives 48 + 12 + intervals[2]. The result is clamped to 24..96.
        return (rootMidi + ((padIdx / d.size) * 12) + d[padIdx % d.size]).coerceIn(24, 96)
    }

    fun toggleStep(trackIdx: Int, stepIdx: Int) {
        val t = trackIdx.coerceIn(0, NUM_TRACKS - 1)
        val s = stepIdx.coerceIn(0, NUM_STEPS - 1)
        // A set step is cleared on any toggle. Its stored velocity is kept but not used until the
        // step is set again.
        if (patternNotes[t][s] > 0) {
            patternNotes[t][s] = 0
        } else {
            // drums hit note 36; melodic tracks take the scale note of the step's pad column
            patternNotes[t][s] = when {
                CHROMA_TRACK_META[t].isDrum -> 36
                else -> scaleNoteForPad(s % 8)
            }
            patternVels[t][s] = 0.9f
        }
    }

    fun clearPattern(trackIdx: Int = -1) {
        // The default of -1, and any other out-of-range index, clears every track. Velocities are
        // left as they are.
        if (trackIdx in 0 until NUM_TRACKS) {
            patternNotes[trackIdx].fill(0)
        } else {
            for (t in 0 until NUM_TRACKS) patternNotes[t].fill(0)
        }
    }

    /** Step to the next drum kit (masterMode) or the active track's next patch. */
    fun cycleSoundVariant(masterMode: Boolean): String {
        // In masterMode the current kit is read from track 0 and wraps over the kit names.
        // Otherwise the active track's patch wraps at 20.
        return selectSoundVariant(
            masterMode,
            if (masterMode) (tracks[0].soundVariant + 1) % DRUM_KIT_NAMES.size
            else (tracks[activeTrackIdx].soundVariant + 1) % 20
        )
    }

    /**
     * Select a patch by index (0–19). masterMode sets the kit on the four
     * drum tracks; otherwise the active track's patch changes (a drum
     * track carries the whole kit along). Auditions the result and
     * returns the new label.
     */
    fun selectSoundVariant(masterMode: Boolean, idx: Int): String {
        val v = idx.coerceIn(0, 19)
        return if (masterMode) {
            for (t in 0 until 4) tracks[t].soundVariant = v
            // The audition goes through the trigger ring, so it sounds whenever the render thread
            // is running, even with the transport stopped.
            triggerLivePad(0, 0, 0.95f) // audition tap
            "KIT: ${DRUM_KIT_NAMES[v]}"
        } else {
            val t = activeTrackIdx
            tracks[t].soundVariant = v
            // A drum track's patch is the kit, so all four drum tracks are switched together.
            if (CHROMA_TRACK_META[t].isDrum) {
                for (d in 0 until 4) tracks[d].soundVariant = v
                triggerLivePad(t, 0, 0.95f)
            } else {
                triggerLivePad(t, 0, 0.92f)
            }
            "SND: ${tracks[t].currentPatchLabel()}"
        }
    }

    /**
     * Roll a new groove: random tempo, scale, root, kit and patches,
     * then fresh drum, sub, chord, fold-x and atmos lines on that scale.
     */
    fun randomizeAll() {
        val r = Random.Default
        // Only notes are cleared. Hat velocities are rewritten below, while every other row keeps
        // its previous velocities.
        clearPattern()
        // BPM from a fixed tempo set
        val bpms = floatArrayOf(92f, 108f, 120f, 124f, 128f, 134f, 140f, 150f, 168f)
        bpm = bpms[r.nextInt(bpms.size)]
        // random scale + root
        val scales = MusicalScale.values()
        currentScale = scales[r.nextInt(scales.size)]
        val roots = intArrayOf(45, 48, 50, 51, 53, 55)
        rootMidi = roots[r.nextInt(roots.size)]
        // There is a 32 % chance of a bend between 0.18 and 0.76; otherwise atonality is zero.
        atonality = if (r.nextFloat() < 0.32f) 0.18f + r.nextFloat() * 0.58f else 0f
        // one kit across the drum tracks, a random patch per melodic track
        val kit = r.nextInt(DRUM_KIT_NAMES.size)
        for (t in 0..3) tracks[t].soundVariant = kit
        for (t in 4..7) tracks[t].soundVariant = r.nextInt(20)
        // Per-track atonality, drive and pitch are zeroed so the new groove is not coloured by
        // earlier edits. Volume, pan and the sends are kept.
        for (i in 0 until NUM_TRACKS) {
            tracks[i].atonality = 0f
            tracks[i].drive = 0f
            tracks[i].pitchSemi = 0
        }
        // global transposes back to zero
        subPitchSemi = 0
        beatPitchSemi = 0
        // swing: mostly light, sometimes a 0.14–0.6 shuffle
        swing = if (r.nextFloat() < 0.45f) 0.14f + r.nextFloat() * 0.46f else 0.08f

        // KICK + SNARE — four-on-the-floor with fixed backbeats, or a broken kick with chancy snares
        if (r.nextBoolean()) {
            listOf(0, 4, 8, 12).forEach { patternNotes[0][it] = 36 }
            if (r.nextFloat() < 0.45f) patternNotes[0][14] = 36 // pickup
            listOf(4, 12).forEach { patternNotes[1][it] = 36 }
        } else {
            listOf(0, 10).forEach { patternNotes[0][it] = 36 }
            if (r.nextFloat() < 0.65f) patternNotes[0][3] = 36  // syncopation
            if (r.nextFloat() < 0.55f) patternNotes[0][7] = 36
            listOf(4, 12).forEach { if (r.nextFloat() < 0.7f) patternNotes[1][it] = 36 }
            // no backbeat left → one snare in the middle
            if (patternNotes[1][4] == 0 && patternNotes[1][12] == 0) patternNotes[1][8] = 36
        }
        // HATS — offbeat-led, onbeat-led or loose random; CLAP — chance on steps 7, 11, 15
        val hatDensity = r.nextInt(3)
        for (s in 0 until NUM_STEPS) {
            // Mode 0 hits every odd step plus 25 % of the even ones. Mode 1 hits every even step
            // plus 45 % of the odd ones. Mode 2 hits each step with a 65 % chance.
            val hit = when (hatDensity) {
                0 -> s % 2 == 1 || r.nextFloat() < 0.25f
                1 -> s % 2 == 0 || r.nextFloat() < 0.45f
                else -> r.nextFloat() < 0.65f
            }
            if (hit) {
                patternNotes[2][s] = 36
                // Odd steps are accented at 0.9 and even steps are ghosted at 0.48, whichever mode
                // placed them.
                patternVels[2][s] = if (s % 2 == 1) 0.9f else 0.48f
            }
            if ((s == 7 || s == 11 || s == 15) && r.nextFloat() < 0.55f) patternNotes[3][s] = 36
        }
        // ─── melodic lines written off the active scale + root ───
        val deg = currentScale.intervals
        val subRoot = rootMidi - 12
        for (s in 0 until NUM_STEPS) {
            // sub: root on the downbeat, then follow the kick, bass octave
            val onKick = patternNotes[0][s] > 0
            // Step 0 always gets a sub note, with d = 0, so the bar opens on the root an octave
            // down. Kick steps add a 55 % chance, and any step has a further 25 % chance.
            if (s == 0 || (onKick && r.nextFloat() < 0.55f) || r.nextFloat() < 0.25f) {
                val d = if (s == 0) 0 else deg[r.nextInt(deg.size)]
                // With root 45, the downbeat sub is 33, inside the 28..54 clamp.
                patternNotes[4][s] = (subRoot + d).coerceIn(28, 54)
            }
            // chords: stabs on steps 0, 6, 10 and 12 from the lower five degrees
            if ((s == 0 || s == 6 || s == 10 || s == 12) && r.nextFloat() < 0.65f) {
                // minOf keeps this in range for scales with fewer than five intervals.
                val d = deg[r.nextInt(minOf(5, deg.size))]
                patternNotes[5][s] = (rootMidi + d).coerceIn(42, 72)
            }
            // fold-x: scattered scale notes an octave up
            if (r.nextFloat() < 0.48f) {
                val d = deg[r.nextInt(deg.size)]
                patternNotes[6][s] = (rootMidi + 12 + d).coerceIn(54, 86)
            }
        }
        // atmos: root on the downbeat, sometimes the third degree on step 8
        patternNotes[7][0] = (rootMidi + 12).coerceIn(50, 76)
        if (r.nextBoolean()) {
            // 2 % deg.size keeps the third-degree lookup in range even for a scale with fewer than
            // three intervals.
            patternNotes[7][8] = (rootMidi + 12 + deg[2 % deg.size]).coerceIn(50, 76)
        }
    }

    /**
     * Global transposes applied at trigger time in triggerTrackChordAware. They range -12..12 on
     * import, and randomizeAll and loadFactoryGroove reset them to 0.
     */
    @Volatile var subPitchSemi = 0
    @Volatile var beatPitchSemi = 0

    /** Set the drum kit on tracks 0–3 and the patches of tracks 4–7. */
    private fun setKitAndPatches(kit: Int, pSub: Int, pCore: Int, pX: Int, pPad: Int) {
        // The kit is clamped to the kit-name table and each patch to 0..19, so a preset value
        // outside those ranges cannot index past them.
        val k = kit.coerceIn(0, DRUM_KIT_NAMES.lastIndex)
        for (t in 0..3) tracks[t].soundVariant = k
        // melodic patch indices 0–19
        tracks[4].soundVariant = pSub.coerceIn(0, 19)
        tracks[5].soundVariant = pCore.coerceIn(0, 19)
        tracks[6].soundVariant = pX.coerceIn(0, 19)
        tracks[7].soundVariant = pPad.coerceIn(0, 19)
    }

    /** Load a factory groove; the index wraps around the preset bank. */
    fun loadFactoryGroove(presetIdx: Int) {
        val presets = ChromaPresetBank.PRESETS
        // The double modulo wraps negative indices too. With a bank of 10 presets, -1 gives 9 and
        // 12 gives 2.
        val idx = ((presetIdx % presets.size) + presets.size) % presets.size
        val groove = presets[idx]
        currentGrooveIdx = idx
        clearPattern()
        for (t in 0 until NUM_TRACKS) {
            // Mutes, per-track atonality, drive, pitch and all velocities are reset. Volume, pan,
            // cutoff and the sends keep their current values.
            tracks[t].muted = false
            tracks[t].atonality = 0f
            tracks[t].drive = 0f
            tracks[t].pitchSemi = 0
            patternVels[t].fill(0.9f)
        }
        bpm = groove.bpm
        currentScale = groove.scale
        rootMidi = groove.rootMidi
        verbMix = groove.verbMix
        delayMix = groove.delayMix
        masterCutoff = groove.masterCutoff
        // Resonance is fixed here rather than taken from the groove.
        masterResonance = 0.24f
        masterFold = groove.masterFold
        atonality = groove.atonality
        subPitchSemi = 0
        beatPitchSemi = 0
        swing = groove.swing
        setKitAndPatches(groove.kit, groove.pSub, groove.pCore, groove.pX, groove.pPad)
        for (s in groove.kick) patternNotes[0][s] = 36
        for (s in groove.snare) patternNotes[1][s] = 36
        for (s in groove.hat) {
            patternNotes[2][s] = 36
            // A groove with no accent list gets flat 0.85 hats. Otherwise listed steps get 0.9 and
            // the rest 0.35.
            patternVels[2][s] = when {
                groove.hatAccents.isEmpty() -> 0.85f
                s in groove.hatAccents -> 0.9f
                else -> 0.35f
            }
        }
        for (s in groove.clap) patternNotes[3][s] = 36
        // Melodic lines are stored as (step, MIDI note) pairs, while drum lines list only step
        // indices.
        for ((s, n) in groove.sub) patternNotes[4][s] = n
        for ((s, n) in groove.chords) patternNotes[5][s] = n
        for ((s, n) in groove.foldX) patternNotes[6][s] = n
        for ((s, n) in groove.atmos) patternNotes[7][s] = n
    }

    // ─── RENDER LOOP (engine thread) ───────────────────────────────

    private fun renderLoop(track: AudioTrack) {
        // 512 frames is about 10.7 ms at 48 kHz. Per-block reads such as tempo and mix amounts can
        // lag by up to one block.
        val framesPerBlock = 512
        val outBuf = FloatArray(framesPerBlock * 2)
        // The remainder is carried over at each step boundary instead of being reset, so
        // fractional step lengths do not drift the tempo.
        var samplesIntoStep = 0f
        var samplesPerStep = 0f
        var wasPlaying = false
        var step = 0

        val trackOut = FloatArray(2)
        val verbOut = FloatArray(2)
        val delayOut = FloatArray(2)
        val masterOut = FloatArray(2)

        // smoothed master params (per-sample lerp)
        var smoothFold = masterFold
        var smoothAtonal = atonality
        var peakLRun = 0f
        var peakRRun = 0f
        // stop = fade-out so the voices don't click; start fires step 0
        // in the same block as the play flip.
        var fadeState = 0 // 0 running, 1 fading out on stop
        var fadeGain = 1f

        while (running) {
            // consume live + keyboard triggers (drain the ring) FIRST, so a
            // hit can reset any pending fade before it is applied.
            smoothAtonal += (atonality.coerceIn(0f, 1f) - smoothAtonal) * 0.12f // live WORLD bend
            // Consumer half of the ring. The head is read once, entries up to it are played, and
            // the tail is published only after all of them are consumed, so the producer cannot
            // overwrite a slot still being read.
            var tail = trigTail.get()
            val head = trigHead.get()
            while (tail != head) {
                triggerTrackChordAware(trigTrack[tail], trigNote[tail], trigVel[tail], smoothAtonal)
                tail = (tail + 1) and TRIG_MASK
                // a live hit cancels any fade-out and restores unity gain
                fadeState = 0
                fadeGain = 1f
            }
            trigTail.lazySet(tail)

            // start → step 0 now; stop → fade out over ~180 ms.
            if (isPlaying && !wasPlaying) {
                currentStep = 0
                fireStep(0, smoothAtonal)
                samplesIntoStep = 0f
                step = 0
                fadeState = 0
                fadeGain = 1f
            } else if (!isPlaying && wasPlaying) {
                fadeState = 1    // flag the stop; the fade runs in the inner per-sample loop
                fadeGain = 1f
            }
            wasPlaying = isPlaying

            // One step is a sixteenth note. At 124 BPM, samplesPerStep = 60/124 · 48000 · 0.25 ≈
            // 5806.5 samples.
            val bpmBlock = bpm.coerceIn(60f, 185f)
            samplesPerStep = (60f / bpmBlock) * SAMPLE_RATE * 0.25f
            val verbAmtBlock = verbMix.coerceIn(0f, 1f)
            // Doubled so a full DELAY setting returns the summed track delays at twice their
            // level.
            val delayMixBlock = delayMix.coerceIn(0f, 1f) * 2f
            // Turning up the reverb mix also raises the room size. verbMix 0.34 gives a floor of
            // about 0.56, so a verbSize of 0.72 still wins.
            val verbSizeTarget = maxOf(verbSize, 0.35f + verbAmtBlock * 0.62f)
            // At verbMix 0.34, the dry bus drops to about 0.857 and the reverb return is about
            // 0.561.
            val dryBlock = 1f - verbAmtBlock * 0.42f
            val verbReturnBlock = verbAmtBlock * 1.65f

            val foldTarget = masterFold.coerceIn(0f, 1f)
            val atonalTarget = atonality.coerceIn(0f, 1f)
            for (frame in 0 until framesPerBlock) {
                // sequencer clock
                if (isPlaying) {
                    // The long and short factors cancel, so each step pair still lasts two plain
                    // steps. At 124 BPM with swing 0.08, even steps are about 6010.8 samples and
                    // odd steps about 5602.1.
                    val g = if ((step and 1) == 0) 1f + swing * 0.44f else 1f - swing * 0.44f
                    val stepLen = samplesPerStep * g
                    samplesIntoStep += 1f
                    // At most one step can fire per sample, and the leftover is kept so the next
                    // step's timing stays exact.
                    if (samplesIntoStep >= stepLen) {
                        samplesIntoStep -= stepLen
                        step = (step + 1) and (NUM_STEPS - 1)
                        currentStep = step
                        fireStep(step, smoothAtonal)
                    }
                }

                // params glide to targets
                smoothFold += (foldTarget - smoothFold) * 0.004f
                smoothAtonal += (atonalTarget - smoothAtonal) * 0.004f

                // ── per-track synth (each TRACK has its own delay + verb send) ──
                var mixL = 0f; var mixR = 0f
                var verbInL = 0f; var verbInR = 0f
                var delayL = 0f; var delayR = 0f
                for (t in 0 until NUM_TRACKS) {
                    val tr = tracks[t]
                    tr.renderSample(trackOut, smoothAtonal)
                    val tL = trackOut[0]
                    val tR = trackOut[1]
                    mixL += tL; mixR += tR
                    val send = tr.reverbSend
                    // Tracks with a negligible send skip the reverb accumulation.
                    if (send > 0.001f) {
                        verbInL += tL * send
                        verbInR += tR * send
                    }
                    // per-track delay
                    tr.processTrackDelay(tL, tR, bpmBlock, delayTone, delayOut)
                    delayL += delayOut[0]
                    delayR += delayOut[1]
                }

                // FOLD wavefolds the whole summed bus, blended in up to 72 % wet.
                if (smoothFold > 0.01f) {
                    val fx = smoothFold * 0.85f
                    val foldedL = wavefold2Stage(mixL, fx)
                    val foldedR = wavefold2Stage(mixR, fx)
                    val wet = (smoothFold * 0.65f).coerceIn(0f, 0.72f)
                    mixL = mixL * (1f - wet) + foldedL * wet
                    mixR = mixR * (1f - wet) + foldedR * wet
                }

                // shared bus reverb (scaled by WORLD REVERB)
                verb.processStereo(
                    verbInL + delayL * 0.2f + mixL * (0.28f + verbAmtBlock * 0.65f),
                    verbInR + delayR * 0.2f + mixR * (0.28f + verbAmtBlock * 0.65f),
                    verbSizeTarget, verbDamp, verbOut
                )
                val wetL = mixL * dryBlock + delayL * delayMixBlock + verbOut[0] * verbReturnBlock
                val wetR = mixR * dryBlock + delayR * delayMixBlock + verbOut[1] * verbReturnBlock

                // master pocket chain
                master.processSample(
                    wetL, wetR, masterDrive, masterWidth, masterCutoff, masterOut,
                    masterResonance, masterSubSlam
                )
                var outL = masterOut[0]
                var outR = masterOut[1]

                // stop = fade out over ~180 ms so the last voice doesn't click.
                if (fadeState != 0) {
                    outL *= fadeGain; outR *= fadeGain
                    fadeGain -= 0.00011574074f    // 1/8640 per sample ≈ 180 ms at 48 kHz
                    if (fadeGain <= 0f) {
                        fadeState = 0; fadeGain = 0f
                        verb.clear()
                        delay.clear()
                        // silence every voice once the fade reaches zero
                        for (t in 0 until NUM_TRACKS) tracks[t].silence()
                    }
                }

                outBuf[frame * 2] = outL
                outBuf[frame * 2 + 1] = outR

                // Peak hold with exponential release. 0.9994 per sample halves the reading in
                // about 1155 samples (about 24 ms).
                val al = abs(outL); val ar = abs(outR)
                if (al > peakLRun) peakLRun = al else peakLRun *= 0.9994f
                if (ar > peakRRun) peakRRun = ar else peakRRun *= 0.9994f
                // Sampling every other frame means the 256-point scope covers exactly one
                // 512-frame block.
                if ((frame and 1) == 0) {
                    scopeBuffer[scopeWriteIdx] = 0.5f * (outL + outR)
                    scopeWriteIdx = (scopeWriteIdx + 1) and 0xff
                }
            }
            // Meters are published once per block, so UI reads see block-rate values.
            peakL = peakLRun
            peakR = peakRRun
            subEnergy = master.lastSubEnergy

            // The blocking write paces the loop to the playback rate. While it blocks, stop() can
            // only wait in join.
            track.write(outBuf, 0, outBuf.size, AudioTrack.WRITE_BLOCKING)
        }
    }

    /** Walk `scaleSteps` up the active scale from a note (octave-wrapping). */
    private fun diatonicNoteAbove(note: Int, scaleSteps: Int): Int {
        val deg = currentScale.intervals
        // Pitch class relative to the root, kept in 0..11 for notes below the root as well.
        val pc = ((note - rootMidi) % 12 + 12) % 12
        var di = 0
        var best = 99
        // The nearest degree is found by plain distance without wrapping, and ties keep the lower
        // index, so an off-scale note snaps to a neighbour.
        for (k in deg.indices) {
            val dist = abs(deg[k] - pc)
            if (dist < best) { best = dist; di = k }
        }
        val target = di + scaleSteps
        val octUp = (target / deg.size) * 12
        // With intervals 0,2,3,5,7,8,10 and a note at root+3 (di = 2), two steps up gives +4 and
        // six steps up gives target 8, which wraps an octave for +11. The result is capped at 96.
        return (note + (deg[target % deg.size] - deg[di] + octUp)).coerceAtMost(96)
    }

    /**
     * Trigger a track. Tracks 5 (chords) and 7 (atmos) stack extra
     * voices: diatonic chord tones at low atonality, non-diatonic
     * clusters (+2, +6, +11 semitones) above it.
     */
    private fun triggerTrackChordAware(t: Int, note: Int, vel: Float, atonalityVal: Float) {
        val tr = tracks[t]
        // Global and per-track atonality are added and clamped, so either can push a track into
        // the cluster voicings.
        val ev = (atonalityVal + tr.atonality).coerceIn(0f, 1f)
        // kick, sub and low melodic notes follow the sub transpose; everything else the beat transpose
        val pitch = if (t != 0 && t != 4 && (CHROMA_TRACK_META[t].isDrum || note >= 59)) {
            beatPitchSemi
        } else {
            subPitchSemi
        }
        when (t) {
            // chords: low roots lifted an octave, then stacked
            5 -> {
                // Roots below 52 are raised an octave, so 48 plays as 60 and the stack stays out
                // of the bass.
                val base = if (note < 52) note + 12 else note
                tr.trigger(base, vel * 0.72f, ev, beatPitchSemi)
                // Up to 0.4 the stack is root, third and fifth scale steps up. Patches 1, 5, 6, 10
                // and 16 add a seventh. Above 0.4 fixed +2 and +6 semitone intervals are used, and
                // above 0.75 +11 is added.
                if (ev <= 0.4f) {
                    tr.trigger(diatonicNoteAbove(base, 2), vel * 0.62f, ev, beatPitchSemi)
                    tr.trigger(diatonicNoteAbove(base, 4), vel * 0.58f, ev, beatPitchSemi)
                    val v = tr.soundVariant
                    if (v == 1 || v == 10 || v == 16 || v == 5 || v == 6) {
                        tr.trigger(diatonicNoteAbove(base, 6), vel * 0.42f, ev, beatPitchSemi)
                    }
                } else if (ev <= 0.75f) {
                    tr.trigger((base + 2).coerceAtMost(96), vel * 0.60f, ev, beatPitchSemi)
                    tr.trigger((base + 6).coerceAtMost(96), vel * 0.58f, ev, beatPitchSemi)
                } else {
                    tr.trigger((base + 2).coerceAtMost(96), vel * 0.60f, ev, beatPitchSemi)
                    tr.trigger((base + 6).coerceAtMost(96), vel * 0.58f, ev, beatPitchSemi)
                    tr.trigger((base + 11).coerceAtMost(96), vel * 0.50f, ev, beatPitchSemi)
                }
            }
            // atmos: the note plus a three-voice stack
            7 -> {
                // Only the atmos root uses the chosen transpose. Its stacked voices always use the
                // beat transpose.
                tr.trigger(note, vel, ev, pitch)
                if (ev <= 0.4f) {
                    tr.trigger(diatonicNoteAbove(note, 2), vel * 0.66f, ev, beatPitchSemi)
                    tr.trigger(diatonicNoteAbove(note, 4), vel * 0.62f, ev, beatPitchSemi)
                    tr.trigger(diatonicNoteAbove(note, 6), vel * 0.50f, ev, beatPitchSemi)
                } else {
                    // higher atonality: non-diatonic cluster
                    tr.trigger((note + 2).coerceAtMost(96), vel * 0.62f, ev, beatPitchSemi)
                    tr.trigger((note + 6).coerceAtMost(96), vel * 0.60f, ev, beatPitchSemi)
                    tr.trigger((note + 11).coerceAtMost(96), vel * 0.52f, ev, beatPitchSemi)
                }
            }
            else -> {
                tr.trigger(note, vel, ev, pitch)
            }
        }
    }

    /**
     * Every track with a non-zero note on this step is triggered with its stored velocity. Muted
     * tracks are still passed on here.
     */
    private fun fireStep(step: Int, atonalityVal: Float) {
        for (t in 0 until NUM_TRACKS) {
            val n = patternNotes[t][step]
            if (n > 0) triggerTrackChordAware(t, n, patternVels[t][step], atonalityVal)
        }
    }

    // ─── PATTERN PERSISTENCE ───────────────────────────────────────

    fun exportBeatJson(): JSONObject {
        val o = JSONObject()
        // The scale is saved as its enum ordinal, so reordering MusicalScale changes which scale
        // old saves load.
        o.put("bpm", bpm.toDouble()); o.put("swing", swing.toDouble()); o.put("rootMidi", rootMidi)
        o.put("scale", currentScale.ordinal)
        o.put("verbMix", verbMix.toDouble()); o.put("delayMix", delayMix.toDouble())
        o.put("masterCutoff", masterCutoff.toDouble()); o.put("masterResonance", masterResonance.toDouble())
        o.put("masterSubSlam", masterSubSlam.toDouble())
        o.put("masterFold", masterFold.toDouble())
        o.put("atonality", atonality.toDouble())
        o.put("subPitchSemi", subPitchSemi); o.put("beatPitchSemi", beatPitchSemi)
        val variants = JSONArray(); val vols = JSONArray(); val pans = JSONArray()
        val cuts = JSONArray(); val tones = JSONArray(); val decs = JSONArray()
        val verbs = JSONArray(); val delays = JSONArray()
        val delayDivs = JSONArray(); val delayFbs = JSONArray()
        val drives = JSONArray(); val pitches = JSONArray(); val muted = JSONArray()
        val atons = JSONArray(); val notes = JSONArray()
        // Per-track values go into parallel arrays indexed by track, and notes go in as one
        // 16-value row per track. Step velocities are not written.
        for (t in 0 until NUM_TRACKS) {
            val tk = tracks[t]
            variants.put(tk.soundVariant); vols.put(tk.volume.toDouble()); pans.put(tk.pan.toDouble())
            cuts.put(tk.cutoff.toDouble()); tones.put(tk.toneOrFold.toDouble()); decs.put(tk.decay.toDouble())
            verbs.put(tk.reverbSend.toDouble()); delays.put(tk.delaySend.toDouble())
            delayDivs.put(tk.delayTimeDiv); delayFbs.put(tk.delayFb.toDouble())
            drives.put(tk.drive.toDouble()); pitches.put(tk.pitchSemi); muted.put(tk.muted)
            atons.put(tk.atonality.toDouble())
            val row = JSONArray()
            for (s in 0 until NUM_STEPS) row.put(patternNotes[t][s])
            notes.put(row)
        }
        o.put("variants", variants); o.put("volumes", vols); o.put("pans", pans)
        o.put("cutoffs", cuts); o.put("tones", tones); o.put("decays", decs)
        o.put("reverbSends", verbs); o.put("delaySends", delays)
        o.put("delayDivs", delayDivs); o.put("delayFbs", delayFbs)
        o.put("drives", drives); o.put("pitches", pitches); o.put("mutes", muted)
        o.put("atonals", atons); o.put("notes", notes)
        return o
    }

    fun importBeatJson(obj: JSONObject) {
        // Each scalar falls back to a default when missing and is clamped to the range the engine
        // uses. BPM is clamped to the same 60..185 the render loop enforces.
        bpm = obj.optDouble("bpm", 124.0).toFloat().coerceIn(60f, 185f)
        swing = obj.optDouble("swing", 0.08).toFloat().coerceIn(0f, 1f)
        rootMidi = obj.optInt("rootMidi", 48).coerceIn(36, 64)
        currentScale = MusicalScale.values()[obj.optInt("scale", 0).coerceIn(0, MusicalScale.values().size - 1)]
        verbMix = obj.optDouble("verbMix", 0.30).toFloat().coerceIn(0f, 1f)
        delayMix = obj.optDouble("delayMix", 0.25).toFloat().coerceIn(0f, 1f)
        masterCutoff = obj.optDouble("masterCutoff", 0.92).toFloat().coerceIn(0f, 1f)
        masterResonance = obj.optDouble("masterResonance", 0.24).toFloat().coerceIn(0f, 1f)
        masterSubSlam = obj.optDouble("masterSubSlam", 0.35).toFloat().coerceIn(0f, 1f)
        masterFold = obj.optDouble("masterFold", 0.08).toFloat().coerceIn(0f, 1f)
        atonality = obj.optDouble("atonality", 0.0).toFloat().coerceIn(0f, 1f)
        subPitchSemi = obj.optInt("subPitchSemi", 0).coerceIn(-12, 12)
        beatPitchSemi = obj.optInt("beatPitchSemi", 0).coerceIn(-12, 12)
        val variants = obj.optJSONArray("variants"); val vols = obj.optJSONArray("volumes")
        val pans = obj.optJSONArray("pans"); val cuts = obj.optJSONArray("cutoffs")
        val tones = obj.optJSONArray("tones"); val decs = obj.optJSONArray("decays")
        val verbs = obj.optJSONArray("reverbSends"); val delays = obj.optJSONArray("delaySends")
        val delayDivs = obj.optJSONArray("delayDivs"); val delayFbs = obj.optJSONArray("delayFbs")
        val drives = obj.optJSONArray("drives"); val pitches = obj.optJSONArray("pitches")
        val muted = obj.optJSONArray("mutes"); val atons = obj.optJSONArray("atonals")
        val notes = obj.optJSONArray("notes")
        for (t in 0 until NUM_TRACKS) {
            val tk = tracks[t]
            // A missing array, or one shorter than the track count, leaves that track's setting
            // unchanged, so a partial file only overrides what it contains.
            variants?.let { if (t < it.length()) tk.soundVariant = it.optInt(t, 0).coerceIn(0, 19) } // track patch var
            vols?.let { if (t < it.length()) tk.volume = it.optDouble(t, 0.7).toFloat().coerceIn(0f, 1f) }
            pans?.let { if (t < it.length()) tk.pan = it.optDouble(t, 0.0).toFloat().coerceIn(-1f, 1f) }
            cuts?.let { if (t < it.length()) tk.cutoff = it.optDouble(t, 0.6).toFloat().coerceIn(0f, 1f) }
            tones?.let { if (t < it.length()) tk.toneOrFold = it.optDouble(t, 0.35).toFloat().coerceIn(0f, 1f) }
            decs?.let { if (t < it.length()) tk.decay = it.optDouble(t, 0.5).toFloat().coerceIn(0f, 1f) }
            verbs?.let { if (t < it.length()) tk.reverbSend = it.optDouble(t, 0.25).toFloat().coerceIn(0f, 1f) }
            delays?.let { if (t < it.length()) tk.delaySend = it.optDouble(t, 0.2).toFloat().coerceIn(0f, 1f) }
            delayDivs?.let { if (t < it.length()) tk.delayTimeDiv = it.optInt(t, 2).coerceIn(0, 3) }
            delayFbs?.let { if (t < it.length()) tk.delayFb = it.optDouble(t, 0.42).toFloat().coerceIn(0f, 1f) }
            drives?.let { if (t < it.length()) tk.drive = it.optDouble(t, 0.0).toFloat().coerceIn(0f, 1f) }
            pitches?.let { if (t < it.length()) tk.pitchSemi = it.optInt(t, 0).coerceIn(-12, 12) }
            muted?.let { if (t < it.length()) tk.muted = it.optBoolean(t, false) }
            // Unlike the other per-track fields, atonality resets to 0 when absent rather than
            // keeping its current value.
            tk.atonality = if (atons != null && t < atons.length()) {
                atons.optDouble(t, 0.0).toFloat().coerceIn(0f, 1f)
            } else {
                0f
            }
            // The row is cleared even when no notes are stored, so a file without notes loads an
            // empty pattern.
            patternNotes[t].fill(0)
            val row = notes?.optJSONArray(t)
            if (row != null) {
                for (s in 0 until minOf(NUM_STEPS, row.length())) {
                    patternNotes[t][s] = row.optInt(s, 0).coerceIn(0, 96)
                    // Velocities are rebuilt rather than loaded: even hat steps get 0.45 and
                    // everything else 0.9. Only steps present in the row are touched.
                    patternVels[t][s] = if (t == 2 && s % 2 == 0) 0.45f else 0.9f
                }
            }
        }
    }
}
