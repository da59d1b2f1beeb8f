// Stand-in for MPAndroidChart's LineChart and BarChart views (com.github.mikephil.charting.charts),
// which no registry serves. Written from this app's calls: each view keeps the data it is given and
// draws it plainly on its Canvas (points joined by a line with an optional fill, or one bar per
// entry), with the x axis labels underneath. No touch gestures are handled.
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import kotlin.math.ceil

/**
 * Draws line and bar charts on a plain Canvas: onDraw sets the content rectangle, takes the x and
 * y ranges from the entries unless an axis bound is set, draws the axis lines, zero line, grid and
 * x labels, then calls drawData, where each subclass plots its sets through px and py.
 */
abstract class Chart<D>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    /**
     * The right axis, the description and the legend are kept but never drawn, unlike
     * MPAndroidChart, which draws them when they are enabled.
     */
    val axisRight = YAxis()
    val description = Description()
    val legend = Legend()
    /**
     * Setting data redraws the view here, while MPAndroidChart's setData leaves the redraw to a
     * call to invalidate().
     */
    var data: D? = null
        set(value) { field = value; invalidate() }

    protected val density = resources.displayMetrics.density
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val content = RectF()

    /**
     * Both calls are ignored and the view handles no touch, unlike MPAndroidChart, where they
     * switch touch handling and pinch zoom.
     */
    fun setTouchEnabled(enabled: Boolean) {}
    fun setPinchZoom(enabled: Boolean) {}

    protected abstract fun entries(): List<Entry>
    protected abstract fun drawData(canvas: Canvas)

    /** Room left on each side of the data when the x range follows the data. */
    protected open fun xPad() = 0f

    protected fun xRange(): Pair<Float, Float> {
        val pad = xPad()
        val xs = entries().map { it.x }
        val min = if (xAxis.axisMinimum.isNaN()) (xs.minOrNull() ?: 0f) - pad else xAxis.axisMinimum
        val max = if (xAxis.axisMaximum.isNaN()) (xs.maxOrNull() ?: 1f) + pad else xAxis.axisMaximum
        return min to if (max > min) max else min + 1f
    }

    protected fun yRange(): Pair<Float, Float> {
        val ys = entries().map { it.y }
        val min = if (axisLeft.axisMinimum.isNaN()) minOf(0f, ys.minOrNull() ?: 0f) - axisLeft.spaceMin else axisLeft.axisMinimum
        val max = if (axisLeft.axisMaximum.isNaN()) (ys.maxOrNull() ?: 1f) + axisLeft.spaceMax else axisLeft.axisMaximum
        return min to if (max > min) max else min + 1f
    }

    protected fun px(x: Float, range: Pair<Float, Float>) =
        content.left + (x - range.first) / (range.second - range.first) * content.width()

    protected fun py(y: Float, range: Pair<Float, Float>) =
        content.bottom - (y - range.first) / (range.second - range.first) * content.height()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val labelSpace = if (xAxis.isEnabled && xAxis.labels) 20 * density else 0f
        val edge = 8 * density
        content.set(edge, edge, width - edge, height - edge - labelSpace)
        if (data == null || content.width() <= 0 || content.height() <= 0) return
        val xr = xRange()
        val yr = yRange()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        paint.color = Color.LTGRAY
        if (xAxis.isEnabled && xAxis.axisLine) canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint)
        if (axisLeft.isEnabled && axisLeft.axisLine) canvas.drawLine(content.left, content.top, content.left, content.bottom, paint)
        if (axisLeft.isEnabled && axisLeft.zeroLine && yr.first <= 0f && yr.second >= 0f)
            canvas.drawLine(content.left, py(0f, yr), content.right, py(0f, yr), paint)
        if (xAxis.isEnabled && (xAxis.labels || xAxis.gridLines)) {
            paint.style = Paint.Style.FILL
            paint.textSize = 11 * density
            paint.textAlign = Paint.Align.CENTER
            val step = maxOf(1, ceil((xr.second - xr.first) / 16f).toInt())
            var x = ceil(xr.first).toInt()
            while (x <= xr.second) {
                val label = xAxis.valueFormatter?.getFormattedValue(x.toFloat()) ?: x.toString()
                if (xAxis.gridLines) canvas.drawLine(px(x.toFloat(), xr), content.top, px(x.toFloat(), xr), content.bottom, paint)
                if (xAxis.labels) canvas.drawText(label, px(x.toFloat(), xr), height - edge, paint)
                x += step
            }
        }
        drawData(canvas)
    }
}

