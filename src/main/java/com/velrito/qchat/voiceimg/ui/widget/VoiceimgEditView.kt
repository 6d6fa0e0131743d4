/*
 * Shows a media model's image or gif for editing, with a location view at the top right and a
 * centred label that briefly names the applied filter. setContent must run first. For still images
 * it waits for Glide to decode the file, keeps that bitmap as the unfiltered source and then
 * applies the model's filter on a background thread. Two image views take turns: isSquare says
 * whether the 1:1 preview is showing, and rotateBy and confirmCrop act on that view. A confirmed
 * crop is saved as a new JPEG and reloaded through setContent, which also leaves square mode.
 */
package com.velrito.qchat.voiceimg.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velrito.qchat.common.loadGif
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.FileUtil
import com.velrito.qchat.voiceimg.ImageFilterType
import com.velrito.qchat.voiceimg.model.VoiceimgMediaModel

import java.io.File
import java.io.FileOutputStream

import jp.co.cyberagent.android.gpuimage.GPUImage

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class VoiceimgEditView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private lateinit var image: TransImageView
    private lateinit var imageSquare: TransImageView
    private lateinit var location: PhotoLocationView
    private lateinit var filterText: TextView
    /**
     * Unfiltered bitmap from the last successful load. setFilter always starts from it, so
     * switching filters replaces the previous one instead of stacking on it. Reading it before the
     * first load finishes throws, as it is lateinit.
     */
    private lateinit var sourceBitmap: Bitmap
    /**
     * Cleared for gifs and set for still images. Nothing in this class reads it, so callers decide
     * what it blocks.
     */
    var editable = true
    private lateinit var media: VoiceimgMediaModel
    /**
     * True while imageSquare shows the 1:1 preview. It picks the view that rotateBy and
     * confirmCrop act on.
     */
    var isSquare = false

    init {
        image = TransImageView(context)
        imageSquare = TransImageView(context)
        location = PhotoLocationView(context, attrs)
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(imageSquare, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The square view starts hidden, and only cropAsSquare shows it.
        imageSquare.visibility = GONE
        // Location view pinned to the top-right corner with 10dp margins.
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topToTop = 0
            rightToRight = 0
            topMargin = DeviceUtils.dp2Px(context, 10f)
            rightMargin = DeviceUtils.dp2Px(context, 10f)
        }.let {
            addView(location, it)
        }
        filterText = TextView(context).apply {
            setBackgroundColor(Color.parseColor("#80000000"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(Color.WHITE)
            setPadding(20, 20, 20, 20)
        }
        // Constraining all four sides to the parent centres the filter label.
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            leftToLeft = 0
            topToTop = 0
            rightToRight = 0
            bottomToBottom = 0
        }.let {
            addView(filterText, it)
        }
    }

    fun setContent(media: VoiceimgMediaModel) {
        this.media = media
        image.visibility = View.VISIBLE
        imageSquare.visibility = View.GONE
        location.visibility = View.GONE
        filterText.visibility = View.GONE
        // Every load returns to the full-size view, so a reload after confirmCrop leaves square
        // mode.
        isSquare = false
        // media type 2 is a gif: shown as-is and not editable
        if (media.mediaType == 2) {
            editable = false
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            image.loadGif(media.filePath)
        } else {
            editable = true
            image.scaleType = ImageView.ScaleType.MATRIX
            image.loadImage(media.filePath, object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    // Returning false in both callbacks lets Glide go on with its default handling
                    // of the request.
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    (resource as BitmapDrawable).bitmap.let {
                        // The filter is applied only once this bitmap exists, because setFilter
                        // reads sourceBitmap.
                        sourceBitmap = it
                        image.setImageContent(it, location)
                        setFilter(media.chooseFilterType)
                    }
                    return false
                }

            })
        }
    }

    fun setLocationVisable(visable: Boolean) {
        image.setLocationVisable(visable)
    }

    fun setFilter(type: ImageFilterType) {
        doAsync {
            // A new GPUImage per call renders the filter off the main thread; only the finished
            // bitmap is handed to the UI thread.
            val gpuImage = GPUImage(context)
            gpuImage.setFilter(type.getFilter())
            gpuImage.setImage(sourceBitmap)
            gpuImage.bitmapWithFilterApplied.let { bitmap ->
                uiThread {
                    image.setImageContent(bitmap, location)
                    filterText.text = type.toString()
                    filterText.visibility = View.VISIBLE
                    // The label hides 500 ms later. Each call schedules its own hide, so a hide
                    // left over from an earlier call can cut a newer label short.
                    filterText.postDelayed({
                        filterText.visibility = View.GONE
                    }, 500)
                }
            }
        }
    }

    fun rotateBy(de: Float) {
        // Rotation goes to whichever view is currently visible.
        if (isSquare) {
            imageSquare.rotateBy(de)
        } else {
            image.rotateBy(de)
        }
    }

    /**
     * 确认裁切操作
     */
    fun confirmCrop(): VoiceimgMediaModel {
        if (isSquare) {
            imageSquare.cropAsSquare().let {
                // The file name is the current time in milliseconds under the image cache
                // directory, written as a JPEG at quality 100.
                val file = File(FileUtil.getImageCachePath() + "/" + System.currentTimeMillis().toString() + ".jpg")
                FileOutputStream(file).use { out -> it.compress(Bitmap.CompressFormat.JPEG, 100, out) }
                media.filePath = file.absolutePath
                // Reloading decodes the saved crop as the new source and reapplies
                // media.chooseFilterType.
                setContent(media)
            }
        } else {
            // The crop is cut from the unfiltered source, as the file must be: the filter is
            // applied to it again on reload and when publishing.
            image.setImageBitmap(sourceBitmap)
            image.crop().let {
                val file = File(FileUtil.getImageCachePath() + "/" + System.currentTimeMillis().toString() + ".jpg")
                FileOutputStream(file).use { out -> it.compress(Bitmap.CompressFormat.JPEG, 100, out) }
                media.filePath = file.absolutePath
                setContent(media)
            }
        }
        // Hides the location view after either crop path.
        setLocationVisable(false)
        return media
    }

    fun cancelCrop() {
        // Only the full-size view is reset; the square view keeps its content but is hidden.
        image.reset()
        image.visibility = View.VISIBLE
        imageSquare.visibility = View.GONE
        isSquare = false

        setLocationVisable(false)
    }

    /**
     * 裁切1:1
     */
    fun cropAsSquare() {
        // A second call undoes square mode: the full view comes back, gets its location request
        // and is reset.
        if (isSquare) {
            imageSquare.visibility = View.GONE
            image.visibility = View.VISIBLE
            isSquare = false
            image.requestLocation()
            image.reset()
        } else {
            // The square bitmap is cut from what the full view currently shows and handed to
            // imageSquare, which becomes the visible and active view.
            image.cropAsSquare().let {
                imageSquare.setImageContent(it, location)
                imageSquare.visibility = View.VISIBLE
                image.visibility = View.GONE
                isSquare = true
                imageSquare.requestLocation()
            }
        }
    }

}
