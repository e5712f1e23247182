/*
 * A 4×4 grid of pads: onSizeChanged lays out the rects and gradients, and touch-down on a pad
 * triggers the audio engine and sets that pad's flash to full. onDraw fades each flash a little on
 * every frame and keeps requesting frames while any pad is lit. The engine's active track decides
 * the mode: on a drum track the column picks one of the first four tracks and the row picks a
 * velocity; otherwise the engine maps each pad to a scale note on the active track. The labels in
 * onDraw repeat the mapping used in triggerPad, so the two must change together.
 */
package com.cytevel.pocket.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import com.cytevel.pocket.audio.CHROMA_TRACK_META
import com.cytevel.pocket.audio.CyteVelEngine

class ChromaPadGridView(
    ctx: Context,
    private val engine: CyteVelEngine,
    private val onPadHit: (Int) -> Unit
) : View(ctx) {
    /**
     * Indexed by pad number 0..15.
     */
    private val padRects   = Array(16) { RectF() }
    private val padShaders = arrayOfNulls<Shader>(16)
    /**
     * Flash brightness from 0 to 1 per pad.
     */
    private val padFlash   = FloatArray(16)
    // Pointer id -> pad index for each finger that landed on a pad.
    private val pointerPadMap = HashMap<Int, Int>()
    
    private val fillPaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val flashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint   = Paint(Paint.ANTI_ALIAS_FLAG).also { it.style = Paint.Style.STROKE }
    private val facetPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.STROKE; it.color = 0x26FFFFFF.toInt()
    }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.typeface = ChromaTheme.MONO; it.textAlign = Paint.Align.CENTER
    }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.typeface = ChromaTheme.MONO; it.textAlign = Paint.Align.CENTER; it.color = 0xFF8993A4.toInt()
    }
    
    /**
     * Indexed by pitch class (note % 12).
     */
    private val noteNames = arrayOf("C","C#","D","Eb","E","F","F#","G","Ab","A","Bb","B")

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w,h,oldw,oldh)
        val d = resources.displayMetrics.density
        val gap = 6f*d
        // Example: w=400, d=2 gives gap=12 and cellW=(400-60)/4=85.
        val cellW = (w - gap*5)/4f
        val cellH = (h - gap*5)/4f
        for (row in 0 until 4) {
            for (col in 0 until 4) {
                // Rows are flipped so pad 0 is bottom-left: row 3, col 0 gives 0, and row 0, col 0
                // gives 12.
                val idx = (3 - row)*4 + col
                val l = gap + col*(cellW+gap); val t = gap + row*(cellH+gap)
                padRects[idx].set(l, t, l+cellW, t+cellH)
                padShaders[idx] = LinearGradient(l, t, l, t+cellH, 0xFF181D26.toInt(), 0xFF0A0C11.toInt(), Shader.TileMode.CLAMP)
            }
        }
        rimPaint.strokeWidth = d*1.15f
        facetPaint.strokeWidth = d*0.90f
        // Text scales with density, clamped to a fixed pixel range
        titlePaint.textSize = (d*12f).coerceIn(20f, 38f)
        subPaint.textSize   = (d*8.5f).coerceIn(14f, 24f)
    }

    override fun onDraw(canvas: Canvas) {
        val d = resources.displayMetrics.density
        val rad = 7f*d
        var anyFlash = false
        val activeIdx = engine.activeTrackIdx
        val meta = CHROMA_TRACK_META[activeIdx]
        
        for (idx in 0 until 16) {
            val r = padRects[idx]
            val fl = padFlash[idx]
            // A hit sets 1 and each draw removes 0.08; after 12 draws the flash is 0.04, and the
            // 13th clamps it to 0.
            if (fl > 0.01f) { padFlash[idx] = (fl - 0.08f).coerceAtLeast(0f); anyFlash = true }

            fillPaint.shader = padShaders[idx]
            canvas.drawRoundRect(r, rad, rad, fillPaint)
            // Overlay alpha scales with the flash, from 0xD7 down.
            if (fl > 0.05f) { flashPaint.color = ChromaTheme.withAlpha(0xFFEDF2F8.toInt(), (0xD7*fl).toInt())
                              canvas.drawRoundRect(r, rad, rad, flashPaint) }
            rimPaint.color = if (fl > 0.05f) 0xFFFFFFFF.toInt() else 0xFF282E3A.toInt()
            canvas.drawRoundRect(r, rad, rad, rimPaint)
            canvas.drawLine(r.left+rad, r.top+1f*d, r.right-rad, r.top+1f*d, facetPaint)
            canvas.drawLine(r.left+5f*d, r.top+14f*d, r.left+14f*d, r.top+5f*d, facetPaint)

            val line1: String; val line2: String
            if (meta.isDrum) {
                // Example: pad 6 gives track 2 in velocity row 1, labelled 80%.
                val trackIdx = idx % 4
                val velIdx = idx / 4
                line1 = CHROMA_TRACK_META[trackIdx].name
                line2 = when (velIdx) { 0->"100%"; 1->"80%"; 2->"55%"; else->"35%" }
            } else {
                val note = engine.scaleNoteForPad(idx)
                // Example: note 60 gives "C" + (5-1), which reads C4.
                line1 = noteNames[note % 12] + (note / 12 - 1)
                line2 = meta.name
            }
            // Above 0.35 the text turns dark to stay readable on the bright overlay.
            titlePaint.color = if (fl > 0.35f) 0xFF040507.toInt() else 0xFFEDF2F8.toInt()
            subPaint.color = if (fl > 0.35f) 0xFF1D222B.toInt() else 0xFF8993A4.toInt()
            canvas.drawText(line1, r.centerX(), r.centerY() + 2f*d, titlePaint)
            canvas.drawText(line2, r.centerX(), r.bottom - 7f*d, subPaint)
        }
        if (anyFlash) postInvalidateOnAnimation()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val action = e.actionMasked
        val pointerIndex = e.actionIndex
        val pointerId = e.getPointerId(pointerIndex)
        when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = findPad(e.getX(pointerIndex), e.getY(pointerIndex))
                // A touch in a gap finds -1 and triggers nothing, but true is still returned so
                // later pointers are delivered.
                if (idx >= 0) { pointerPadMap[pointerId] = idx; triggerPad(idx) }
                return true
            }
            // Only the map entry is dropped; nothing is sent to the engine on release.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pointerPadMap.remove(pointerId); return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                pointerPadMap.remove(pointerId); return true
            }
        }
        return super.onTouchEvent(e)
    }
    private fun findPad(x: Float, y: Float): Int {
        // Returns the first rect that contains the point, or -1 for the gaps.
        for (i in 0 until 16) if (padRects[i].contains(x, y)) return i; return -1
    }
    private fun triggerPad(padIdx: Int) {
        padFlash[padIdx] = 1f
        val activeIdx = engine.activeTrackIdx
        val meta = CHROMA_TRACK_META[activeIdx]
        if (meta.isDrum) {
            val trackIdx = padIdx % 4
            val velIdx = padIdx / 4
            // These velocities match the row labels drawn in onDraw.
            val vel = when (velIdx) { 0->1f; 1->0.8f; 2->0.55f; else->0.35f }
            engine.triggerLivePad(trackIdx, 0, vel)
        } else {
            // The pad index goes to the engine unchanged at a fixed velocity of 0.94, and the
            // engine picks the note, just as scaleNoteForPad does for the label.
            engine.triggerLivePad(activeIdx, padIdx, 0.94f)
        }
        onPadHit(padIdx)
        invalidate()
    }
}
