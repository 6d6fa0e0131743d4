/*
 * Draws a moving sine wave whose height follows the recording volume. onSizeChanged sets the
 * drawing geometry, start fixes the time origin, and each setVolume call smooths the volume and
 * refills mapY from the elapsed-time phase. onDraw then multiplies mapY by a fixed bell-shaped
 * envelope and the clamped volume, and traces the result into every path. Each path's factor in
 * pathFuncs scales its y values, so a factor of -1 mirrors the curve.
 */
package com.velrito.qchat.voice.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.support.v4.content.ContextCompat

import com.velrito.qchat.R

/**
 * 计算并绘制声音的波纹曲线
 */
class FrequencyCurveHolder(
    context: Context,
    lineColor: Int = ContextCompat.getColor(context, R.color.yellow),
    paths: Array<Path> = arrayOf(Path(), Path()),
    pathFuncs: Array<Float> = arrayOf(1f, -1f),
    // center point 所占的高的比例
    private var centerYRatio: Float = 0.75f,
    // 最大的高度所占的高的比例
    private var maxHeightRatio: Float = 0.25f
) {

    /**
     * Horizontal range of the sampled wave, set in onSizeChanged with 30-pixel margins at each
     * end.
     */
    private var startSpot: Float = 0f
    private var endSpot: Float = 0f
    private var spotSpace: Float = 0f

    private var width: Int = 0

    /**
     * 最大振动幅度
     */
    private var maxAmplitude: Float = 0f
    /**
     * Smoothed amplitude that is actually drawn; it moves toward each setVolume input through
     * softerChangeVolume.
     */
    private var volume: Float = 0f
    /**
     * True when the last requested volume was above the smoothed one; softerChangeVolume only
     * moves in a direction that was also requested on the call before.
     */
    private var isVolumeLargen: Boolean = false
    private var centerHeight: Int = 0

    /**
     * 采样数量
     */
    private var samplingSize: Int = 64
    /**
     * 波形数量
     */
    private var waveCount: Float = 6f

    /**
     * 偏移速度
     */
    private val DEFAULT_OFFSET_SPEED = 300f
    /**
     * Sine value at each of samplingSize + 1 sample points; change rewrites it on every setVolume.
     */
    private val mapY = DoubleArray(samplingSize + 1)
    /**
     * 衰减函数
     */
    private val recessionFuncs: DoubleArray = DoubleArray(samplingSize + 1)

    private val paint = Paint()

    /**
     * Largest step the smoothed volume may move in one setVolume call.
     */
    private var perVolume = 3f

    private var startTime: Long = 0

    /**
     * Milliseconds of elapsed time per unit of phase offset.
     */
    private var offsetSpeed: Float = DEFAULT_OFFSET_SPEED
    private var offsetX: Float = 0f

    private var paths: Array<Path> = paths
    private val pathFuncs: Array<Float> = pathFuncs

    /**
     * Bell-shaped envelope over x in [0, 1]: x = 0.5 gives 4 / (4 + 0) = 1, and x = 0 or 1 gives 4
     * / (4 + 256) ≈ 0.015, so the wave flattens toward both ends.
     */
    private fun intAttenuation(x: Float): Double {
        var y = 4.0 / (4.0 + Math.pow((8 * x - 4).toDouble(), 4.0))
        return y
    }

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 6f
        paint.color = lineColor

        for (i in mapY.indices) {
            mapY[i] = 0.0
        }

        for (i in recessionFuncs.indices) {
            // Samples the envelope at i / 64 for i = 0..64, matching the sample points of mapY.
            recessionFuncs[i] = intAttenuation(i.toFloat() / (recessionFuncs.size - 1))
        }
    }

    fun start() {
        startTime = System.currentTimeMillis()
    }

    /**
     * Call start first: before that startTime is 0, so the phase comes from the raw clock.
     */
    fun setVolume(volume: Float) {
        softerChangeVolume(volume)
        // After 750 ms, offsetX is 750 / 300 = 2.5, and the lines below keep only the fractional
        // part, 0.5. A value of exactly 1 is left as it is.
        offsetX = (System.currentTimeMillis() - startTime) / offsetSpeed
        if (offsetX > 1) {
            offsetX -= offsetX.toInt().toFloat()
        }
        change(offsetX)
    }

    fun onSizeChanged(rect: Rect) {
        width = rect.right - rect.left
        val height = rect.bottom - rect.top

        // For a 200-pixel-high area with the default ratios, the amplitude cap is 50 and the
        // center line sits at y = 150.
        maxAmplitude = height * maxHeightRatio
        centerHeight = (rect.height().toFloat() * centerYRatio).toInt()
        startSpot = 30f
        endSpot = width - 30f
        // With width 700, this gives (700 - 60) / 64 = 10 pixels between samples.
        spotSpace = (width - 30f * 2) / samplingSize
        // onDraw sets the stroke width back to 5 before each path, so this value is never used for
        // drawing.
        paint.strokeWidth = height / 60f
    }

    private fun change(offset: Float) {
        var size = mapY.size
        for (x in 0 until size) {
            // Divides by mapY.size (65), not samplingSize. With offset 0.5, x = 0 gives sin(π / 2)
            // = 1, and x = 65 would complete 6 half-waves.
            mapY[x] = Math.sin(Math.PI * (offset - (waveCount * x) / mapY.size))
        }
    }

    fun onDraw(canvas: Canvas) {
        resetPaths()
        var x = 0f
        for (j in paths.indices) {
            paths[j].moveTo(x, centerHeight.toFloat())
            paths[j].lineTo(startSpot, centerHeight.toFloat())
        }
        for (i in 0..samplingSize) {
            // The volume is capped at maxAmplitude, and the product is cut to two decimals by
            // truncating through *100 and toInt.
            var y = (mapY[i] * recessionFuncs[i] * (if (volume > maxAmplitude)
                maxAmplitude
            else volume) * 100).toInt() / 100f
            for (j in paths.indices) {
                // A pathFuncs factor of -1 flips y across the center line. Screen y grows
                // downward, so a positive y is drawn below the center.
                var yy = y * pathFuncs[j]
                x = startSpot + i * spotSpace
                paths[j].lineTo(x, yy + centerHeight)
            }
        }
        for (j in paths.indices) {
            // Closes each curve with flat segments from endSpot to the full width, matching the
            // lead-in from 0 to startSpot.
            paths[j].lineTo(endSpot, centerHeight.toFloat())
            paths[j].lineTo(width.toFloat(), centerHeight.toFloat())
        }

        for (i in paths.indices) {
            paint.strokeWidth = 5f
            canvas.drawPath(paths[i], paint)
        }
    }

    private fun softerChangeVolume(volume: Float) {
        // Jumps larger than perVolume move by only perVolume. Starting from 0 with a target of 10,
        // the first call does not move (isVolumeLargen is false), the second moves to 3, and later
        // calls add 3 each until within 3, then snap to 10.
        if (perVolume < Math.abs(volume - this.volume)) {
            if (volume > this.volume && isVolumeLargen) {
                this.volume += perVolume
            } else if (volume < this.volume && isVolumeLargen.not()) {
                this.volume -= perVolume
            }
        } else {
            if (volume > this.volume && isVolumeLargen) {
                this.volume = volume
            } else if (volume < this.volume && isVolumeLargen.not()) {
                this.volume = volume
            }
        }
        // Records the requested direction for the next call.
        isVolumeLargen = volume > this.volume
    }


    private fun resetPaths() {
        for (p in paths.indices) {
            // rewind empties the path so each frame is built anew from the left edge at the center
            // line.
            paths[p].rewind()
            paths[p].moveTo(0f, centerHeight.toFloat())
        }
    }
}
