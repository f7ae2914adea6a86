// Stand-in for the AdCircleProgress view library, which can't be had here: a ring whose finished
// part, drawn in finishedStrokeColor, follows the progress (0 to 100).
package com.app.adprogressbarlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class AdCircleProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var progress = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8 * resources.displayMetrics.density
    }

    // The code sets it both as a property and with setFinishedStrokeColor(Int).
    @set:JvmName("changeFinishedStrokeColor")
    var finishedStrokeColor: Int = Color.BLACK
        set(value) {
            field = value
            invalidate()
        }

    fun setFinishedStrokeColor(color: Int) {
        finishedStrokeColor = color
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = paint.strokeWidth / 2
        paint.color = finishedStrokeColor
        canvas.drawArc(inset, inset, width - inset, height - inset, -90f, 360f * progress / 100, false, paint)
    }
}
