/*
 * Filters one sample per call through a two-integrator state-variable lowpass whose integrator
 * states pass through fastTanh, and returns the lowpass output. Both state fields carry over
 * between calls, so each instance serves one signal channel. reset zeroes them.
 */
package com.cytevel.pocket.audio

import kotlin.math.PI
import kotlin.math.tan

class AnalogFilter {
    private var ic1eq = 0f
    private var ic2eq = 0f

    fun reset() {
        ic1eq = 0f
        ic2eq = 0f
    }

    fun process(input: Float, cutoffHz: Float, resonance: Float, sr: Float = SAMPLE_RATE): Float {
        val cutNorm = cutoffHz.coerceIn(32f, sr * 0.38f)
        val g = tan(cutNorm * PI / sr).toFloat().coerceIn(0.002f, 2.2f)
        var res = resonance.coerceIn(0f, 0.92f)
        res *= 1.8f
        // Resonance becomes damping: 0.5 scales to 0.9, which gives 2 - 0.9 = 1.1, so more
        // resonance means less damping.
        res = (2f - res).coerceIn(0.18f, 2f)
        val a1 = 1f / (1f + g * (g + res))
        val a2 = g * a1
        val a3 = g * a2

        val v3 = input - ic2eq
        val v1 = a1 * ic1eq + a2 * v3
        val v2 = ic2eq + a2 * ic1eq + a3 * v3

        ic1eq = fastTanh(2f * v1 - ic1eq)
        ic2eq = fastTanh(2f * v2 - ic2eq)
        return v2
    }
}
