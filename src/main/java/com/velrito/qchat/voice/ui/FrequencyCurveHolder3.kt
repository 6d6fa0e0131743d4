/*
 * Draws a horizontally scrolling sine wave whose height follows the volume, as a pair of mirrored
 * polylines on a Canvas supplied by a host view. The host calls start() to set the time origin,
 * then onSizeChanged() to build the sample positions, amplitude and baseline; onDraw reads the
 * arrays that call creates, so it must come first. On each frame setVolume() eases the drawn
 * volume toward the requested one and turns elapsed time into a phase. onDraw then samples
 * calcValue at every precomputed position, where a sine is damped by a cached envelope that tapers
 * toward both ends, and strokes each path scaled by its sign in pathFuncs.
 */
package com.velrito.qchat.voice.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.Log
import android.util.SparseArray

import com.velrito.qchat.R

/**
 * paths and pathFuncs are read pairwise by index in onDraw, so pathFuncs needs at least as many
 * entries as paths. The default signs 1 and -1 draw the wave and its mirror about the baseline,
 * and lineAnim indexes paths[0] and paths[1] directly.
 */
class FrequencyCurveHolder3 constructor(context: Context,
                                        lineColor: Int = ContextCompat.getColor(context, R.color.yellow),
                                        private var paths: Array<Path> = arrayOf(Path(), Path()),
                                        private val pathFuncs: Array<Float> = arrayOf(1F, -1F),
                                        centerYRatio: Float = 0.75F,
                                        maxHeightRatio: Float = 0.25F) {

    @Suppress("PrivatePropertyName")
    private val paint: Paint = Paint()
    private val mPath: Path = Path()
    /**
     * Milliseconds of elapsed time per unit of phase. calcValue takes the offset modulo 2, so the
     * wave scrolls through one full period every 500 ms.
     */
    private val DEFAULT_OFFSET_SPEED = 250F
    /*递减率随x改变，取值在(0,1]之间*/
    /*x最好设置为[-2,2]*/
    /*f(x) = 4/(x^4+4)*/
    private val recessionFuncs = SparseArray<Double>()
    private var offsetSpeed = DEFAULT_OFFSET_SPEED
    private var startTime: Long = 0
    private var wight: Float = 0F
    private var sensibility: Int = 1
    private var targetVolume = 50
    /**
     * Eased value that actually scales the wave. onDraw multiplies by volume * 0.01, so 100 gives
     * full amplitude.
     */
    private var volume: Float = 0F
    /**
     * Step size per setVolume call, set in onSizeChanged to 0.35 * sensibility. With sensibility
     * 1, rising from 0 to a target of 50 takes about 143 calls before the value snaps to the
     * target.
     */
    private var perVolume: Float = 0F
    private var offsetX: Float = 0F
    private var samplingSize = 64
    /**
     * samplingX holds pixel offsets inside the wave region, and mapX holds the same positions
     * mapped linearly onto [-2, 2].
     */
    private lateinit var samplingX: FloatArray
    private lateinit var mapX: FloatArray
    private var startSpot: Float = 0F
    private var endSpot: Float = 0F
    private val point1 = PointF()
    private val point2 = PointF()
    private var lineAnimX: Int = 0

    private val point3 = PointF()
    private val point4 = PointF()
    private val point5 = PointF()
    private var waveWidth: Float = 0F
    private var isOpenPrepareAnim: Boolean = false
    private var isPrepareLineAnimEnd: Boolean = false
    private var amplitude: Float = 0F
    private var width: Float = 0F
    private var lengthOffsetX: Float = 0F
    private var centerHeight: Int = 0
    private var maxHeightRatio = 0.25F
    private var start1Spot: Float = 0F
    private var end1Spot: Float = 0F
    private var cY: Float = 0F
    private var distance: Float = 0F
    private var centerYRatio = 0.75F

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 6F
        paint.color = lineColor

        this.maxHeightRatio = maxHeightRatio
        this.centerYRatio = centerYRatio
    }

    fun start() {
        startTime = System.currentTimeMillis()
    }

    fun onSizeChanged(rect: Rect) {
        val measuredWidth = rect.right - rect.left
        val measuredHeigh = rect.bottom - rect.top
        // With the default ratio of 0.25, a view 200 px tall gets 50 px peaks at full volume.
        amplitude = measuredHeigh * maxHeightRatio
        perVolume = 0.35F * sensibility

        samplingX = FloatArray(samplingSize + 1)
        mapX = FloatArray(samplingSize + 1)

        // Example for a width of 1000: startSpot is 100, waveWidth is 600 and perWidth is 9.375.
        // Sample 32 then has samplingX 300 and mapX 0, the centre of the wave where the envelope
        // peaks.
        startSpot = measuredWidth / 10F
        endSpot = measuredWidth * 9 / 10F
        width = measuredWidth.toFloat()
        waveWidth = measuredWidth - startSpot * 4
        val perWidth = waveWidth / samplingSize
        for (i in 0..samplingSize) {
            samplingX[i] = perWidth * i
            mapX[i] = samplingX[i] / waveWidth * 4 - 2
        }

        centerHeight = (rect.height() * centerYRatio).toInt()
        paint.strokeWidth = wight / 60
    }

    fun setVolume(volume: Float) {
        targetVolume = Math.round(volume)
        softerChangeVolume()
        // Phase grows by 1 every offsetSpeed ms measured from start().
        offsetX = (System.currentTimeMillis() - startTime) / offsetSpeed
    }

    private fun calcValue(mapX: Float, offset: Float): Double {
        // Cache key is mapX scaled by 1000 and truncated, so positions closer than 0.001 share one
        // entry. With fixed sampling, the cache fills after one pass over the 65 positions.
        val index = (1000 * mapX).toInt()
        val recessionFunc: Double
        if (recessionFuncs.indexOfKey(index) >= 0) {
            recessionFunc = recessionFuncs.get(index)
        } else {
            recessionFunc = 4.0 / (Math.pow(mapX.toDouble(), 4.0) + 4.0)
            Log.e("wavelog", "mapX:$mapX   recessionFunc:" + recessionFunc)
            recessionFuncs.put(index, recessionFunc)
        }
        val fOffset = (offset) % 2
        // The envelope is 1 at mapX 0 and falls to 0.2 at mapX ±2, so the sine is tallest in the
        // middle and flattens toward both sides.
        val result = Math.sin(Math.PI * mapX - fOffset * Math.PI) * recessionFunc
        return result
    }

    fun onDraw(canvas: Canvas) {
        val needContinue = lineAnim(canvas)
        if (!needContinue) return

        resetPaths()

        for (i in paths.indices) {
            paths[i].moveTo(0F, centerHeight.toFloat())
            paths[i].lineTo(startSpot, centerHeight.toFloat())
        }

        for (i in 0..samplingSize) {
            val x = samplingX[i]
            val y = (amplitude * calcValue(mapX[i], offsetX)).toFloat()
            for (j in paths.indices) {
                val pathFunc = pathFuncs[j]
                // Example: amplitude 50 at a sample where the sine and envelope are both 1, with
                // volume 50, gives 25 px. The -1 sign puts that point above the baseline, because
                // canvas y grows downward.
                val realY = pathFunc * y * volume * 0.01f
                // Samples are shifted right by 2 * startSpot. For a width of 1000, the wave spans
                // x 200 to 800, and flat segments join it to x 0 and x 1000.
                paths[j].lineTo(x + startSpot * 2, centerHeight + realY)
            }
        }

        for (i in paths.indices) {
            paths[i].lineTo(width - startSpot, centerHeight.toFloat())
            paths[i].lineTo(width, centerHeight.toFloat())
        }

        for (i in paths.indices) {
            // Stroke width is forced to 5 at draw time, replacing any width set in init or
            // onSizeChanged.
            paint.strokeWidth = 5f
            canvas.drawPath(paths[i], paint)
        }

    }

    /**
     * Moves volume toward targetVolume by at most perVolume per call, snapping when within one
     * step. setVolume sets targetVolume, and volume follows it through this easing step.
     */
    private fun softerChangeVolume() {
        if (volume < targetVolume - perVolume)
            volume += perVolume
        else if (volume > targetVolume + perVolume) {
            // While volume is still above the target band, a value under 2 * perVolume is set to 2
            // * perVolume instead of being reduced further.
            if (volume < 2 * perVolume)
                volume = 2 * perVolume
            else
                volume -= perVolume
        } else
            volume = targetVolume.toFloat()
    }

    /**
     * Runs only while the prepare animation is enabled and not finished. Each call draws growing
     * flat lines and returns false, so onDraw skips the wave for that frame.
     */
    private fun lineAnim(canvas: Canvas): Boolean {
        //初始化左右两翼动画
        if (!isPrepareLineAnimEnd && isOpenPrepareAnim) {
            paths[0].moveTo(0F, centerHeight.toFloat())
            paths[1].moveTo(waveWidth + startSpot + endSpot, centerHeight.toFloat())

            paths[0].lineTo(startSpot, centerHeight.toFloat())
            paths[0].lineTo(waveWidth + endSpot, centerHeight.toFloat())
            for (i in 1..samplingSize) {
                paths[0].lineTo(lineAnimX * i / samplingSize + startSpot, centerHeight.toFloat())
                paths[1].lineTo(waveWidth - (lineAnimX * i / samplingSize + startSpot), centerHeight.toFloat())
            }

            paths[0].moveTo(width / 2, centerHeight.toFloat())
            paths[1].moveTo(width / 2, centerHeight.toFloat())

            // The lines grow by width / 60 per frame. For a width of 600 the step is 10, and the
            // animation ends on the 31st frame, when lineAnimX reaches 310 and passes 300.
            lineAnimX += (width / 60).toInt()
            canvas.drawPath(paths[0], paint)
            canvas.drawPath(paths[1], paint)

            if (lineAnimX > width / 2) {
                isPrepareLineAnimEnd = true
                // Returns true on the finishing frame, so the wave is drawn in that same frame.
                return true
            }
            return false
        }

        return true
    }

    private fun resetPaths() {
        for (i in paths.indices) {
            // rewind clears the path but keeps its internal storage for reuse on the next frame.
            paths[i].rewind()
            paths[i].moveTo(0F, centerHeight.toFloat())
        }
    }
}
