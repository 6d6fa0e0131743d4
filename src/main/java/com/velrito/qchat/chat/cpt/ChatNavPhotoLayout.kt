/*
 * A fixed-height panel that shows a horizontal strip of recent photos from the activity's shared
 * PhotoViewModel and lets the user pick, preview and send them. attach must be called before the
 * posted block in init runs, because that block reads activity to obtain the view model and
 * observe its photo and selection LiveData. Row taps and badge taps feed the view model, and the
 * bar buttons either invoke the host callbacks or post an EventBus send event. While attached to a
 * window, it answers shared-element return requests from the preview by posting the thumbnail's
 * window bounds.
 */
package com.velrito.qchat.chat.cpt

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.util.Pair
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.repeatClickLock
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.photo.PreviewPhotoFragment
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel

import kotlinx.android.synthetic.main.cpt_chat_nav_photo_layout.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatNavPhotoLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Set only through attach; the posted init block and the row click handlers read it, so attach
     * has to come first.
     */
    private lateinit var activity: AppCompatActivity
    private val adapter = PhotoAdapter()

    /**
     * Assigned inside the posted init block, so onClick and bind can use it only after that block
     * has run.
     */
    private lateinit var viewModel: PhotoViewModel

    fun attach(activity: AppCompatActivity) {
        this.activity = activity
    }

    init {
        View.inflate(context, R.layout.cpt_chat_nav_photo_layout, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        photo_list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // A zero change duration makes the notifyItemChanged calls from selection updates redraw
        // badges at once instead of cross-fading.
        photo_list.itemAnimator!!.changeDuration = 0

        photo_list.adapter = adapter
        cancel.setOnClickListener(this)
        gallery.setOnClickListener(this)
        origin.setOnClickListener(this)
        send.setOnClickListener(this)
        // Send stays disabled until the selects observer sees a non-empty selection.
        send.isEnabled = false

        // Deferred with post so photo_list has a measured height to size thumbnails with, and so
        // attach has had a chance to supply activity.
        post {
            adapter.height = photo_list.height

            viewModel = ViewModelProviders.of(activity).get(PhotoViewModel::class.java)

            viewModel.getPhotos().observe(activity, Observer { photos ->
                if (photos != null) {
                    // Copies the list, drops its last element and caps the strip at 100 items; for
                    // example, 150 photos become 149, of which the first 100 are shown.
                    val photoList = ArrayList(photos)
                    photoList.removeAt(photoList.size - 1)
                    adapter.addAll(if (photoList.size > 100) photoList.subList(0, 100) else photoList)
                }
            })
            viewModel.getSelects().observe(activity, Observer { selects ->
                if (selects != null) {
                    // An empty selection rebinds every row so all badges clear; otherwise each
                    // selected photo's row is rebound so its order number refreshes.
                    if (selects.isEmpty()) {
                        adapter.notifyDataSetChanged()
                        send.isEnabled = false
                    } else {
                        selects.forEach { photo ->
                            adapter.notifyItemChanged(adapter.items.indexOf(photo))
                        }
                        send.isEnabled = true
                    }
                }
            })
        }
    }

    private var selectingPhoto: (() -> Unit)? = null

    fun selectingPhoto(selecting: () -> Unit) {
        selectingPhoto = selecting
    }

    private var clickingCancel: (() -> Unit)? = null

    fun clickingCancel(clicking: () -> Unit) {
        clickingCancel = clicking
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is forced to 36% of the device height whatever the parent asks; for example,
        // a 2000 px screen gives exactly 720 px, while the width spec passes through unchanged.
        val measureSpec = View.MeasureSpec.makeMeasureSpec((DeviceUtils.height * 0.36).toInt(), View.MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, measureSpec)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.gallery -> selectingPhoto?.invoke()
            R.id.cancel -> clickingCancel?.invoke()
            R.id.send -> {
                // The selection is copied before clear so the posted event still carries the
                // photos, together with whether the origin toggle is on.
                val photos = ArrayList(viewModel.getSelectedPhotos())
                viewModel.clear()
                clickingCancel?.invoke()
                EventBus.getDefault().post(Event("event_send_photo_message", photos, origin_check.isSelected))
            }
            // Only flips the toggle's selected state, which is read when send is pressed.
            R.id.origin -> origin_check.isSelected = !origin_check.isSelected
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregistered on detach and registered again when the view is re-attached.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, because it reads views and the RecyclerView layout state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "share_element_request_return" -> {
                // Reacts only when the request names this layout, which is the source tag each row
                // passes to PreviewPhotoFragment.
                if (TextUtils.equals(event.obj1 as String?, "ChatNavPhotoLayout")) {
                    //请求返回位置
                    val model = SharedElementModel()
                    val i = adapter.items.indexOf(event.obj2 as PhotoModel)

                    val rv = photo_list
                    val manager = rv.layoutManager as LinearLayoutManager
                    val firstPos = manager.findFirstVisibleItemPosition()
                    val lastPos = manager.findLastVisibleItemPosition()
                    val location = IntArray(2)

                    // If the photo's row is scrolled out of the visible range, model keeps no key
                    // and no position is returned.
                    when {
                        firstPos > i || lastPos < i -> {
                            //图层看不见了，不返回位置
                        }
                        else -> {
                            val itemView = photo_list.findViewHolderForAdapterPosition(i)
                            // findViewHolderForAdapterPosition can return null for an unbound row;
                            // the type check skips that case as well.
                            if (itemView is PhotoAdapter.ViewHolder) {
                                itemView.image.getLocationInWindow(location)
                                model.fromLeft = location[0]
                                model.fromTop = location[1]
                                model.fromWidth = itemView.image.measuredWidth
                                model.fromHeight = itemView.image.measuredHeight
                                model.key = "image_view"
                            }
                        }
                    }

                    // A model without a key means no on-screen position was found, so the notice
                    // is posted without a model.
                    if (TextUtils.isEmpty(model.key)) {
                        EventBus.getDefault().post(Event("share_element_notice_return_position", "PreviewPhotoFragment"))
                    } else {
                        EventBus.getDefault().post(Event("share_element_notice_return_position", "PreviewPhotoFragment", model))
                    }
                }
            }
        }
    }

    inner class PhotoAdapter : BaseAdapter<PhotoModel, PhotoAdapter.ViewHolder>() {

        /**
         * Copied from the list height once layout has run; until then it is zero and bind computes
         * zero widths from it.
         */
        var height = 0

        /**
         * Thumbnail widths are clamped between one eighth and five sixths of the device width; on
         * a 1080 px screen that is 135 to 900 px.
         */
        private val minWidth = DeviceUtils.width / 8
        private val maxWidth = DeviceUtils.width * 5 / 6

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_extension_photo, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * A 2 dp gap follows each thumbnail, except the last one, as set at the end of bind.
             */
            private val marginEnd = DeviceUtils.dp2Px(itemView.context, 2.0f)

            val image: ImageView = itemView.findViewById(com.velrito.share.R.id.image)
            private val check: TextView = itemView.findViewById(R.id.check)
            private val play: ImageView = itemView.findViewById(R.id.play)

            init {
                // Guards against taps on a row that is being removed, then passes the item to
                // viewModel.select and rebinds this row.
                check.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    viewModel.select(getItem(adapterPosition))
                    notifyItemChanged(adapterPosition)
                }

                itemView.setOnClickListener { v ->
                    val pos = adapterPosition
                    if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                    val item = getItem(pos)
                    v.repeatClickLock()
                    // Both branches pass the row position, this layout's source tag and the send
                    // action used by onClick; videos also share the play overlay as the "player"
                    // element.
                    if (item.isVideo) {
                        PreviewPhotoFragment.newInstance("", "发送", pos, "ChatNavPhotoLayout"
                                , "event_send_photo_message", 0, Pair(image, "image_view")
                                , Pair(play, "player")
                        )
                            .show(activity.supportFragmentManager, "PreviewPhotoFragment1")
                    } else {
                        PreviewPhotoFragment.newInstance("", "发送", pos, "ChatNavPhotoLayout"
                                , "event_send_photo_message", 0, Pair(image, "image_view")
                        )
                            .show(activity.supportFragmentManager, "PreviewPhotoFragment1")
                    }
                }
            }

            fun bind(photo: PhotoModel) {
                // Width follows the photo's aspect ratio at the strip height; with height 300, a
                // 4000x3000 photo gives 400, and a photo with a zero dimension gets half of
                // maxWidth.
                val width = if (photo.height == 0 || photo.width == 0) {
                    maxWidth / 2
                } else {
                    height * photo.width / photo.height
                }

                image.layoutParams.width = when {
                    width > maxWidth -> maxWidth
                    width < minWidth -> minWidth
                    else -> width
                }

                image.loadImage(photo.data, width, height)
                play.visibility = if (photo.isVideo) View.VISIBLE else View.GONE

                // The badge shows the photo's one-based place in the selection order, so the first
                // selected photo reads "1"; unselected rows have no text.
                check.isSelected = viewModel.has(photo)
                check.text = if (check.isSelected) {
                    "${viewModel.index(photo) + 1}"
                } else {
                    null
                }

                (itemView.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = if (adapterPosition == itemCount - 1) 0 else marginEnd
            }
        }
    }
}
