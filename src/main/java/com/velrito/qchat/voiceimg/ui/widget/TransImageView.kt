/*
 * Shows a bitmap in an ImageView through a matrix that fits it to the padded content area, and
 * lets the user pan it, rotate it and cut out the visible part. mainMatrix and sourceRect hold the
 * base placement (fit plus rotation), and opMatrix and opRect hold that base plus the current pan.
 * opMatrix is what gets displayed and what crop() renders with. setImageContent must come first:
 * the other public methods read the lateinit location view or the sizes worked out on the first
 * pre-draw. A PhotoLocationView drives panning along the long axis and is shown only when the
 * content overflows the view on that axis.
 */
package com.velrito.qchat.voiceimg.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

// 可平移、旋转和裁剪的图片控件
class TransImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImageView(context, attrs, defStyleAttr) {
    /**
     * Only the requested visibility; the indicator also needs the content to overflow on its long
     * axis before it is shown.
     */
    private var isLocationVisable = false
    /**
     * Assigned in setImageContent; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var location: PhotoLocationView
    /**
     * Content-area size without padding, measured in initContent and used as the fit and crop
     * target.
     */
    private var viewHeight: Int = 0
    private var viewWidth: Int = 0
    /**
     * Maps bitmap pixels to view coordinates for the base placement; pans never change it.
     */
    private val mainMatrix = Matrix()
    /**
     * Where mainMatrix places the image bounds in view coordinates, kept in step with every change
     * to mainMatrix.
     */
    private var sourceRect = RectF()
    /**
     * The base placement plus the current pan; opRect is offset in step so crops can locate the
     * visible window.
     */
    private val opMatrix = Matrix()
    private val opRect = RectF()

    /**
     * MATRIX scale type is needed for imageMatrix to take effect.
     */
    init {
        this.scaleType = ScaleType.MATRIX
    }

