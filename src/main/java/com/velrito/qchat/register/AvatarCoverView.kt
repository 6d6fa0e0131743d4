/*
 * Draws a crop overlay in two layers. The view is dimmed with a translucent colour except for a
 * transparent circle in its centre, and a faint 4×4 grid is laid over the whole area. onLayout
 * fixes the circle's diameter from the width and the margin. onDraw then builds the dimmed layer
 * with its hole in an offscreen bitmap before copying it to the screen.
 */
package com.velrito.qchat.register

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.velrito.qchat.R

class AvatarCoverView : View {

    /**
     * Diameter of the clear circle in pixels; it stays 0 until the first layout, so nothing is cut
     * out before then.
     */
    var centralWidth: Int = 0

    var centralMargin: Int = 80

    private var outerColor: Int = Color.parseColor("#7F000000")

    var centralRadius: Float = 10.0f

    private val backgroundPaint = Paint()
    private val centralPaint1 = Paint()
    private val centralPaint2 = Paint()
    private val paint = Paint()

    constructor(context: Context) : super(context) {
        centralMargin = 80
        centralRadius = 10.0f
        outerColor = Color.parseColor("#7F000000")
    }

    /**
     * Styleable indices 0, 1 and 2 are read as the outer colour, the margin and the radius; a
     * missing attribute falls back to the same defaults as the one-argument constructor.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val ta = context.obtainStyledAttributes(attr, R.styleable.AvatarCoverView)
        centralMargin = ta.getDimensionPixelSize(1, 80)
        centralRadius = ta.getDimensionPixelSize(2, 10) * 1.0f
        outerColor = ta.getColor(0, Color.parseColor("#7F000000"))
        ta.recycle()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Example: a width of 1080 with the default margin of 80 gives a 920-pixel circle with
        // radius 460, centred in the view.
        centralWidth = width - centralMargin * 2
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val rect = Rect(0, 0, width, height)
        val central = RectF((width - centralWidth) / 2.0f, (height - centralWidth) / 2.0f, (width + centralWidth) / 2.0f, (height + centralWidth) / 2.0f)

        backgroundPaint.color = outerColor
        backgroundPaint.style = Paint.Style.FILL

        // XOR over the dimmed background cuts a transparent circle out of it
        centralPaint2.xfermode = PorterDuffXfermode(PorterDuff.Mode.XOR)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas2 = Canvas(bitmap)
        canvas2.drawRect(rect, backgroundPaint)
        // This opaque circle is required because XOR over the 0x7F-alpha background alone would
        // leave half alpha, while over a fully opaque pixel it yields zero alpha.
        canvas2.drawCircle(central.centerX(), central.centerY(), centralWidth/2.0f, centralPaint1)
        canvas2.drawCircle(central.centerX(), central.centerY(), centralWidth/2.0f, centralPaint2)

        canvas!!.drawBitmap(bitmap, null, rect, paint)


        paint.color = Color.parseColor("#40ffffff")
        paint.strokeWidth = 3.0f

        canvas.drawLine(0.0f, height / 4.0f, width * 1.0f, height / 4.0f, paint)
        canvas.drawLine(0.0f, height / 2.0f, width * 1.0f, height / 2.0f, paint)
        canvas.drawLine(0.0f, height * 3 / 4.0f, width * 1.0f, height * 3 / 4.0f, paint)

        canvas.drawLine(width / 4.0f, 0.0f, width / 4.0f, height * 1.0f, paint)
        canvas.drawLine(width / 2.0f, 0.0f, width / 2.0f, height * 1.0f, paint)
        canvas.drawLine(width * 3 / 4.0f, 0.0f, width * 3 / 4.0f, height * 1.0f, paint)

    }

}
