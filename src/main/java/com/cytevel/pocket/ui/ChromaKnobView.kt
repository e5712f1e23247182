/*
 * A rotary control that holds a value from 0 to 1 and draws it as a 270° arc that starts at 135°,
 * with a needle and a pip at the same angle. onSizeChanged computes the centre, radius, arc
 * bounds, stroke widths and text sizes that onDraw reads, so nothing draws correctly before the
 * first layout. A drag measures screen distance from the press point, maps it onto the value,
 * fires onChange and gives a haptic tick at each 5% step. A press that never moves counts as a
 * tap, and two taps within 280 ms restore the default value.
 */
package com.cytevel.pocket.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class ChromaKnobView(
    ctx: Context,
    labelInit: String,
    private val defaultVal: Float = 0.5f,
    private val accentColor: Int = 0xFFEDF2F8.toInt(),
    private val formatter: (Float) -> String = { "${(it*100).toInt()}%" },
    private val onChange: (Float) -> Unit
) : View(ctx) {

    // The value is clamped to 0..1 and the view redraws only on a real change; setting it from
    // code never calls onChange, because only the touch handler does.
    var value = defaultVal
        set(v) { val c = v.coerceIn(0f,1f); if (field != c) { field = c; invalidate() } }

    // The setter does not run for the initial value, which is why arcPaint and pipHaloPaint are
    // built from accentColor directly.
    var accent: Int = accentColor
        set(v) { field = v
            arcPaint.color = ChromaTheme.withAlpha(v, 225)
            pipHaloPaint.color = ChromaTheme.withAlpha(v, 75)
            invalidate()
        }
    var label: String = labelInit
        set(v) { if (field != v) { field = v; invalidate() } }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { p ->
        p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND; p.color = 0xFF1F242E.toInt()
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { p ->
        p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND; p.color = ChromaTheme.withAlpha(accentColor, 225)
    }
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { p ->
        p.style = Paint.Style.STROKE; p.color = 0xFF566073.toInt()
    }
    private val capPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).also { p ->
        p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND; p.color = 0xFFEDF2F8.toInt()
    }
    private val pipHaloPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = ChromaTheme.withAlpha(accentColor, 75) }
    private val pipCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = 0xFFFFFFFF.toInt() }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { p ->
        p.color = 0xFF8993A4.toInt(); p.textAlign = Paint.Align.CENTER
        p.typeface = ChromaTheme.MONO; p.letterSpacing = 0.10f
    }
    private val valPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { p ->
        p.color = 0xFFEDF2F8.toInt(); p.textAlign = Paint.Align.CENTER; p.typeface = ChromaTheme.MONO
    }

    // These are zero until onSizeChanged runs.
    private var cx=0f; private var cy=0f; private var radius=0f; private var arcR=0f
    private val arcRect = RectF()
    private var isDragging=false
    // Raw screen coordinates are used, so the drag offset is measured from the press point in
    // screen space.
    private var dragStartRawX=0f; private var dragStartRawY=0f; private var dragStartVal=0f
    private var movedDuringTouch = false
    // Zero means no tap is waiting to be paired.
    private var lastTapMs = 0L
    // This keeps the last 5% step across gestures; the start value of -1 makes the first move
    // always tick.
    private var lastHapticStep = -1

    init { isClickable = true; isFocusable = true }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w,h,oldw,oldh)
        val d = resources.displayMetrics.density
        val top = 5f * d
        val bottomPad = 24f * d
        // Available height has a floor of 22 dp, so a very short view still gets a positive
        // radius.
        val avail = (h - top - bottomPad).coerceAtLeast(22f * d)
        // Example: w=100, h=200, d=2 gives avail=200-10-48=142 and radius=min(34, 59.64)=34.
        radius = minOf(w*0.34f, avail*0.42f)
        cx = w*0.5f; cy = top + avail*0.5f
        val stroke = (d*2f).coerceAtLeast(1.8f)
        trackPaint.strokeWidth = stroke; arcPaint.strokeWidth = stroke
        rimPaint.strokeWidth = d*1.05f
        needlePaint.strokeWidth = d*1.70f
        val labelPx = (w*0.16f).coerceAtLeast(10f)
        // Text size is the smaller of 8 dp and 16% of the width, held between 10 and 22 px.
        labelPaint.textSize = minOf(8f*d, labelPx).coerceIn(10f, 22f)
        valPaint.textSize = minOf(8.2f*d, labelPx).coerceIn(10f, 22f)
        arcR = radius + d*4f
        arcRect.set(cx-arcR, cy-arcR, cx+arcR, cy+arcR)
        // Bevel shader: top-lit cap so the knob reads dimensional
        capPaint.shader = RadialGradient(
            cx - radius*0.25f, cy - radius*0.25f, radius*1.35f,
            intArrayOf(0xFF232833.toInt(), 0xFF12151C.toInt(), 0xFF07090D.toInt()),
            floatArrayOf(0f, .55f, 1f), Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        val d = resources.displayMetrics.density
        // Canvas angles start at 3 o'clock and run clockwise, so 135° is lower-left and a 270°
        // sweep ends at lower-right, leaving the gap at the bottom.
        canvas.drawArc(arcRect, 135f, 270f, false, trackPaint)
        // Near-zero sweeps are skipped.
        if (value > 0.002f) canvas.drawArc(arcRect, 135f, value*270f, false, arcPaint)

        rimPaint.color = if (isDragging) 0xFFFFFFFF.toInt() else 0xFF566073.toInt()
        canvas.drawCircle(cx, cy, radius, capPaint)
        canvas.drawCircle(cx, cy, radius, rimPaint)

        // Example: value 0.5 gives 135+135=270°, which points the needle straight up.
        val ang = ((135.0 + value*270.0) * PI / 180.0).toFloat()
        val r1 = radius*0.28f; val r2 = radius*0.85f
        canvas.drawLine(cx+cos(ang)*r1, cy+sin(ang)*r1,
                        cx+cos(ang)*r2, cy+sin(ang)*r2, needlePaint)

        val pipX = cx + cos(ang)*arcR; val pipY = cy + sin(ang)*arcR
        canvas.drawCircle(pipX, pipY, if (isDragging) d*7.0f else d*4.4f, pipHaloPaint)
        canvas.drawCircle(pipX, pipY, if (isDragging) d*2.8f else d*2.0f, pipCorePaint)

        // Both text lines sit in the 24 dp bottom padding reserved in onSizeChanged.
        canvas.drawText(label, cx, height - 12f*d, labelPaint)
        canvas.drawText(formatter(value), cx, height - 2f*d, valPaint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val d = resources.displayMetrics.density
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
                isDragging = true; movedDuringTouch = false
                dragStartRawX = e.rawX; dragStartRawY = e.rawY; dragStartVal = value
                invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                val dx = e.rawX - dragStartRawX
                // Inverted so that moving up gives a positive delta.
                val dy = dragStartRawY - e.rawY
                // The 6 dp threshold only decides whether ACTION_UP counts as a tap; smaller moves
                // still change the value.
                if (abs(dy) > d*6f || abs(dx) > d*6f) movedDuringTouch = true
                // Follow whichever axis moved further (up and right increase).
                val delta = if (abs(dy) >= abs(dx)) dy else dx
                // 90 dp of travel covers the full range; with d=2 and a start of 0.5, dragging up
                // 90 px gives 0.5+90/180=1.0.
                val nv = (dragStartVal + delta/(d*90f)).coerceIn(0f,1f)
                // Detent haptic at every 5% step
                val step = (nv * 20f).toInt()
                if (step != lastHapticStep) { lastHapticStep = step
                    performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK) }
                // onChange fires on every move, even when clamping leaves the value unchanged.
                value = nv; onChange(value); invalidate(); return true
            }
            MotionEvent.ACTION_UP -> {
                isDragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                val now = System.currentTimeMillis()
                if (!movedDuringTouch) {
                    // double-tap within 280ms resets
                    if (now - lastTapMs < 280L) { value = defaultVal; onChange(value); lastTapMs = 0L }
                    else lastTapMs = now
                }
                invalidate(); return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancel clears the drag state without recording a tap.
                isDragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate(); return true
            }
        }
        return super.onTouchEvent(e)
    }
}