    fun setImageContent(resource: Bitmap, location: PhotoLocationView) {
        this.location = location
        requestLocation()
        setImageBitmap(resource)
        // Width and height are still zero before layout, so the fit waits for the first pre-draw,
        // removes the listener so it runs once, and returns true so the frame still draws.
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                viewTreeObserver.removeOnPreDrawListener(this)
                initContent()
                return true
            }
        })
    }

    /**
     * Builds the base placement from scratch, which also discards any rotation and pan.
     */
    private fun initContent() {
        mainMatrix.reset()
        sourceRect.set(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        viewWidth = width - paddingLeft - paddingRight
        viewHeight = height - paddingTop - paddingBottom
        // Wider-than-tall images take the first branch; portrait and square images take the else
        // branch.
        if (drawable.bounds.width() > drawable.bounds.height()) {

            if (drawable.bounds.width() <= viewWidth) {
                val sx = viewWidth * 1.0f / sourceRect.width()
                mainMatrix.postScale(sx, sx)
                // Bottom-aligns the scaled image: 800x400 in a 1000x1200 view gives sx 1.25, a
                // scaled height of 500, dy 700 and sourceRect (0,700,1000,1200).
                val dy = viewHeight * 1.0f - sourceRect.height() * sx
                mainMatrix.postTranslate(0f, dy)

                sourceRect.right *= sx
                sourceRect.bottom *= sx
                sourceRect.top += dy
                sourceRect.bottom += dy
            } else {
                // Too wide and too tall: scale to the view height and centre horizontally, so
                // 3000x1500 in 1000x1200 gives sy 0.8, width 2400, dx -700 and sourceRect
                // (-700,0,1700,1200).
                if (drawable.bounds.height() > viewHeight) {
                    val sy = viewHeight * 1.0f / sourceRect.height()
                    mainMatrix.postScale(sy, sy)
                    val dx = -(sourceRect.width() * sy - viewWidth) / 2f
                    mainMatrix.postTranslate(dx, 0f)

                    sourceRect.right *= sy
                    sourceRect.bottom *= sy
                    sourceRect.left += dx
                    sourceRect.right += dx
                } else {
                    // Too wide but short enough: the scale is only the bounds-to-intrinsic ratio,
                    // then the image is centred horizontally and bottom-aligned.
                    val sx = drawable.bounds.width() * 1.0f / sourceRect.width()
                    val sy = drawable.bounds.height() * 1.0f / sourceRect.height()
                    mainMatrix.postScale(sx, sy)
                    val dx = -(drawable.bounds.width() - viewWidth) / 2f
                    val dy = viewHeight * 1.0f - drawable.bounds.height()
                    mainMatrix.postTranslate(dx, dy)

                    sourceRect.right *= sx
                    sourceRect.bottom *= sy
                    sourceRect.left += dx
                    sourceRect.right += dx
                    sourceRect.top += dy
                    sourceRect.bottom += dy
                }
            }

        } else {
            // Portrait or square: fill the view width and keep the top at 0, unless the result is
            // shorter than the view, in which case it is pushed down to the bottom edge.
            val sx = viewWidth * 1.0f / sourceRect.width()
            mainMatrix.postScale(sx, sx)

            sourceRect.right *= sx
            sourceRect.bottom *= sx
            if (sourceRect.bottom < viewHeight) {
                val dy = viewHeight * 1.0f - sourceRect.bottom
                mainMatrix.postTranslate(0f, dy)

                sourceRect.top += dy
                sourceRect.bottom += dy
            }
        }
        shouldLocationVisable()
        setLocationView()
        // Any earlier pan is dropped here: the displayed matrix restarts from the new base.
        opMatrix.set(mainMatrix)
        opRect.set(sourceRect)
        imageMatrix = opMatrix
    }

    /**
     * Gives the indicator the content length and the viewport length on the overflowing axis;
     * square or non-overflowing content leaves its last size unchanged.
     */
    private fun setLocationView() {
        if (sourceRect.width() > sourceRect.height()) {
            if (sourceRect.width() > viewWidth) {
                location.setSize(sourceRect.width(), sourceRect.height(),viewWidth.toFloat())
            }
        } else {
            if (sourceRect.width() < sourceRect.height()) {
                if (sourceRect.height() > viewHeight) {
                    location.setSize(sourceRect.width(), sourceRect.height(),viewHeight.toFloat())
                }
            }
        }
    }

    fun setLocationVisable(visable: Boolean) {
        isLocationVisable = visable
        shouldLocationVisable()
    }

    /**
     * Starts from GONE so a content change can hide the indicator; the overflow test matches
     * setLocationView.
     */
    private fun shouldLocationVisable() {
        location.visibility = View.GONE
        if (isLocationVisable) {
            if (sourceRect.width() > sourceRect.height()) {
                if (sourceRect.width() > viewWidth) {
                    location.visibility = View.VISIBLE
                }
            } else {
                if (sourceRect.width() < sourceRect.height()) {
                    if (sourceRect.height() > viewHeight) {
                        location.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * The position offset is treated as a fraction of the content length and applied relative to
     * the current pan, with the sign flipped so the content moves against the indicator; the start
     * and end callbacks snap to the matching edges.
     */
    fun requestLocation() {
        location.setOnPositionChangedListener(object : PhotoLocationView.OnPositionChangedListener {
            override fun onPositionChanged(offset: Float) {
                if (location.orientation == PhotoLocationView.VERTICAL) {
                    translateBy(0f, -offset * sourceRect.height())
                } else if (location.orientation == PhotoLocationView.HORIZONTAL) {
                    translateBy(-offset * sourceRect.width(), 0f)
                }
            }

            override fun onMoveEnd() {
                if (location.orientation == PhotoLocationView.VERTICAL) {
                    translateToBottom()
                } else if (location.orientation == PhotoLocationView.HORIZONTAL) {
                    translateToRight()
                }
            }

            override fun onMoveStart() {
                if (location.orientation == PhotoLocationView.VERTICAL) {
                    translateToTop()
                } else if (location.orientation == PhotoLocationView.HORIZONTAL) {
                    translateToLeft()
                }
            }
        })
    }

    /**
     * Recomputes the initial fit, losing rotation as well as pan.
     */
    fun reset() {
        initContent()
    }

    /**
     * Moves the matrix and opRect together so crop offsets stay consistent with what is shown.
     */
    fun translateBy(dx: Float, dy: Float) {
        opMatrix.postTranslate(dx, dy)
        opRect.offset(dx, dy)
        imageMatrix = opMatrix
    }

    /**
     * Each translateTo method restarts from the base placement and then shifts one edge onto the
     * view edge; this one puts sourceRect.left at 0.
     */
    fun translateToLeft() {
        opMatrix.set(mainMatrix)
        opMatrix.postTranslate(-sourceRect.left, 0f)
        opRect.set(sourceRect)
        opRect.offset(-sourceRect.left, 0f)
        imageMatrix = opMatrix
    }

    /**
     * Puts the right edge at viewWidth, so for sourceRect (-700,0,1700,1200) and width 1000 the
     * shift is -700.
     */
    fun translateToRight() {
        opMatrix.set(mainMatrix)
        opMatrix.postTranslate(-(sourceRect.right - viewWidth), 0f)
        opRect.set(sourceRect)
        opRect.offset(-(sourceRect.right - viewWidth), 0f)
        imageMatrix = opMatrix
    }

    /**
     * The base already has its top at 0 whenever the content is taller than the view, so restoring
     * it is enough.
     */
    fun translateToTop() {
        opMatrix.set(mainMatrix)
        opRect.set(sourceRect)
        imageMatrix = opMatrix
    }

    fun translateToBottom() {
        opMatrix.set(mainMatrix)
        opMatrix.postTranslate(0f, viewHeight - sourceRect.bottom)
        opRect.set(sourceRect)
        opRect.offset(0f, viewHeight - sourceRect.bottom)
        imageMatrix = opMatrix
    }

    fun rotateBy(de: Float) {
        rotateContent(de)
    }

    /**
     * Needs a BitmapDrawable. createBitmap with the matrix produces a bitmap sized to the
     * transformed bounds with its origin at their top-left corner, so opRect offsets index into
     * it.
     */
    fun crop(): Bitmap {
        val bmp = (this.drawable as BitmapDrawable).bitmap
        val newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, opMatrix, true)

        if (newBmp.width > newBmp.height) {
            // The horizontal overflow left of the view is skipped: opRect.left -700 and viewWidth
            // 1000 keep columns 700 to 1700; createBitmap throws if that window passes the
            // render's edge.
            return Bitmap.createBitmap(newBmp, Math.abs(opRect.left).toInt(), 0, viewWidth, newBmp.height)
        } else if (newBmp.width < newBmp.height) {
            // Only rows above the view top are dropped; the part below the view bottom is kept.
            val dy = if (opRect.top < 0) -opRect.top else 0f
            return Bitmap.createBitmap(newBmp, 0, dy.toInt(), viewWidth, newBmp.height - dy.toInt())
        } else return newBmp
    }

    fun cropAsSquare(): Bitmap {
        val bmp = (this.drawable as BitmapDrawable).bitmap
        val newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, opMatrix, true)

        if (newBmp.width > newBmp.height) {
            val left = Math.abs(opRect.left).toInt()
            // Overflow past the right view edge; subtracting both overflows leaves the visible
            // width.
            val right = Math.abs(opRect.right - viewWidth).toInt()
            return Bitmap.createBitmap(newBmp, left, 0, newBmp.width - left - right, newBmp.height)
        } else if (newBmp.width < newBmp.height) {
            // The square is taken from the part of a portrait render shown at the view bottom,
            // ending at the view's bottom edge.
            val top = ((viewHeight - opRect.top).toInt() - newBmp.width).coerceIn(0, newBmp.height - newBmp.width)
            return Bitmap.createBitmap(newBmp, 0, top, newBmp.width, newBmp.width)
        } else return newBmp
    }

    /**
     * Rotates around the current centre, then swaps sourceRect's width and height about that
     * centre, which describes the rotated bounds for a quarter turn.
     */
    private fun rotateContent(degree: Float) {
        mainMatrix.postRotate(degree, sourceRect.centerX(), sourceRect.centerY())

        val left = sourceRect.centerX() - sourceRect.height() / 2
        val top = sourceRect.centerY() - sourceRect.width() / 2
        val right = sourceRect.centerX() + sourceRect.height() / 2
        val bottom = sourceRect.centerY() + sourceRect.width() / 2
        sourceRect.set(left, top, right, bottom)

        // Refits the long side: a 1000x2000 image turned to 2000x1000 in a 1000x1200 view gives s
        // 1.2 and 2400x1200 around the same centre; square content is not rescaled.
        if (sourceRect.width() > sourceRect.height()) {
            if (sourceRect.height().toInt() != viewHeight) {
                val s = viewHeight / sourceRect.height()
                mainMatrix.postScale(s, s, sourceRect.centerX(), sourceRect.centerY())

                val halfWidth = sourceRect.width() * s / 2
                val halfHeight = sourceRect.height() * s / 2
                val centerX = sourceRect.centerX()
                val centerY = sourceRect.centerY()
                sourceRect.left = centerX - halfWidth
                sourceRect.right = centerX + halfWidth
                sourceRect.top = centerY - halfHeight
                sourceRect.bottom = centerY + halfHeight
            }
        } else {
            if (sourceRect.width() < sourceRect.height()) {
                if (sourceRect.width().toInt() != viewWidth) {
                    val s = viewWidth / sourceRect.width()
                    mainMatrix.postScale(s, s, sourceRect.centerX(), sourceRect.centerY())

                    val halfWidth = sourceRect.width() * s / 2
                    val halfHeight = sourceRect.height() * s / 2
                    val centerX = sourceRect.centerX()
                    val centerY = sourceRect.centerY()
                    sourceRect.left = centerX - halfWidth
                    sourceRect.right = centerX + halfWidth
                    sourceRect.top = centerY - halfHeight
                    sourceRect.bottom = centerY + halfHeight
                }
            }
        }

        // Aligns the top to 0, then bottom-aligns content shorter than the view; horizontal
        // position is left unchanged.
        if (sourceRect.top != 0f) {
            val dx = -sourceRect.top
            mainMatrix.postTranslate(0f, dx)
            sourceRect.offset(0f, dx)
        }

        if (sourceRect.bottom < viewHeight) {
            val dx = viewHeight - sourceRect.bottom
            mainMatrix.postTranslate(0f, dx)
            sourceRect.offset(0f, dx)
        }

        setLocationView()
        shouldLocationVisable()
        // As in initContent, the pan is reset to the new base.
        opMatrix.set(mainMatrix)
        opRect.set(sourceRect)
        imageMatrix = opMatrix
    }
}
