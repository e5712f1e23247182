/*
 * Processes the master bus one stereo sample at a time. It slews the knobs and removes DC, then
 * rebalances mid and side with drive and width. It can low-pass the result, adds a saturated sub
 * layer, limits on a peak envelope and soft-clips into outPair. lastSubEnergy is volatile so that
 * another thread can read the sub level.
 */
package com.cytevel.pocket.audio

import kotlin.math.abs
import kotlin.math.max

class ChromaMasterLite {
    private val filterL = AnalogFilter()
    private val filterR = AnalogFilter()

    private var dcPrevInL = 0f
    private var dcPrevOutL = 0f
    private var dcPrevInR = 0f
    private var dcPrevOutR = 0f

    private var env = 0f
    private var subLp1 = 0f
    private var subLp2 = 0f
    private var subDcIn = 0f
    private var subDcOut = 0f

    @Volatile
    var lastSubEnergy: Float = 0f

    // Smoothed knobs
    private var smCutoff = 0.92f
    private var smReso = 0.24f
    private var smSubSlam = 0.35f

    fun processSample(
        inL: Float,
        inR: Float,
        drive: Float,
        width: Float,
        masterCutoff: Float,
        outPair: FloatArray,
        masterResonance: Float = 0.24f,
        subSlam: Float = 0.35f
    ) {
        // Each call closes 0.4% of the gap to the knob target, so a change settles over a few
        // thousand samples.
        smCutoff += (masterCutoff.coerceIn(0f, 1f) - smCutoff) * 0.004f
        smReso += (masterResonance.coerceIn(0f, 1f) - smReso) * 0.004f
        smSubSlam += (subSlam.coerceIn(0f, 1f) - smSubSlam) * 0.004f

        val dcCoef = 0.999f
        // One-pole DC blocker: y = x - xPrev + 0.999*yPrev.
        val dcFreeL = inL - dcPrevInL + dcPrevOutL * dcCoef
        dcPrevInL = inL; dcPrevOutL = dcFreeL
        val dcFreeR = inR - dcPrevInR + dcPrevOutR * dcCoef
        dcPrevInR = inR; dcPrevOutR = dcFreeR

        val gain = 0.48f + drive.coerceIn(0f, 1f) * 0.42f
        val mid = (dcFreeL + dcFreeR) * 0.5f * gain
        val side = (dcFreeL - dcFreeR) * 0.5f * gain * (0.5f + width.coerceIn(0f, 1.4f))
        var outL = mid + side
        var outR = mid - side

        // The filter is skipped when it is nearly open and resonance is low. At smCutoff 0.5 the
        // cutoff is 110 + 0.25*16500 = 4235 Hz.
        if (smCutoff < 0.97f || smReso > 0.12f) {
            val cutHz = (110f + smCutoff * smCutoff * 16_500f)
            val res = (smReso * 0.88f).coerceIn(0f, 0.9f)
            val peakComp = 1f / (1f + res * 0.22f)
            outL = filterL.process(outL, cutHz, res) * peakComp
            outR = filterR.process(outR, cutHz, res) * peakComp
        }

        val mono = (outL + outR) * 0.5f
        subLp1 += 0.03f * (mono - subLp1)
        subLp2 += 0.03f * (subLp1 - subLp2)
        // Rises at once to 1.8 times the level of the twice-smoothed mono signal, then decays by
        // 0.9993 per sample, within [0, 1].
        lastSubEnergy = max(abs(subLp2) * 1.8f, lastSubEnergy * 0.9993f).coerceIn(0f, 1f)

        if (smSubSlam > 0.01f) {
            val subDrive = subLp2 * (1f + smSubSlam * 5.2f)
            val bias = smSubSlam * 0.22f
            // Subtracting tanh(bias) keeps zero input at zero output despite the bias.
            var slam = fastTanh(subDrive + bias) - fastTanh(bias)
            slam *= 0.78f
            slam -= subLp2 * 0.42f
            slam *= smSubSlam * 1.15f
            val scoef = 0.9963f
            val hp = slam - subDcIn + subDcOut * scoef
            subDcIn = slam; subDcOut = hp
            outL += hp
            outR += hp
        }

        val peak = max(abs(outL), abs(outR))
        env = if (peak > env) env + (peak - env) * 0.35f else env * 0.9992f
        // Above 0.88, both channels are scaled by 0.88/env.
        if (env > 0.88f) {
            val g = 0.88f / env
            outL *= g; outR *= g
        }
        outPair[0] = fastTanh(outL * 0.95f) * 0.94f
        outPair[1] = fastTanh(outR * 0.95f) * 0.94f
    }
}
