/*
 * Stereo tempo-synced delay over two circular buffers that share one write index. Each
 * processStereo call glides both delay times toward beat-derived targets and reads interpolated
 * taps. It low-passes those taps and writes each input plus the other side's filtered tap through
 * fastTanh. It outputs the filtered taps at 0.8 gain. clear zeroes the buffers and filters but
 * keeps the delay times and write position.
 */
package com.cytevel.pocket.audio

class ChromaDelayLite(
    private val sr: Float = SAMPLE_RATE,
    bufSize: Int = 131072
) {
    /**
     * bufSize must be a power of two so that masking wraps the indices; the default of 131072
     * gives a mask of 131071.
     */
    private val mask = bufSize - 1
    private val maxDelay = (bufSize - 256).toFloat()
    private val bufL = FloatArray(bufSize)
    private val bufR = FloatArray(bufSize)
    private var writeIdx = 0
    private var lpL = 0f
    private var lpR = 0f
    private var curDelayL = 16000f
    private var curDelayR = 11000f

    fun clear() {
        bufL.fill(0f)
        bufR.fill(0f)
        lpL = 0f
        lpR = 0f
    }

    private fun readFrac(buf: FloatArray, delaySamples: Float): Float {
        val d = delaySamples.coerceIn(128f, maxDelay)
        val i0 = d.toInt()
        val frac = d - i0
        val idx = (writeIdx - i0) and mask
        val s0 = buf[idx]
        val s1 = buf[(idx - 1) and mask]
        return s0 + (s1 - s0) * frac
    }

    fun processStereo(
        inL: Float,
        inR: Float,
        bpm: Float,
        feedback: Float,
        tone: Float,
        outPair: FloatArray,
        divMul: Float = 0.75f
    ) {
        val beat = 60f / bpm.coerceIn(60f, 185f)
        val mul = divMul.coerceIn(0.125f, 1.25f)
        val targetL = (beat * mul * sr).coerceIn(256f, maxDelay - 256f)
        // The right delay is two thirds of the left. At 120 bpm with divMul 0.75, the left target
        // is 0.5*0.75*48000 = 18000 samples and the right is about 12006.
        val targetR = (beat * mul * 0.667f * sr).coerceIn(256f, maxDelay - 256f)
        // The delay moves 0.12% of the gap per sample, so tempo changes glide and do not jump.
        curDelayL += (targetL - curDelayL) * 0.0012f
        curDelayR += (targetR - curDelayR) * 0.0012f

        val delL = readFrac(bufL, curDelayL)
        val delR = readFrac(bufR, curDelayR)

        val damp = 0.14f + tone.coerceIn(0f, 1f) * 0.7f
        lpL += (delL - lpL) * damp
        lpR += (delR - lpR) * damp

        // Cross-feedback: each side is fed from the other's filtered tap
        val fb = feedback.coerceIn(0f, 0.72f)
        bufL[writeIdx] = fastTanh(inL + lpR * fb)
        bufR[writeIdx] = fastTanh(inR + lpL * fb)
        writeIdx = (writeIdx + 1) and mask

        outPair[0] = lpL * 0.8f
        outPair[1] = lpR * 0.8f
    }
}
