package com.velrito.qchat.voiceimg.ui.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForGrid
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.model.VoiceimgModelImpl

import org.jetbrains.anko.doAsync

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The three-column gallery form of the voice image list: square covers grouped under a date
 * header per day. It takes the same add/remove/reset calls, with the same positions, as the other
 * voice image adapters; it keeps those models itself and rebuilds its rows (headers and models)
 * off the main thread with VoiceimgGalleryProcessDataTask after every change.
 */
class VoiceimgGalleryAdapter : BaseAdapter<Any, RecyclerView.ViewHolder>() {

    /**
     * Formats a model's createdTime into its header text. One formatter per thread, because the
     * rows are built on background threads and SimpleDateFormat is not thread-safe.
     */
    val formator: SimpleDateFormat
        get() = FORMATOR.get()

    private val models = arrayListOf<VoiceimgModel>()

    /**
     * Counts rebuilds, so a slower earlier rebuild cannot overwrite the rows of a later one.
     */
    private var generation = 0

    override fun add(item: Any) {
        models.add(item as VoiceimgModel)
        processData()
    }

    override fun add(location: Int, item: Any) {
        models.add(location, item as VoiceimgModel)
        processData()
    }

    override fun addAll(collection: Collection<Any>) {
        models.addAll(collection.filterIsInstance<VoiceimgModel>())
        processData()
    }

    override fun addAll(location: Int, collection: Collection<Any>) {
        models.addAll(location, collection.filterIsInstance<VoiceimgModel>())
        processData()
    }

    override fun set(index: Int, item: Any) {
        models[index] = item as VoiceimgModel
        processData()
    }

    override fun reset(collection: Collection<Any>) {
        models.clear()
        models.addAll(collection.filterIsInstance<VoiceimgModel>())
        processData()
    }

    override fun remove(item: Any) {
        models.remove(item)
        processData()
    }

    override fun remove(location: Int) {
        models.removeAt(location)
        processData()
    }

    override fun clear() {
        models.clear()
        processData()
    }

    private fun processData() {
        val current = ++generation
        val data = ArrayList(models)
        doAsync {
            VoiceimgGalleryProcessDataTask(this@VoiceimgGalleryAdapter, data) { rows ->
                if (current == generation) {
                    showRows(rows)
                }
            }.invoke(this)
        }
    }

    private fun showRows(rows: List<Any>) {
        super.reset(rows)
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position) is VoiceimgModelImpl) TYPE_HEADER else TYPE_ITEM
    }

    /**
     * Headers span the whole row of the grid the list uses.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (getItemViewType(position) == TYPE_HEADER) manager.spanCount else 1
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val density = context.resources.displayMetrics.density
        return if (viewType == TYPE_HEADER) {
            val text = TextView(context)
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            text.setTextColor(Color.BLACK)
            val padding = (10 * density).toInt()
            text.setPadding((2 * density).toInt(), padding, 0, padding)
            text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            HeaderHolder(text)
        } else {
            val cell = SquareLayout(context)
            val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val margin = (2 * density).toInt()
            lp.setMargins(margin, margin, margin, margin)
            cell.layoutParams = lp
            val image = ImageView(context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            cell.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val play = ImageView(context)
            play.setImageResource(android.R.drawable.ic_media_play)
            cell.addView(play, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            ItemHolder(cell, image, play)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (holder is HeaderHolder && item is VoiceimgModelImpl) {
            holder.text.text = item.time
        } else if (holder is ItemHolder && item is VoiceimgModel) {
            holder.bind(item)
        }
    }

    class HeaderHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    class ItemHolder(itemView: View, private val image: ImageView, private val play: ImageView) : RecyclerView.ViewHolder(itemView) {
        fun bind(model: VoiceimgModel) {
            // The first content is the cover; for a video its image is the video's cover.
            val content = model.contents?.firstOrNull()
            image.loadForGrid(content?.image)
            play.visibility = if (TextUtils.isEmpty(content?.video)) View.GONE else View.VISIBLE
            itemView.setOnClickListener(VoiceimgGalleryBindClickListener(model))
        }
    }

    /**
     * A cell as tall as it is wide.
     */
    private class SquareLayout(context: Context) : FrameLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1

        private val FORMATOR = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                return SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
            }
        }
    }
}
