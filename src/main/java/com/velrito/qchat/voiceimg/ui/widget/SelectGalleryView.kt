/*
 * Shows a horizontal strip of photo thumbnails with an add button and a count label, inside a
 * ConstraintLayout. setGallery loads the list and moves the selection back to the first item.
 * Tapping a thumbnail moves currentIndex, redraws the old and new rows and calls the listener.
 * setGalleryItem replaces the selected entry. Each list change and each measure pass recomputes
 * the widest the recycler may grow, so the add button and count stay on screen.
 */
package com.velrito.qchat.voiceimg.ui.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.loadImageWithFilter
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.voiceimg.model.VoiceimgMediaModel

import org.jetbrains.anko.dip

class SelectGalleryView : ConstraintLayout {
    /**
     * Set through setOnPhotoSelectedListener; a tap on add or on a thumbnail before that throws
     * UninitializedPropertyAccessException, because the field is lateinit.
     */
    private lateinit var listener: OnPhotoSelectedListener
    private var currentIndex = 0
    /**
     * When the adapter holds exactly this many items, handleAddView hides the add button.
     */
    private val maxImgCount = 9

    private var recycler: RecyclerView
    private var recyclerWrapper: RelativeLayout
    /**
     * Zero means no cap; handleAddView sets it, and the recycler's onMeasure reads it.
     */
    private var recyclerMaxWidth = 0
    private var count: TextView
    private var add: ImageView
    private var adapter: SelectGalleryAdapter

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet){
        // When a cap is set, the width is limited to at most recyclerMaxWidth, and the height is
        // always fixed at exactly 55dp whatever the parent asks.
        recycler = object : RecyclerView(context){
            override fun onMeasure(widthSpec: Int, heightSpec: Int) {
                var width = widthSpec
                if(recyclerMaxWidth > 0){
                    width = View.MeasureSpec.makeMeasureSpec(recyclerMaxWidth, View.MeasureSpec.AT_MOST)
                }
                super.onMeasure(width, View.MeasureSpec.makeMeasureSpec(dip(55), View.MeasureSpec.EXACTLY))
            }
        }
        recyclerWrapper = RelativeLayout(context)
        count = TextView(context)
        add = ImageView(context).apply {
            setPadding(20, 20, 20,20)
        }
        add.id = R.id.select_gallery_add
        add.setImageResource(R.drawable.svg_chat_nav_more)
        add.scaleType = ImageView.ScaleType.FIT_CENTER
        add.setBackgroundResource(R.drawable.bg_img_select_add)
        add.setOnClickListener {
            listener.onPhotoAdd()
        }

        recyclerWrapper.id = R.id.select_gallery_recycler_wrapper
        recycler.id = R.id.select_gallery_recycler
        count.id = R.id.select_gallery_count

        val recyclerLP = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        recyclerLP.addRule(RelativeLayout.CENTER_VERTICAL)
        recyclerWrapper.addView(recycler, recyclerLP)

        val addLp = RelativeLayout.LayoutParams(DeviceUtils.dp2Px(context, 45f), DeviceUtils.dp2Px(context, 45f))
        addLp.addRule(RelativeLayout.CENTER_VERTICAL)
        // The recycler wraps its content, so with few thumbnails the add button sits right after
        // the last one instead of at the far edge.
        addLp.addRule(RelativeLayout.RIGHT_OF, recycler.id)
        addLp.leftMargin = 10
        addLp.rightMargin = 10
        recyclerWrapper.addView(add, addLp)


        // The wrapper spans from the parent's left edge to the count label's left edge.
        val passwordLP = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        passwordLP.rightMargin = 10
        passwordLP.rightToLeft = count.id
        passwordLP.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
        passwordLP.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        passwordLP.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID

        val textLP = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textLP.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        textLP.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        textLP.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        textLP.rightMargin = 20
        count.gravity = Gravity.CENTER


        recycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recycler.setHasFixedSize(false)
        // With no animator, the notifyItemChanged calls that move the highlight rebind rows
        // without a change animation.
        recycler.itemAnimator = null
        adapter = SelectGalleryAdapter()
        recycler.adapter = adapter


        addView(recyclerWrapper, passwordLP)
        addView(count, textLP)
    }

    /**
     * Rebinds a single row, for example after the caller edits the selected item in place.
     */
    fun notifyItemChanged(item: Int){
        recycler.adapter?.notifyItemChanged(item)
    }


    /**
     * The children are measured first so handleAddView reads current widths. add and count get a
     * zero spec, which is UNSPECIFIED, so they report their natural size. super.onMeasure then
     * measures the recycler under the new cap.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChild(recyclerWrapper, widthMeasureSpec,heightMeasureSpec)
        measureChild(add, 0,0)
        measureChild(count, 0,0)
        handleAddView()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // Hides the add button when full and limits the recycler width so the add button and count stay visible
    private fun handleAddView(){
        // Example: wrapper 300, add 90, add margins 10+10, count 30, count margins 0+20. Not full
        // gives 300-110-30-20=140. Full gives 300-20-30-20=230. When called from the adapter, this
        // uses the widths from the last measure pass.
        val addLp = add.layoutParams as MarginLayoutParams
        var addSpace = 0
        if(adapter.items.size ==  maxImgCount){
            add.visibility = View.GONE
            addSpace = addLp.leftMargin + addLp.rightMargin
        }else{
            add.visibility = View.VISIBLE
            addSpace = add.measuredWidth + (addLp.leftMargin + addLp.rightMargin)
        }

        val countLp = count.layoutParams as MarginLayoutParams
        recyclerMaxWidth = recyclerWrapper.measuredWidth - addSpace - count.measuredWidth - (countLp.leftMargin + countLp.rightMargin)
    }

    /**
     * The count label shows the size of the list passed in, and the highlight returns to index 0.
     */
    fun setGallery(photos: ArrayList<VoiceimgMediaModel>){
        currentIndex = 0
        adapter.reset(photos)
        count.text = "${photos.size}"
    }

    /**
     * Overwrites the entry at the selected index; the adapter's set override then recomputes the
     * width cap.
     */
    fun setGalleryItem(item: VoiceimgMediaModel){
        adapter.set(currentIndex, item)
    }

    /**
     * This is the position the listener's onPhotoSelected refers to, because currentIndex is
     * updated before that callback.
     */
    fun getCurrentPhoto():Int{
        return currentIndex
    }

    inner class SelectGalleryAdapter : BaseAdapter<VoiceimgMediaModel, RecyclerView.ViewHolder>() {
        private  var TYPE_NORMAL = 0
        private  val TYPE_ADD = 1

        /**
         * The new list may reach or leave the nine-item limit, so the add button and width cap are
         * recomputed right after the base reset.
         */
        override fun reset(collection: Collection<VoiceimgMediaModel>) {
            super.reset(collection)
            this@SelectGalleryView.handleAddView()
        }

        override fun set(index: Int, item: VoiceimgMediaModel) {
            super.set(index, item)
            this@SelectGalleryView.handleAddView()
        }

        /**
         * Every position reports TYPE_NORMAL, so each row is created and bound as a thumbnail.
         */
        override fun getItemViewType(position: Int): Int {
            return TYPE_NORMAL
        }

        override fun getItemId(position: Int): Long {
            return super.getItemId(position)
        }

        override fun getItemCount(): Int = items.size


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return if(viewType == TYPE_NORMAL){
                val view = LayoutInflater.from(context).inflate(R.layout.item_select_galley,parent,false)
                SelectGalleryHolder(view)
            }else{
                val view = LayoutInflater.from(context).inflate(R.layout.item_select_galley_add,parent,false)
                SelectGalleryAddHolder(view)
            }
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if(getItemViewType(position) == TYPE_NORMAL){
                val item = getItem(position) as VoiceimgMediaModel

                val galleryHolder = holder as SelectGalleryHolder
                // Items with mediaType 3 load from filePath and show the play overlay. The others
                // load their preview with the chosen filter and hide the overlay.
                if(item.mediaType == 3){
                    galleryHolder.image.loadImage(item.filePath)
                    galleryHolder.play.visibility = View.VISIBLE
                }else{
                    galleryHolder.image.loadImageWithFilter(item.preview?.get(), item.chooseFilterType)
                    galleryHolder.play.visibility = View.GONE
                }

                // The selected row's root image is set to yellow, and every other row's to
                // transparent, which marks the selection.
                if(position == currentIndex){
                    galleryHolder.root.setImageResource(R.color.yellow)
                }else{
                    galleryHolder.root.setImageResource(R.color.transparent)
                }

                // The listener keeps the position from bind time. Example: selection at 2, tap row
                // 5 sets currentIndex to 5 and rebinds rows 5 and 2, so the yellow moves before
                // the listener is told. Tapping the row that is already selected does nothing.
                galleryHolder.root.setOnClickListener {
                    if(position != currentIndex){
                        val temp = currentIndex
                        currentIndex = position
                        notifyItemChanged(currentIndex)
                        notifyItemChanged(temp)
                        listener.onPhotoSelected()
                    }
                }
            }else if(getItemViewType(position) == TYPE_ADD){
                (holder as SelectGalleryAddHolder).add.setOnClickListener {
                    listener.onPhotoAdd()
                }
            }
        }
    }

    /**
     * Finds the highlight root, the thumbnail image and the play overlay. The image id comes from
     * the share module's R.
     */
    inner class SelectGalleryHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var root  = itemView!!.findViewById<ImageView>(R.id.select_gallery_root)
        var image = itemView!!.findViewById<ImageView>(com.velrito.share.R.id.image)
        var play  = itemView!!.findViewById<ImageView>(R.id.play)
    }

    inner class SelectGalleryAddHolder(itemView: View) :  RecyclerView.ViewHolder(itemView){
        var add = itemView!!.findViewById<View>(R.id.add)
    }

    /**
     * This must be called before the user can tap; the add button and thumbnails call into the
     * listener with no null check.
     */
    fun setOnPhotoSelectedListener(listener: OnPhotoSelectedListener){
        this.listener = listener
    }
    /**
     * onPhotoSelected fires only when the selection really changes. onPhotoAdd fires from the add
     * button.
     */
    interface OnPhotoSelectedListener {
        fun onPhotoSelected()
        fun onPhotoAdd()
    }
}
