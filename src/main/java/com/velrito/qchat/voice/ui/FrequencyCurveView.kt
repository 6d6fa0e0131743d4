/*
 * Turns a chunk of recorded audio into three spectral band levels and draws them as two mirrored
 * smooth curves across the view. setData runs a spectrogram over the bytes and finds the peak bin
 * and a smoothed level for three bands: a low band of bins below 14, a high band of the rest, and
 * an overlapping middle band of bins 3 to 10. It then stores a horizontal peak offset for each
 * band and schedules a redraw. onMeasure fixes the band centres, the band width audioW and the
 * vertical unit stepY, and onDraw builds mPath twice with opposite signs.
 */
package com.velrito.qchat.voice.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

import com.velrito.qchat.R
import com.velrito.thirdparty.voice.recorder.VoiceRecorder
import com.velrito.thirdparty.voice.recorder.algorithm.FFTData

import kotlin.jvm.JvmOverloads

class FrequencyCurveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * Vertical unit, equal to content height / 32. It serves both as stroke width and as pixels
     * per unit of band level.
     */
    private var stepX: Int = 0
    private var stepY: Int = 0
    private var lowX: Int = 0
    private var humanX: Int = 0
    private var highX: Int = 0
    private var audioW: Int = 0

    private val paint = Paint()
    private val mPath = Path()
    private val mFFTData = FFTData()
    /**
     * Stays null until the first setData, and onDraw draws nothing while it is null.
     */
    private var fftData: IntArray? = null
    private var line: Float = 0f
    private var lowOffset: Float = 0f
    private var highOffset: Float = 0f
    private var humanOffset: Float = 0f
    private var lowAverageData: Float = 0f
    private var humanAverageData: Float = 0f
    private var highAverageData: Float = 0f

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2F
        paint.color = ContextCompat.getColor(context, R.color.yellow)

    }

    fun setData(audioData: ByteArray) {
        val fftData = mFFTData.spectrogram(audioData, VoiceRecorder.DEFAULT_SAMPLING_RATE.toDouble())
        var humanMax = 0
        var humanIndex = 0
        var lowMax = 0
        var lowIndex = 0
        var highMax = 0
        var highIndex = 0
        // Sums start from the previous averages, so each new average blends in the last one.
        // Example: a previous low average of 10 plus a bin sum of 130 gives (10 + 130) / 14 = 10.
        var lowSum = lowAverageData
        var humanSum = humanAverageData
        var highSum = highAverageData
        for (i in fftData.indices) {
            if (i < 14) {
                // Only a bin that beats the running max is lowered by 2, with a floor of 0, and
                // written back before becoming the new max. A bin of 5 against a max of 4
                // therefore stores 3, and the max becomes 3.
                if (lowMax < fftData[i]) {
                    fftData[i] = fftData[i] - 2
                    if (fftData[i] < 0) {
                        fftData[i] = 0
                    }
                    lowMax = fftData[i]
                    lowIndex = i
                }
                lowSum += fftData[i]
            } else {
                if (highMax < fftData[i]) {
                    highMax = fftData[i]
                    highIndex = i - 14
                }
                highSum += fftData[i]
            }


            // Bins 3 to 10 also count toward the low band. humanIndex = i - 2 runs from 1 to 8.
            if (3 <= i && 10 >= i) {
                if (humanMax < fftData[i]) {
                    humanMax = fftData[i]
                    humanIndex = i - 2
                }
                humanSum += fftData[i]
            }
        }

        // The divisors are fixed, whatever length the spectrogram returns.
        humanAverageData = humanSum / 7f
        lowAverageData = lowSum / 14f
        highAverageData = highSum / 17f

        // Example with audioW 400: one middle-band unit is 400 / 35 ≈ 11.4 px. A peak at bin 6
        // (humanIndex 4) gives offset 0, and one at bin 10 gives about +45.7 px. The low and high
        // bands are centred on indices 7 and 9.
        humanOffset = (audioW / 7f) / 5f * (humanIndex - 4)
        lowOffset = (audioW / 14f) / 5f * (lowIndex - 7)
        highOffset = (audioW / 17f) / 5f * (highIndex - 9)

        this.fftData = fftData
        // post queues the invalidate on the view's UI thread, so setData may be called from a
        // recorder thread.
        post { invalidate() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        stepY = (measuredHeight - paddingTop - paddingBottom) / 32
        line = stepY.toFloat()

        stepX = (measuredWidth - paddingLeft - paddingRight) / 31

        humanX = measuredWidth / 2
        // Example with a measured width of 1000 and no padding: audioW is 400, humanX 500, lowX
        // 300 and highX 700. humanX uses the full width, ignoring padding.
        audioW = (measuredWidth - paddingLeft - paddingRight) * 2 / 5
        lowX = humanX - audioW / 2
        highX = humanX + audioW / 2
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (fftData == null) {
            return
        }
        paint.strokeWidth = stepY.toFloat()
        // Canvas y grows downward, so in this call positive averages put the low and high peaks
        // below centre and the middle peak above it. The second call flips every sign to draw the
        // mirror image.
        setPath(measuredHeight / 2f, lowX + lowOffset, humanX + humanOffset, highX + highOffset, lowAverageData, -humanAverageData, highAverageData)
        canvas.drawPath(mPath, paint)

        setPath(measuredHeight / 2f, lowX + lowOffset, humanX + humanOffset, highX + highOffset, -lowAverageData, humanAverageData, -highAverageData)
        canvas.drawPath(mPath, paint)
    }

    /**
     * The path runs flat to lowX - audioW / 2, then uses cubic segments whose control points sit
     * audioW / 4 to either side at each peak's height. This gives horizontal tangents, so each
     * peak is a smooth crest. With lowX 300 and audioW 400, the flat run ends at x 100 and the
     * curve returns to cY at x 900.
     */
    private fun setPath(cY: Float, lowX: Float, humanX: Float, highX: Float, lowY: Float, humanY: Float, highY: Float) {
        mPath.reset()
        mPath.moveTo(0F, cY)

        mPath.lineTo(lowX - audioW / 2f, cY)

        mPath.cubicTo(lowX - audioW / 4f, cY, lowX - audioW / 4f, cY + stepY * lowY, lowX, cY + stepY * lowY)
        mPath.cubicTo(lowX + audioW / 4f, cY + stepY * lowY, humanX - audioW / 4f, cY + stepY * humanY, humanX, cY + stepY * humanY)
        mPath.cubicTo(humanX + audioW / 4f, cY + stepY * humanY, highX - audioW / 4f, cY + stepY * highY, highX, cY + stepY * highY)
        mPath.cubicTo(highX + audioW / 4f, cY + stepY * highY, highX + audioW / 4f, cY, highX + audioW / 2f, cY)
        mPath.lineTo(measuredWidth.toFloat(), cY)
    }

    /**
     * Builds a closed band of half-thickness line around cY. The top edge is traced left to right
     * and bulges up by stepY * data around x; the bottom edge is traced right to left and bulges
     * down by the same amount.
     */
    private fun setPath(cY: Float, line: Float, x: Float, data: Float) {
        mPath.reset()
        mPath.moveTo(0F, cY - line)

        mPath.lineTo(x - audioW / 2f, cY - line)

        mPath.cubicTo(x - audioW / 4f, cY - line, x - audioW / 4f, cY - line - stepY * data, x, cY - line - stepY * data)
        mPath.cubicTo(x + audioW / 4f, cY - line - stepY * data, x + audioW / 4f, cY - line, x + audioW / 2f, cY - line)
        mPath.lineTo(measuredWidth.toFloat(), cY - line)

        mPath.lineTo(measuredWidth.toFloat(), cY + line)
        mPath.lineTo(x + audioW / 2f, cY + line)
        mPath.cubicTo(x + audioW / 4f, cY + line, x + audioW / 4f, cY + line + stepY * data, x, cY + line + stepY * data)
        mPath.cubicTo(x - audioW / 4f, cY + line + stepY * data, x - audioW / 4f, cY + line, x - audioW / 2f, cY + line)
        mPath.lineTo(0F, cY + line)
        mPath.close()
    }
}
