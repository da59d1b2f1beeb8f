/*
 * Provides a touch drawing surface for pen, marker, brush, eraser, line, rectangle and ellipse
 * strokes, and renders them into an offscreen bitmap. Each gesture is kept twice. It goes into
 * paths as a ready Path with its paint settings, for redrawing. It also goes into pathsTmp as raw
 * coordinates with a tool type, which callers read through pathsList and can hand back through
 * setPathList. On each frame, onDraw repaints the bitmap from scratch and copies it to the screen:
 * it either rebuilds Paths from loaded coordinates once or replays paths. Undo and redo move
 * entries between both lists and their redo stacks in step, and saveImage writes the current
 * bitmap to a JPEG file.
 */
package com.quatetia.journal.utils.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DrawView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Offscreen bitmap and the canvas that draws into it; both are lateinit, so onDraw needs
     * initialise or onSizeChanged to have run first.
     */
    private lateinit var mBitmap: Bitmap
    private lateinit var mCanvas: Canvas
    /**
     * Path of the gesture in progress, replaced on each touch down. The same object sits in the
     * PathHolderMain added to paths, so the lineTo calls in touchMove appear on the next redraw.
     */
    private lateinit var mPath: Path
    private val mBitmapPaint = Paint(Paint.DITHER_FLAG)
    private var mHeight = 0
    private var mWidth = 0
    /**
     * Render list replayed by onDraw; it gains an entry on each touch down and on each history
     * entry converted in onDraw.
     */
    private var paths = ArrayList<PathHolderMain>()
    /**
     * Redo stack for paths, filled by undo and drained by redo together with pathsTmpUndo.
     */
    private val pathsUndo = ArrayList<PathHolderMain>()
    private var pathHolderMain: PathHolderMain? = null
    private var currentDrawer: Int = PEN

    // brush variables
    private var currentColor = Color.BLUE
    private var currentFillColor: Int? = null
    private var strokeWidth: Float = STROKE_PEN
    private var startX = 0f
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f
    private var mPaint: Paint = Paint()
    private var isDown = false
    /**
     * Coordinates of the current gesture. On touch up they are handed to the stored PathHolder and
     * then replaced rather than cleared, so the stored entry keeps its own points.
     */
    private var xList: MutableList<Float> = ArrayList()
    private var yList: MutableList<Float> = ArrayList()
    /**
     * Coordinate records of finished gestures, with pathsTmpUndo as their redo stack; this is the
     * list exposed by pathsList.
     */
    private val pathsTmp = ArrayList<PathHolder>()
    private val pathsTmpUndo = ArrayList<PathHolder>()
    /**
     * Entries from setPathList waiting for onDraw to turn them into Paths; cleared after that
     * single pass.
     */
    private var historyPaths = ArrayList<PathHolder>()
    /**
     * Holds the user's chosen color while the eraser paints with the background color; setDrawType
     * puts it back on the next tool change.
     */
    private var tmpColor: Int? = null
    private var drawHistoryPaths = false
    private var defaultBgColor = Color.WHITE

    init {
        mPaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            color = currentColor
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            xfermode = null
            alpha = 0xff
        }
        isFocusable = true
        isFocusableInTouchMode = true
    }

    companion object {
        const val MARKER = 1
        const val PEN = 2
        const val LINE = 3
        const val RECTANGLE = 4
        const val ELLIPSE = 5
        const val ERASER = 6
        const val BRUSH = 7

        private const val STROKE_MARKER = 17f
        private const val STROKE_PEN = 5f
        private const val STROKE_BRUSH = 30f
        private const val STROKE_SHAPE = 10f
        private const val STROKE_ERASER = 50f
    }

    /**
     * Sizes the offscreen bitmap to the full display; a later onSizeChanged replaces it with one
     * matching the view.
     */
    fun initialise(displayMetrics: DisplayMetrics) {
        mHeight = displayMetrics.heightPixels
        mWidth = displayMetrics.widthPixels
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888)
        mCanvas = Canvas(mBitmap)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Content of the old bitmap is dropped, which is harmless because onDraw repaints
        // everything from paths on every frame.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        mCanvas = Canvas(mBitmap)
    }

    override fun onDraw(canvas: Canvas) {
        // Wiping to the background first means the bitmap shows exactly what the lists hold, so
        // undone entries vanish.
        mCanvas.drawColor(defaultBgColor)
        if (drawHistoryPaths) {
            for (holder in historyPaths) {
                val path = Path()
                val paint = Paint()
                val color = holder.color
                val fillColor = holder.fillColor
                val strokeWidth = holder.strokeWidth
                val xList = holder.xList!!
                val yList = holder.yList!!
                // Freehand types need at least one point, while LINE, RECTANGLE and ELLIPSE read
                // indexes 0 and 1. touchUp supplies these as the start point plus the final end
                // point.
                when (holder.pathType) {
                    MARKER, PEN, ERASER, BRUSH -> {
                        path.reset()
                        path.moveTo(xList[0], yList[0])
                        for (i in 1 until xList.size) {
                            path.lineTo(xList[i], yList[i])
                        }
                    }

                    LINE -> {
                        path.reset()
                        path.moveTo(xList[0], yList[0])
                        path.lineTo(xList[1], yList[1])
                    }

                    RECTANGLE -> {
                        path.reset()
                        // Min and max order the corners, so a drag from (110,70) back to (10,20)
                        // still gives the rectangle (10,20)-(110,70).
                        val x1 = Math.min(xList[0], xList[1])
                        val x2 = Math.max(xList[0], xList[1])
                        val y1 = Math.min(yList[0], yList[1])
                        val y2 = Math.max(yList[0], yList[1])
                        path.addRect(x1, y1, x2, y2, Path.Direction.CCW)
                    }

                    ELLIPSE -> {
                        path.reset()
                        val oval = RectF(xList[0], yList[0], xList[1], yList[1])
                        path.addOval(oval, Path.Direction.CCW)
                    }
                }
                // The fill is drawn before the outline so the stroke stays visible on top, and
                // only shape types are filled here.
                if (fillColor != null) {
                    when (holder.pathType) {
                        ELLIPSE, RECTANGLE -> {
                            paint.style = Paint.Style.FILL
                            paint.color = fillColor
                            mCanvas.drawPath(path, paint)
                        }
                    }
                }
                paint.color = color
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = strokeWidth
                mCanvas.drawPath(path, paint)
                paths.add(PathHolderMain(color, fillColor, strokeWidth, path))
            }
            pathsTmp.addAll(historyPaths)
            // Clearing the flag and the queue limits the rebuild to one frame; later frames take
            // the else branch and replay paths.
            drawHistoryPaths = false
            historyPaths.clear()
        } else {
            // The shared mPaint keeps the antialiasing and round joins and caps from init; only
            // style, color and width change per entry.
            for (main in paths) {
                if (main.fillColor != null) {
                    mPaint.style = Paint.Style.FILL
                    mPaint.color = main.fillColor
                    mCanvas.drawPath(main.path, mPaint)
                }
                mPaint.style = Paint.Style.STROKE
                mPaint.color = main.color
                mPaint.strokeWidth = main.strokeWidth
                mPaint.maskFilter = null
                mCanvas.drawPath(main.path, mPaint)
            }
        }
        canvas.drawBitmap(mBitmap, 0f, 0f, mBitmapPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> touchStart(event)
            MotionEvent.ACTION_MOVE -> touchMove(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchUp()
        }
        invalidate()
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true
    }

    private fun touchStart(event: MotionEvent) {
        startX = event.x
        startY = event.y
        // A tap that never moves ends where it starts, not at the last gesture's end point.
        endX = startX
        endY = startY
        xList.add(startX)
        yList.add(startY)
        mPath = Path()
        // getFillColor passes the fill only to RECTANGLE and ELLIPSE, so freehand strokes and
        // lines are never filled on screen.
        pathHolderMain = PathHolderMain(currentColor, getFillColor(currentDrawer), strokeWidth, mPath)
        paths.add(pathHolderMain!!)
        mPath.moveTo(startX, startY)
        isDown = true
    }

    private fun touchMove(event: MotionEvent) {
        endX = event.x
        endY = event.y
        when (currentDrawer) {
            // Freehand tools extend the path and record every sample point.
            MARKER, PEN, BRUSH -> {
                mPath.lineTo(endX, endY)
                xList.add(endX)
                yList.add(endY)
            }

            ERASER -> {
                mPath.lineTo(endX, endY)
                xList.add(endX)
                yList.add(endY)
            }

            // Shape tools rebuild the path from the fixed start to the current finger position on
            // every move, and intermediate points are not recorded.
            LINE -> {
                mPath.reset()
                mPath.moveTo(startX, startY)
                mPath.lineTo(endX, endY)
            }

            RECTANGLE -> {
                mPath.reset()
                val x = Math.min(startX, endX)
                val x2 = Math.max(startX, endX)
                val y = Math.min(startY, endY)
                val y2 = Math.max(startY, endY)
                mPath.addRect(x, y, x2, y2, Path.Direction.CCW)
            }

            ELLIPSE -> {
                mPath.reset()
                val oval = RectF(startX, startY, endX, endY)
                mPath.addOval(oval, Path.Direction.CCW)
            }
        }
    }

    private fun touchUp() {
        if (isDown) {
            // every type except pen and marker also stores the last end point
            if (currentDrawer != PEN && currentDrawer != MARKER) {
                // A rectangle dragged from (10,20) to (110,70) ends up with xList [10,110] and
                // yList [20,70]. Brush and eraser repeat their last move point here.
                xList.add(endX)
                yList.add(endY)
            }
            pathsTmp.add(
                PathHolder(
                    color = currentColor,
                    fillColor = currentFillColor,
                    strokeWidth = strokeWidth,
                    xList = xList as ArrayList<Float>?,
                    yList = yList as ArrayList<Float>?,
                    pathType = currentDrawer
                )
            )
            // The isDown guard makes a second up or cancel without a new down add nothing.
            isDown = false
            startX = 0f
            startY = 0f
            xList = ArrayList()
            yList = ArrayList()
        }
    }

    /**
     * Empties the render lists, the coordinate lists and both redo stacks; the view is not
     * invalidated here, so the screen changes on the next redraw.
     */
    fun clear() {
        paths.clear()
        pathsUndo.clear()
        pathsTmp.clear()
        pathsTmpUndo.clear()
    }

    /**
     * paths gains an entry on touch down and pathsTmp gains one on touch up or cancel. Undo and redo pop
     * from both together, so they rely on the two lists growing one-to-one.
     */
    fun undo() {
        if (paths.size > 0) {
            pathsUndo.add(paths.removeAt(paths.size - 1))
            pathsTmpUndo.add(pathsTmp.removeAt(pathsTmp.size - 1))
            invalidate()
        } else {
            Toast.makeText(context, "Nothing to undo", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Mirrors undo, restoring the most recently undone entry to both lists.
     */
    fun redo() {
        if (pathsUndo.size > 0) {
            paths.add(pathsUndo.removeAt(pathsUndo.size - 1))
            pathsTmp.add(pathsTmpUndo.removeAt(pathsTmpUndo.size - 1))
            invalidate()
        } else {
            Toast.makeText(context, "Nothing to redo", Toast.LENGTH_LONG).show()
        }
    }

    fun setStrokeWidth(width: Float) {
        strokeWidth = width
    }

    fun setColor(color: Int) {
        // While the eraser is active the new color is parked in tmpColor and the eraser keeps
        // painting with the background color.
        var mColor = color
        if (currentDrawer == ERASER) {
            tmpColor = mColor
            mColor = DEFAULT_BG_COLOR
        }
        currentColor = mColor
    }

    fun setDrawType(drawType: Int) {
        // Restores a color parked by the eraser before switching, so leaving the eraser brings
        // back the earlier color.
        if (tmpColor != null) {
            currentColor = tmpColor!!
            tmpColor = null
        }
        currentDrawer = drawType
        when (drawType) {
            MARKER -> {
                strokeWidth = STROKE_MARKER
                currentFillColor = null
            }

            PEN -> {
                strokeWidth = STROKE_PEN
                currentFillColor = null
            }

            BRUSH -> {
                strokeWidth = STROKE_BRUSH
                currentFillColor = null
            }

            LINE -> {
                strokeWidth = STROKE_SHAPE
                currentFillColor = null
            }

            // Rectangles and ellipses keep any fill color already set; the other tools except the
            // eraser drop it.
            RECTANGLE, ELLIPSE -> strokeWidth = STROKE_SHAPE
            ERASER -> {
                // Erasing paints strokes in the background color over existing drawing rather than
                // removing them.
                tmpColor = currentColor
                currentColor = DEFAULT_BG_COLOR
                strokeWidth = STROKE_ERASER
            }
        }
    }

    fun setFillColor(color: Int) {
        currentFillColor = color
    }

    fun disableFillColor() {
        currentFillColor = null
    }

    /**
     * Rendering of the loaded entries is deferred to the next onDraw; the entries are copied into
     * this view's own queue.
     */
    fun setPathList(historyPaths: ArrayList<PathHolder>) {
        drawHistoryPaths = true
        paths.clear()
        pathsUndo.clear()
        this.historyPaths.addAll(historyPaths)
        invalidate()
    }

    val pathsList: ArrayList<PathHolder>
        get() = pathsTmp

    fun clearHistoryPaths() {
        // Only the coordinate list is emptied; the rendered paths stay on screen.
        pathsTmp.clear()
    }

    private fun getFillColor(currentDrawer: Int): Int? {
        // A fill applies only to RECTANGLE and ELLIPSE; every other tool gets null.
        return if (currentDrawer == RECTANGLE || currentDrawer == ELLIPSE) currentFillColor else null
    }

    fun saveImage(name: String, previousSavedFilePath: String?): Uri {
        if (previousSavedFilePath != null) {
            val previousFile = File(previousSavedFilePath)
            previousFile.delete()
        }
        var imageFile: File
        val rootPath = "${context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}"
        val file = File("$rootPath/saved_media/canvasCovers")
        if (!file.isDirectory) file.mkdirs()
        var timeStamp: String? = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The file name is the given name, a '>' character, a timestamp to the second, and a .jpg
        // extension, so a save in a later second gets a new file.
        timeStamp = "$name>$timeStamp.jpg"
        imageFile = File(file, timeStamp)
        if (imageFile.exists()) {
            imageFile.delete()
        }
        try {
            val fos = FileOutputStream(imageFile)
            // Writes whatever onDraw last painted into the bitmap, background included, as a JPEG
            // at quality 50.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)
            fos.flush()
            fos.close()
        } catch (e: Exception) {
            // Write errors are only printed, and the path URI below is returned whether or not the
            // file was written.
            e.printStackTrace()
        }
        return Uri.parse(imageFile.absolutePath)
    }

    /**
     * This has the same value as defaultBgColor's starting value, so eraser strokes blend into the
     * background that onDraw paints.
     */
    val DEFAULT_BG_COLOR = Color.WHITE
}
