/*
 * Draws a scrolling waveform. Each sample passed to addAmplitude becomes a vertical line centred
 * on the view's middle height, one pixel apart from the left edge. The sample list is created in
 * onSizeChanged, so clear, addAmplitude and onDraw need the view to have been laid out.
 * addAmplitude does not invalidate, so callers must trigger redraws.
 */
package com.quatetia.journal.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.quatetia.journal.R

class VisualizerView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) :
        View(context, attrs) {
        private val linePaint = Paint()
        private var amplitudes: MutableList<Float>? = null
        private var viewHeight = 0
        private var viewWidth = 0
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            viewWidth = w
            viewHeight = h
            // Each resize starts a new empty list sized for one sample per LINE_WIDTH pixels,
            // discarding earlier samples.
            amplitudes = ArrayList(viewWidth / LINE_WIDTH)
        }

        fun clear() {
            amplitudes!!.clear()
        }

        fun addAmplitude(amplitude: Float) {
            amplitudes!!.add(amplitude)
            // With a 300-pixel width, the 300th sample drops the oldest, so at most 299 lines are
            // kept.
            if (amplitudes!!.size * LINE_WIDTH >= viewWidth) {
                amplitudes!!.removeAt(0)
            }
        }

        override fun onDraw(canvas: Canvas) {
            var left = 0f
            val midY = viewHeight / 2
            for (amplitude in amplitudes!!) {
                // An amplitude of 7500 gives 7500 / 75 = 100 pixels: 50 above and 50 below the
                // middle.
                val lineLength = amplitude / LINE_SCALE
                // Advancing before drawing puts the first line at x = 1.
                left += LINE_WIDTH.toFloat()
                canvas.drawLine(
                    left,
                    midY + lineLength / 2,
                    left,
                    midY - lineLength / 2,
                    linePaint
                )
            }
        }

        companion object {
            private const val LINE_WIDTH = 1
            private const val LINE_SCALE = 75
        }

        init {
            linePaint.color = context!!.resources!!.getColor(R.color.wave_color)
            linePaint.strokeWidth = LINE_WIDTH.toFloat()
        }
    }
