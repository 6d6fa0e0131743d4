package com.velrito.qchat.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.velrito.qchat.common.loadForGrid
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.voiceimg.model.VIContentModel

/**
 * Shows up to nine images of a moment: a single image keeps its aspect ratio within two thirds of
 * the width, four images sit in two columns and any other count in three columns. Child i always
 * shows image i, so callers find the view of an image with getChildAt(i).
 */
class NineGridLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private val gap = (4 * resources.displayMetrics.density).toInt()

    private var images: List<VIContentModel> = emptyList()
    private var clickingImage: ((View, Int) -> Unit)? = null

    private var columns = 1
    private var cellWidth = 0
    private var cellHeight = 0

    fun setImageData(data: List<VIContentModel>) {
        images = if (data.size > MAX_COUNT) data.subList(0, MAX_COUNT) else data
        // Children are reused between binds; only the surplus is removed or the shortfall added.
        while (childCount > images.size) {
            removeViewAt(childCount - 1)
        }
        while (childCount < images.size) {
            addView(createImageView())
        }
        images.forEachIndexed { index, image ->
            val view = getChildAt(index) as ImageView
            if (images.size == 1) {
                view.loadImage(image.image)
            } else {
                view.loadForGrid(image.image)
            }
        }
        requestLayout()
    }

    /**
     * The callback gets the tapped image view and its index in the data.
     */
    fun clickingImage(clicking: (View, Int) -> Unit) {
        clickingImage = clicking
    }

    private fun createImageView(): ImageView {
        val view = ImageView(context)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        view.setOnClickListener { v ->
            clickingImage?.invoke(v, indexOfChild(v))
        }
        return view
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
            width = resources.displayMetrics.widthPixels
        }
        val count = childCount
        if (count == 0) {
            setMeasuredDimension(width, 0)
            return
        }
        val available = width - paddingLeft - paddingRight
        if (count == 1) {
            columns = 1
            val maxSide = available * 2 / 3
            val image = images.getOrNull(0)
            if (image != null && image.width > 0 && image.height > 0) {
                // The long side takes maxSide; the short side keeps the ratio but never drops
                // below a third of maxSide, so very long images stay tappable.
                if (image.width >= image.height) {
                    cellWidth = maxSide
                    cellHeight = maxOf(maxSide * image.height / image.width, maxSide / 3)
                } else {
                    cellHeight = maxSide
                    cellWidth = maxOf(maxSide * image.width / image.height, maxSide / 3)
                }
            } else {
                cellWidth = maxSide
                cellHeight = maxSide
            }
        } else {
            columns = if (count == 4) 2 else 3
            // Cells are a third of the width for every count, so a 2x2 grid lines up with the
            // first two columns of a 3x3 grid.
            cellWidth = (available - gap * 2) / 3
            cellHeight = cellWidth
        }
        val rows = (count + columns - 1) / columns
        val childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY)
        val childHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY)
        for (i in 0 until count) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec)
        }
        val height = paddingTop + paddingBottom + rows * cellHeight + (rows - 1) * gap
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val column = i % columns
            val row = i / columns
            val left = paddingLeft + column * (cellWidth + gap)
            val top = paddingTop + row * (cellHeight + gap)
            getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight)
        }
    }

    companion object {
        private const val MAX_COUNT = 9
    }
}
