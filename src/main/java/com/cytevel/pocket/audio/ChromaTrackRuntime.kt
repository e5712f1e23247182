/*
 * One track's voices and mix state. Each trigger takes a SynthVoice from a small pool (the oldest
 * is stolen when all are busy) and renderSample sums the voices for the track's engine kind, then
 * applies drive, volume and pan. processTrackDelay feeds the track's own tempo-synced delay.
 */
package com.cytevel.pocket.audio

import kotlin.math.exp
import kotlin.math.pow

class ChromaTrackRuntime(val meta: ChromaTrackMeta) {

    // ── mix + tone settings (defaults match importBeatJson's fallbacks) ──
    var soundVariant = 0
    var volume = 0.7f
    var pan = 0f
    var cutoff = 0.6f
    var toneOrFold = 0.35f
    var decay = 0.5f
    var reverbSend = 0.25f
    var delaySend = 0.2f
    /** 0 = 1/16, 1 = 1/8, 2 = dotted 1/8, 3 = 1/4 note. */
    var delayTimeDiv = 2
    var delayFb = 0.42f
    var drive = 0f
    var pitchSemi = 0
    var atonality = 0f
    @Volatile var muted = false

    private val voices = Array(if (meta.isDrum) 2 else 6) { SynthVoice() }
    private val trackDelay = ChromaDelayLite(SAMPLE_RATE)
    private var noiseSeed = 0x2545F491 + meta.index
    private var ageCounter = 0L

    fun currentPatchLabel(): String =
        if (meta.isDrum) DRUM_KIT_NAMES[soundVariant] else SYNTH_PATCH_NAMES[meta.index - 4][soundVariant]

    /** Start a voice on [note]; [ev] bends it off the scale, [transpose] is a global shift. */
    fun trigger(note: Int, vel: Float, ev: Float, transpose: Int) {
        val v = voices.firstOrNull { !it.active } ?: voices.minByOrNull { it.age }!!
        v.active = true
        v.midiNote = note
        v.atonalSeed = (nextNoise() * ev).coerceIn(-1f, 1f)
        // up to ±0.5 semitone of detune at full atonality
        v.freq = midiToHz(note + transpose + pitchSemi) * 2f.pow(v.atonalSeed * 0.5f / 12f)
        v.velocity = vel.coerceIn(0f, 1f)
        v.age = ageCounter++
        v.envSamples = 0
        v.stage = 0
        v.env = if (meta.isDrum) 1f else 0f
        v.phase0 = 0f; v.phase1 = 0f; v.phase2 = 0f; v.phase3 = 0f
        v.filter.reset()
    }

    fun silence() {
        for (v in voices) { v.active = false; v.env = 0f; v.filter.reset() }
        trackDelay.clear()
    }

    fun renderSample(out: FloatArray, atonalityVal: Float) {
        var sum = 0f
        if (!muted) {
            // decay 0..1 sets the envelope's time constant, per kind
            val base = when (meta.kind) {
                TrackEngineKind.PULSE_HAT -> 0.05f
                TrackEngineKind.PULSE_SNARE, TrackEngineKind.PULSE_CLAP -> 0.12f
                TrackEngineKind.PULSE_KICK -> 0.25f
                TrackEngineKind.DEEP_PAD -> 1.6f
                else -> 0.4f
            } * (0.2f + decay * 1.6f) * (1f + soundVariant * 0.02f)
            val fall = exp(-1f / (base * SAMPLE_RATE))
            val cutHz = 60f + cutoff * cutoff * 15_000f
            for (v in voices) if (v.active) sum += renderVoice(v, fall, cutHz, atonalityVal)
        }
        val driven = if (drive > 0.001f) fastTanh(sum * (1f + drive * 6f)) / (1f + drive) else sum
        val s = driven * volume
        out[0] = s * (1f - pan).coerceAtMost(1f)
        out[1] = s * (1f + pan).coerceAtMost(1f)
    }

