/*
 * Draws a progress ring that fills clockwise from 12 o'clock, with progress from 0 to 100.
 * setProgress animates it and reset drops it to 0. Both cancel the running animator first, so only
 * one animation ever writes progress.
 */
package com.app.core.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.app.cabivpn.R

/**
 * Shows the connection progress as an arc, from 0 to 100 %.
 */
class PercentageView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // 8 dp in pixels, e.g. 24 px at density 3.
        strokeWidth = 8 * resources.displayMetrics.density
        color = ContextCompat.getColor(context, R.color.colorAccent)
    }
    private val oval = RectF()
    private var animator: ValueAnimator? = null

    /** The progress drawn now, in percent. */
    var progress = 0f
        private set

    fun reset() {
        animator?.cancel()
        progress = 0f
        invalidate()
    }

    /**
     * Animates from the current progress to the given one, clamped to 0..100, over the duration.
     */
    fun setProgress(progress: Int, durationMillis: Long) {
        animator?.cancel()
        // Starts from the value drawn now, so an interrupted animation carries on without a jump;
        // 150 is clamped to 100 and -5 to 0.
        animator = ValueAnimator.ofFloat(this.progress, progress.coerceIn(0, 100).toFloat()).apply {
            duration = durationMillis
            addUpdateListener {
                this@PercentageView.progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Inset by half the stroke so the stroke stays inside the view; the sweep is progress
        // times 3.6 degrees, e.g. 50 gives 180.
        val inset = paint.strokeWidth / 2
        oval.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(oval, -90f, progress * 3.6f, false, paint)
    }
}