class LineChart(context: Context, attrs: AttributeSet?) : Chart<LineData>(context, attrs) {
    private var borders = false

    fun setDrawBorders(enabled: Boolean) { borders = enabled; invalidate() }

    override fun entries() = data?.dataSets.orEmpty().filterIsInstance<LineDataSet>().flatMap { it.entries }

    override fun drawData(canvas: Canvas) {
        val xr = xRange()
        val yr = yRange()
        if (borders) {
            paint.style = Paint.Style.STROKE
            paint.color = Color.GRAY
            canvas.drawRect(content, paint)
        }
        for (set in data?.dataSets.orEmpty().filterIsInstance<LineDataSet>()) {
            val points = set.entries.sortedBy { it.x }
            if (points.isEmpty()) continue
            val line = Path()
            points.forEachIndexed { i, e ->
                if (i == 0) line.moveTo(px(e.x, xr), py(e.y, yr)) else line.lineTo(px(e.x, xr), py(e.y, yr))
            }
            if (set.filled) {
                val area = Path(line)
                area.lineTo(px(points.last().x, xr), content.bottom)
                area.lineTo(px(points.first().x, xr), content.bottom)
                area.close()
                val fill = set.fillDrawable
                if (fill != null) {
                    canvas.save()
                    canvas.clipPath(area)
                    fill.setBounds(content.left.toInt(), content.top.toInt(), content.right.toInt(), content.bottom.toInt())
                    fill.draw(canvas)
                    canvas.restore()
                } else {
                    paint.style = Paint.Style.FILL
                    paint.color = set.fillColor
                    paint.alpha = 85
                    canvas.drawPath(area, paint)
                }
            }
            paint.style = Paint.Style.STROKE
            paint.color = set.color
            paint.strokeWidth = set.lineWidth * density
            canvas.drawPath(line, paint)
            paint.style = Paint.Style.FILL
            for (e in points) {
                paint.color = set.circleFill
                canvas.drawCircle(px(e.x, xr), py(e.y, yr), set.circleRadius * density, paint)
                if (set.circleHole) {
                    paint.color = Color.WHITE
                    canvas.drawCircle(px(e.x, xr), py(e.y, yr), set.circleRadius * density / 2, paint)
                }
            }
        }
    }
}

class BarChart(context: Context, attrs: AttributeSet?) : Chart<BarData>(context, attrs) {
    /** Share of each bar's height drawn so far; animateXY runs it from 0 to 1. */
    private var phase = 1f
    private var fitBars = false

    fun setFitBars(enabled: Boolean) { fitBars = enabled; invalidate() }

    /**
     * One animator over the longer duration only grows the bar heights, while MPAndroidChart
     * animates the x and y phases apart, each with its own duration.
     */
    fun animateXY(durationMillisX: Int, durationMillisY: Int) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = maxOf(durationMillisX, durationMillisY).toLong()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun xPad() = if (fitBars) (data?.barWidth ?: 0f) / 2 else 0f

    override fun entries() = data?.dataSets.orEmpty().filterIsInstance<BarDataSet>().flatMap { it.entries }

    override fun drawData(canvas: Canvas) {
        val half = (data?.barWidth ?: 0f) / 2
        val xr = xRange()
        val yr = yRange()
        paint.style = Paint.Style.FILL
        for (set in data?.dataSets.orEmpty().filterIsInstance<BarDataSet>()) {
            set.entries.forEachIndexed { i, e ->
                paint.color = if (set.colors.isEmpty()) set.color else set.colors[i % set.colors.size]
                val top = py(yr.first + (e.y - yr.first) * phase, yr)
                canvas.drawRect(px(e.x - half, xr), top, px(e.x + half, xr), py(maxOf(yr.first, 0f), yr), paint)
                if (set.valueTextSize > 0f) {
                    paint.textSize = set.valueTextSize * density
                    paint.textAlign = Paint.Align.CENTER
                    canvas.drawText(e.y.toInt().toString(), px(e.x, xr), top - 2 * density, paint)
                }
            }
        }
    }
}
