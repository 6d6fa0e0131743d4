/*
 * Shows a round image with an optional small icon drawn at a chosen angle around its centre. init
 * reads the angle, icon half-size, visibility and resource from attributes and forces oval mode,
 * and every property setter invalidates. onDraw first draws the rounded image, then builds the
 * icon bitmap with getBitmap and draws it scaled into the square that getRect places.
 */
package com.velrito.qchat.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R

class FooterRoundedImageView (context: Context?, attrs: AttributeSet?) : RoundedImageView(context, attrs) {


    /**
     * Half the icon's side in pixels: the default 20 gives a 40 by 40 icon square.
     */
    var iconRradius:Int = 20
        set(value) {
            field = value
            invalidate()
        }
    var isShowIcon:Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var iconResId:Int = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Degrees measured from straight below the centre toward the right: 0 puts the icon at the
     * bottom, 90 at the right and 45 at the bottom-right.
     */
    var offsetAngle:Double = 45.0
        set(value) {
            field = value
            invalidate()
        }

    var paint:Paint = Paint()

    init {
        val typedArray = context?.obtainStyledAttributes(attrs, R.styleable.FooterRoundedImageView, 0, 0)


        offsetAngle = typedArray?.getFloat(R.styleable.FooterRoundedImageView_offsetAngle, 45f)?.toDouble() ?: 45.0
        iconRradius = typedArray?.getDimension(R.styleable.FooterRoundedImageView_iconRradius, 20.0f)?.toInt() ?: 20
        isShowIcon = typedArray?.getBoolean(R.styleable.FooterRoundedImageView_isShowIcon, false) ?: false

        iconResId = typedArray?.getResourceId(R.styleable.FooterRoundedImageView_iconResId, 0) ?: 0

        typedArray?.recycle()
        setOval(true)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The icon is drawn only in oval mode, and its bitmap is rebuilt on every draw.
        if (isOval && isShowIcon && iconResId != 0){
            val bitmap = getBitmap(context, iconResId)
            bitmap?.let {
                val src:Rect = Rect(0, 0, it.width, it.height)
                canvas?.drawBitmap(it,src,getRect(),paint)

            }
        }
    }

    /**
     *获取绘制坐标
     */
    private fun getRect(): Rect {
        val sinA = Math.sin(Math.toRadians(offsetAngle))
        val cosA = Math.cos(Math.toRadians(offsetAngle))



        // The circle size uses the larger measured side, less half of each padding on that axis.
        val max = if (measuredWidth >= measuredHeight){
            measuredWidth - paddingLeft/2  - paddingRight/2
        }else{
            measuredHeight - paddingTop/2 - paddingBottom/2
        }

        val radius = max/2

        // With radius 90 at 45 degrees on a 200 square, cx = cy = 100 + 63 = 163.
        val cx = paddingLeft + (measuredWidth - paddingLeft - paddingRight)/2 + (radius*sinA).toInt()

        val cy = paddingTop + (measuredHeight - paddingTop - paddingBottom)/2 + (radius*cosA).toInt()


        // The square is centred on the point radius away from the centre and reaches iconRradius
        // each way, so it scales the whole bitmap into it.
        return  Rect(cx-iconRradius,cy-iconRradius,cx+iconRradius,cy+iconRradius )

    }

    /**
     *获取drawBitmap
     */
    private fun getBitmap(context: Context, vectorDrawableId: Int): Bitmap? {
        var bitmap: Bitmap? = null
        // From API level 22 the drawable, which may be a vector, is rendered at its intrinsic
        // size. Below that level, the resource is decoded as a raster image, which yields null
        // when it cannot be decoded, and onDraw then skips the icon.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val vectorDrawable = context.getDrawable(vectorDrawableId)
            bitmap = Bitmap.createBitmap(vectorDrawable!!.intrinsicWidth,
                vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap!!)
            vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
            vectorDrawable.draw(canvas)
        } else {
            bitmap = BitmapFactory.decodeResource(context.resources, vectorDrawableId)
        }
        return bitmap
    }

}