    private fun renderVoice(v: SynthVoice, fall: Float, cutHz: Float, atonalityVal: Float): Float {
        v.envSamples++
        val inc = TWO_PI * v.freq / SAMPLE_RATE
        val raw = when (meta.kind) {
            TrackEngineKind.PULSE_KICK -> {
                // pitch drops from about four times the note to the note in the first 40 ms
                val sweep = 1f + 3f * exp(-v.envSamples / (0.012f * SAMPLE_RATE))
                v.phase0 = wrap(v.phase0 + TWO_PI * (v.freq * 0.8f) * sweep / SAMPLE_RATE)
                fastSinPhase(v.phase0) + nextNoise() * toneOrFold * 0.3f * exp(-v.envSamples / 120f)
            }
            TrackEngineKind.PULSE_SNARE -> {
                v.phase0 = wrap(v.phase0 + TWO_PI * 185f * (v.freq / 65.4f) / SAMPLE_RATE)
                fastSinPhase(v.phase0) * (1f - toneOrFold) * 0.6f + v.filter.process(nextNoise(), cutHz + 2500f, 0.2f) * (0.4f + toneOrFold)
            }
            TrackEngineKind.PULSE_HAT -> {
                // high-passed noise: the noise less its low-passed part
                val n = nextNoise()
                n - v.filter.process(n, 5000f + toneOrFold * 4000f, 0.1f)
            }
            TrackEngineKind.PULSE_CLAP -> {
                // three quick bursts before the tail
                val burst = if (v.envSamples < 1440) (if ((v.envSamples / 480) % 2 == 0) 1f else 0.3f) else 1f
                v.filter.process(nextNoise(), 1200f + toneOrFold * 2000f + cutHz * 0.1f, 0.45f) * burst * 1.6f
            }
            TrackEngineKind.DEEP_SUB -> {
                v.phase0 = wrap(v.phase0 + inc)
                val sine = fastSinPhase(v.phase0)
                v.filter.process(sine + blepSaw(v.phase0, inc) * toneOrFold * 0.5f, cutHz, 0.2f + soundVariant * 0.02f)
            }
            TrackEngineKind.CORE_POLY, TrackEngineKind.DEEP_PAD -> {
                // two saws detuned apart, widened by the patch number, through the voice filter
                val det = 1.003f + soundVariant * 0.0004f
                v.phase0 = wrap(v.phase0 + inc)
                v.phase1 = wrap(v.phase1 + inc * det)
                v.lfoPhase = wrap(v.lfoPhase + TWO_PI * 0.3f / SAMPLE_RATE)
                val mixed = 0.5f * (blepSaw(v.phase0, inc) + blepSaw(v.phase1, inc * det))
                val lfo = if (meta.kind == TrackEngineKind.DEEP_PAD) 1f + 0.25f * fastSinPhase(v.lfoPhase) else 1f
                v.filter.process(mixed, cutHz * lfo, toneOrFold * 0.7f) * 0.6f
            }
            TrackEngineKind.X_WAVEFOLD -> {
                v.phase0 = wrap(v.phase0 + inc)
                wavefold2Stage(fastSinPhase(v.phase0) * 0.8f, (toneOrFold + atonalityVal * 0.3f).coerceIn(0f, 1f))
            }
        }
        // drums start at full level; melodic voices rise over a few ms (slowly for pads)
        if (v.stage == 0) {
            val rise = if (meta.kind == TrackEngineKind.DEEP_PAD) 0.0002f else 0.005f
            v.env = (v.env + rise).coerceAtMost(1f)
            if (v.env >= 1f) v.stage = 1
        } else {
            v.env *= fall
            if (v.env < 0.0005f) v.active = false
        }
        return raw * v.env * v.velocity
    }

    fun processTrackDelay(inL: Float, inR: Float, bpm: Float, tone: Float, out: FloatArray) {
        val mul = when (delayTimeDiv) { 0 -> 0.25f; 1 -> 0.5f; 2 -> 0.75f; else -> 1f }
        trackDelay.processStereo(inL * delaySend, inR * delaySend, bpm, delayFb, tone, out, mul)
    }

    private fun wrap(p: Float): Float = if (p >= TWO_PI) p - TWO_PI else p

    /** Xorshift noise in -1..1. */
    private fun nextNoise(): Float {
        var x = noiseSeed
        x = x xor (x shl 13); x = x xor (x ushr 17); x = x xor (x shl 5)
        noiseSeed = x
        return (x and 0xFFFFFF) / 8_388_608f - 1f
    }
}
