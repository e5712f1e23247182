/*
 * Stereo reverb: the input is DC-blocked, summed to mono, diffused by three allpass filters in
 * series, then fed into four cross-coupled delay lines with lowpass damping. processStereo runs
 * once per sample frame and advances the shared write index and the allpass positions. clear()
 * zeroes the buffers and filter states but keeps the indices, smoothed size and LFO phase.
 */
package com.cytevel.pocket.audio

/**
 * Lightweight four-line FDN reverb.
 */
class ChromaVerbLite {
  private val d0 = FloatArray(8192)
  private val d1 = FloatArray(8192)
  private val d2 = FloatArray(8192)
  private val d3 = FloatArray(8192)
  /**
   * Buffer length is 8192, so masking with 8191 wraps any index, negative ones included.
   */
  private val mask = 8191
  private var writeIdx = 0
  private var smSize = 0.72f
  private var modPhase = 0f
  private val ap0 = FloatArray(223)
  private val ap1 = FloatArray(337)
  private val ap2 = FloatArray(499)
  private var ai0 = 0
  private var ai1 = 0
  private var ai2 = 0
  private var lp0 = 0f
  private var lp1 = 0f
  private var lp2 = 0f
  private var lp3 = 0f
  private var hpInL = 0f
  private var hpOutL = 0f
  private var hpInR = 0f
  private var hpOutR = 0f

  fun clear() {
    d0.fill(0f)
    d1.fill(0f)
    d2.fill(0f)
    d3.fill(0f)
    ap0.fill(0f)
    ap1.fill(0f)
    ap2.fill(0f)
    lp0 = 0f
    lp1 = 0f
    lp2 = 0f
    lp3 = 0f
    hpInL = 0f
    hpOutL = 0f
    hpInR = 0f
    hpOutR = 0f
  }

  private fun readFrac(buf: FloatArray, delay: Float): Float {
    // Linear interpolation between writeIdx-i and the older slot writeIdx-i-1; a delay of 100.25
    // blends 25% of the way toward the older sample.
    val d = delay.coerceIn(64f, 8050f)
    val i = d.toInt()
    val frac = d - i
    val r0 = (writeIdx - i) and mask
    val r1 = (r0 - 1) and mask
    return buf[r0] + (buf[r1] - buf[r0]) * frac
  }

  fun processStereo(inL: Float, inR: Float, size: Float, damping: Float, outPair: FloatArray) {
    // Size moves 0.2% of the remaining gap per frame, so a sudden size change glides instead of
    // jumping the tap positions.
    smSize += (size.coerceIn(0f, 1f) - smSize) * 0.002f
    val depth = 0.42f + 0.56f * smSize
    val gain = 0.5f + 0.34f * smSize
    // Damping 0 gives a coefficient of 0.84 (bright); damping 1 gives 0.22 (dark).
    val dampG = 0.22f + 0.62f * (1f - damping.coerceIn(0f, 1f))
    // Single slow LFO modulates all four delay taps
    modPhase += 0.00018f
    if (modPhase > TWO_PI) modPhase -= TWO_PI
    val m0 = fastSinPhase(modPhase) * 3.2f
    val mHalf = m0 * 0.5f

    val hp = 0.984f
    val dryL = inL - hpInL + hpOutL * hp
    hpInL = inL
    hpOutL = dryL
    val dryR = inR - hpInR + hpOutR * hp
    hpInR = inR
    hpOutR = dryR
    val dry = (dryL + dryR) * 0.5f

    val a0 = -0.62f * dry + ap0[ai0]
    ap0[ai0] = dry + a0 * 0.62f
    ai0++
    if (ai0 >= ap0.size) ai0 = 0
    val a1 = -0.62f * a0 + ap1[ai1]
    ap1[ai1] = a0 + a1 * 0.62f
    ai1++
    if (ai1 >= ap1.size) ai1 = 0
    val a2 = -0.62f * a1 + ap2[ai2]
    ap2[ai2] = a1 + a2 * 0.62f
    ai2++
    if (ai2 >= ap2.size) ai2 = 0

    // At the default smSize of 0.72, depth is 0.8232, which places the taps near 1985, 2736, 3656
    // and 4659 samples before the LFO offset.
    val t0 = readFrac(d0, 2411f * depth + m0)
    val t1 = readFrac(d1, 3323f * depth - m0)
    val t2 = readFrac(d2, 4441f * depth + mHalf)
    val t3 = readFrac(d3, 5659f * depth - mHalf)

    lp0 += dampG * (t0 - lp0)
    lp1 += dampG * (t1 - lp1)
    lp2 += dampG * (t2 - lp2)
    lp3 += dampG * (t3 - lp3)

    val side = (dryL - dryR) * 0.25f
    val stIn = 0.16f
    // The taps are recombined with a four-way sign pattern scaled by 0.5*gain, where gain rises
    // from 0.5 to 0.84 as size grows.
    val b0 = 0.42f * a2 + side + (lp0 + lp1 + lp2 + lp3) * 0.5f * gain
    val b1 = 0.42f * a2 - side + (lp0 - lp1 + lp2 - lp3) * 0.5f * gain
    val b2 = 0.36f * a2 + stIn * dryL + (lp0 + lp1 - lp2 - lp3) * 0.5f * gain
    val b3 = 0.36f * a2 + stIn * dryR + (lp0 - lp1 - lp2 + lp3) * 0.5f * gain

    d0[writeIdx] = fastTanh(b0)
    d1[writeIdx] = fastTanh(b1)
    d2[writeIdx] = fastTanh(b2)
    d3[writeIdx] = fastTanh(b3)
    writeIdx = (writeIdx + 1) and mask

    outPair[0] = (t0 + t2) * 0.85f
    outPair[1] = (t1 + t3) * 0.85f
  }
}
