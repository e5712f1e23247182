/*
 * Shared sample-rate constants and per-sample helpers. It provides a table-interpolated sine, a
 * rational tanh approximation, MIDI-to-Hz conversion and PolyBLEP-corrected saw and pulse waves on
 * radian phases. It also has a two-stage wavefolder built from the sine and tanh helpers.
 */
package com.cytevel.pocket.audio

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

const val SAMPLE_RATE = 48_000f
const val TWO_PI = (PI * 2.0).toFloat()
private const val INV_TWO_PI = (1.0 / (PI * 2.0)).toFloat()

private const val SIN_SIZE = 2048
private const val SIN_MASK = SIN_SIZE - 1

/**
 * The extra last entry holds sin(2π) so that reading i0 + 1 stays in bounds when i0 is 2047.
 */
val SIN_TABLE = FloatArray(SIN_SIZE + 1) { index ->
    val x = index.toDouble() / SIN_SIZE * 2.0 * PI
    sin(x).toFloat()
}

fun warmDspTables() {
    SIN_TABLE[0]
}

fun fastSinPhase(phaseRad: Float): Float {
    val n = phaseRad * INV_TWO_PI
    // Wraps any phase, including negative ones, into [0, SIN_SIZE). For -π/2, n is -0.25, the
    // wrapped fraction is 0.75 and the index is 1536.
    val phase = ((n - floor(n)) * SIN_SIZE.toFloat())
    val idx = phase.toInt()
    val frac = phase - idx
    val i0 = idx and SIN_MASK
    val s0 = SIN_TABLE[i0]
    val s1 = SIN_TABLE[i0 + 1]
    return s0 + (s1 - s0) * frac
}

fun fastTanh(x: Float): Float {
    val xc = x.coerceIn(-3f, 3f)
    val x2 = xc * xc
    // Rational approximation: at the clamp x = 3 it gives 3*36/108 = 1, which meets the saturated
    // value.
    return xc * (x2 + 27f) / (x2 * 9f + 27f)
}

fun midiToHz(note: Int): Float {
    val semis = note - 69
    // Note 69 maps to 440 Hz and note 81 maps to 880 Hz.
    return 440f * 2.0.pow(semis / 12.0).toFloat()
}

fun polyBlep(tIn: Float, dt: Float): Float {
    var t = tIn
    return when {
        t < dt -> {
            t /= dt
            t + t - t * t - 1f
        }
        t > 1f - dt -> {
            t = (t - 1f) / dt
            t * t + t + t + 1f
        }
        else -> 0f
    }
}

fun blepSaw(phaseRad: Float, incRad: Float): Float {
    val t = phaseRad / TWO_PI
    // The step is clamped so that the correction window never covers more than a quarter cycle.
    val dt = (incRad / TWO_PI).coerceIn(1e-5f, 0.25f)
    var s = 2f * t - 1f
    s -= polyBlep(t, dt)
    return s
}

fun blepPulse(phaseRad: Float, incRad: Float, width: Float = 0.5f): Float {
    val t = phaseRad / TWO_PI
    val dt = (incRad / TWO_PI).coerceIn(1e-5f, 0.25f)
    var s = if (t < width) 1f else -1f
    s += polyBlep(t, dt)
    s -= polyBlep((t + 1f - width) % 1f, dt)
    return s
}

fun wavefold2Stage(x: Float, foldAmt: Float): Float {
    if (foldAmt <= 0.01f) return x
    val pre = x * (1f + foldAmt * 4.2f)
    val stage1 = fastSinPhase(pre * 1.35f) * 0.85f + fastTanh(pre) * 0.15f
    val stage2 = fastSinPhase(stage1 * (1.2f + foldAmt * 1.9f))
    val dry = x * (1f - foldAmt * 0.45f)
    val wet = stage2 * foldAmt * 0.8f
    return (dry + wet).coerceIn(-1.2f, 1.2f)
}
