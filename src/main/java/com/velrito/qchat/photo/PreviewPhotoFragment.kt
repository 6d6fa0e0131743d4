/*
 * Shows a full-screen dialog that pages through photos and videos from an activity-scoped
 * PhotoViewModel, lets the user check items into that model's selection, and mirrors the selection
 * in a horizontal thumbnail strip. onCreate reads arguments or saved state, and onViewCreated
 * turns the view model's list into pages. Every page change or check tap then refreshes the check
 * badge and the strip highlight together. Pages come from fixed pools of four image and four video
 * holders, chosen by position modulo four. The opening page starts a shared-element enter
 * animation once its image loads; closing posts a return request on EventBus and waits for a reply
 * to animate out, with a 300 ms fallback dismiss.
 */
package com.velrito.qchat.photo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.util.Pair
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.requireView
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.ImageLoader
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.widget.MyVideoView
import com.velrito.qchat.common.widget.sharedelement.SharedElementLayout
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.gallery.gallerypager.BaseAnimCloseViewPager
import com.velrito.qchat.gallery.gallerypager.ScaleViewPager
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgEditActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * All state sits in fields filled by initData, so nothing that reads them may run before onCreate.
 * The pager, the check button and the thumbnail strip hold no shared model of their own; they are
 * kept in step only by calling changeSelectedForCheck and
 * changeSelectPhotoFormPreviewSelectPhotoAdapter after each page change or selection.
 */
class PreviewPhotoFragment : DialogFragment() {
    /**
     * The same keys are read from arguments and from saved state, so onSaveInstanceState has to
     * write every one of them for a recreated fragment to reopen the same way.
     */
    companion object {
        /**
         * Also compared with event.obj1 in onEventBus, so a return reply is acted on only when it
         * names this fragment.
         */
        const val TAG = "PreviewPhotoFragment"
        const val KEY_ID = "id"
        const val KEY_SHARED_ELEMENTS = "shared_element"
        const val KEY_ACTION = "action"
        const val KEY_USE = "use"
        const val KEY_INDEX = "index"
        const val KEY_SHARED_ELEMENTS_PLAYER = "player"
        /**
         * Name under which the current page's view is registered with SharedElementLayout, both
         * for the enter animation and for the return animation.
         */
        const val KEY_SHARED_ELEMENTS_IMAGE_VIEW = "image_view"
        const val USE_MULTI_SELECT_PHOTO_FRAGMENT = "MultiSelectPhotoFragment"
        /**
         * When use equals this value, the out animation is set up with the Bottom fallback in
         * onEventBus.
         */
        const val USE_CHAT_NAV_PHOTO_LAYOUT = "ChatNavPhotoLayout"
        const val KEY_SELECT_TYPE = "select_type"
        const val ARGUMENT_CONFIRM_TEXT = "confirmText"
        //0,all,1,only one video
        const val SELECT_TYPE_ALL_VIDEO = 0
        /**
         * Under this type a check tap on a video of at most 10 s returns that one video at once
         * and closes; images still go through select().
         */
        const val SELECT_TYPE_ONE_VIDEO = 1
        /**
         * Hides the check on videos and stops videos from autoplaying when their page is selected.
         */
        const val SELECT_TYPE_NO_VIDEO = 2
        /**
         * Hides the check on images, and image taps on the check are ignored.
         */
        const val SELECT_TYPE_NO_IMAGE = 3


        /**
         * Packs everything into a Bundle, since the fragment may be recreated from it. A null or
         * empty dataId makes the fragment observe the view model's live photo list instead of
         * loading a fixed list by id. Each Pair must have a non-null view and name, or the !!
         * below throws.
         */
        fun newInstance(
            dataId: String? = null,
            confirmText: String? = null,
            index: Int,
            use: String,
            action: String,
            selectVideoType: Int,
            vararg sharedElements: Pair<View, String>
        ): PreviewPhotoFragment {
            val result = PreviewPhotoFragment()
            val bundle = Bundle()
            bundle.putString(KEY_ID, dataId)
            bundle.putString(ARGUMENT_CONFIRM_TEXT, confirmText)
            bundle.putInt(KEY_INDEX, index)
            bundle.putString(KEY_USE, use)
            bundle.putString(KEY_ACTION, action)
            bundle.putInt(KEY_SELECT_TYPE, selectVideoType)
            val list = ArrayList<SharedElementModel>()
            for (sharedElement in sharedElements) {
                // Turns each view/name pair into a parcelable model so the list can live in the
                // Bundle.
                val createSharedElementModel = SharedElementModel.CREATOR.createSharedElementModel(
                    sharedElement.first!!,
                    sharedElement.second!!
                )
                list.add(createSharedElementModel)
            }
            bundle.putParcelableArrayList(KEY_SHARED_ELEMENTS, list)
            result.arguments = bundle
            return result
        }
    }

    /**
     * Sent back in the return request from onBackPressed, so the caller can tell which source
     * layout should supply the return target.
     */
    private lateinit var use: String
    private lateinit var action: String
    /**
     * Handed to SharedElementLayout in onViewCreated; on save, the layout's current list is
     * written rather than this field.
     */
    private lateinit var sharedElements: ArrayList<SharedElementModel>
    private var confirmText: String? = null
    @Suppress("PrivatePropertyName")
    private var dataId: String? = null
    /**
     * Opening page. The image loaders also compare it with a holder's position to pick the one
     * page that starts the enter animation.
     */
    private var index: Int = 0
    private var selectType: Int = SELECT_TYPE_ALL_VIDEO
    private lateinit var viewModel: PhotoViewModel
    private lateinit var adapter: MyAdapter
    /**
     * Holds only entries with a non-null data path, so its indices are the pager positions used by
     * getViewHolder and every click handler.
     */
    private var photoList: MutableList<PhotoModel> = ArrayList()
    /**
     * Tapping a thumbnail moves the pager to that item. An item not found in photoList gives
     * indexOf -1 and is ignored. Setting currentItem fires onPageSelected, which then updates the
     * check and the strip highlight.
     */
    private var previewSelectPhotoAdapter: PreviewSelectPhotoAdapter =
        PreviewSelectPhotoAdapter {
            val indexOf = photoList.indexOf(it)
            val size = photoList.size
            if (indexOf < 0 || size <= indexOf) {
                return@PreviewSelectPhotoAdapter
            }

            val viewPager: ViewPager = requireView().findViewById(R.id.viewpager)
            viewPager.currentItem = indexOf
        }
    private var playerManager = PlayerManager()

    /**
     * initData has to run before anything reads the fields. The view model is scoped to the
     * activity, so the selection is shared with the screen that opened this dialog; a detached
     * fragment throws here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.PreviewPhotoFragmentStyle)
        initData(savedInstanceState)
        viewModel = ViewModelProviders.of(activity ?: throw Exception("Invalid Activity"))
            .get(PhotoViewModel::class.java)
    }

    /**
     * Saved state wins over arguments, so a recreated dialog keeps the page it was on instead of
     * the opening index. use, action and the shared element list must be present in whichever
     * bundle is read.
     */
    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            use = savedInstanceState.getString(KEY_USE)
            action = savedInstanceState.getString(KEY_ACTION)
            confirmText = savedInstanceState.getString(ARGUMENT_CONFIRM_TEXT)
            dataId = savedInstanceState.getString(KEY_ID)
            // A missing key keeps the field's current value, 0.
            index = savedInstanceState.getInt(KEY_INDEX, index)
            sharedElements = savedInstanceState.getParcelableArrayList(KEY_SHARED_ELEMENTS)
            selectType = savedInstanceState.getInt(KEY_SELECT_TYPE, selectType)
        } else {
            use = arguments!!.getString(KEY_USE)
            action = arguments!!.getString(KEY_ACTION)
            confirmText = arguments!!.getString(ARGUMENT_CONFIRM_TEXT)
            sharedElements = arguments!!.getParcelableArrayList(KEY_SHARED_ELEMENTS)
            index = arguments!!.getInt(KEY_INDEX, index)
            selectType = arguments!!.getInt(KEY_SELECT_TYPE, selectType)
            dataId = arguments!!.getString(KEY_ID)
        }
    }

    /**
     * Once the adapter exists, the pager's current page is saved as the index, so a recreated
     * dialog reopens there rather than at the first opening page. The view has to exist here,
     * since both the pager and the shared element layout are read from it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_USE, use)
        outState.putString(KEY_ACTION, action)
        outState.putString(ARGUMENT_CONFIRM_TEXT, confirmText)
        outState.putString(KEY_ID, dataId)
        outState.putInt(
            KEY_INDEX,
            if (::adapter.isInitialized) requireView().findViewById<ViewPager>(R.id.viewpager).currentItem else index
        )
        outState.putInt(KEY_SELECT_TYPE, selectType)
        outState.putParcelableArrayList(
            KEY_SHARED_ELEMENTS,
            requireView().findViewById<SharedElementLayout>(R.id.share_element).sharedElements
        )
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_preview_photo, container, false)
    }

    /**
     * The shared elements are given to the layout before any page is bound, because binding the
     * opening page registers its view and starts the enter animation. EventBus registration is
     * paired with unregister in onDestroy, not onDestroyView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a confirmText argument the button falls back to a fixed label.
        requireView().findViewById<LargeButton>(R.id.send).text = confirmText ?: "确定"
        requireView().findViewById<SharedElementLayout>(R.id.share_element)
            .sharedElements = sharedElements
        if (dataId.isNullOrEmpty()) {
            // Each non-null emission rebuilds the pages and resets the strip; the observer stops
            // with this fragment's lifecycle.
            viewModel.getPhotos().observe(this, Observer { list ->
                list?.let {
                    initPhotoList(it)
                }
            })
        } else {
            // With an id, the list is fetched once and is not observed for later changes.
            initPhotoList(viewModel.getPhotos(dataId!!))
        }
        initClick()

        // The artwork toggle starts off on each new view; its state travels with the result as the
        // Event's third value.
        requireView().findViewById<TextView>(R.id.artwork).isSelected = false
        // Send is enabled only while something is selected, which also keeps the empty case away
        // from the send handler.
        requireView().findViewById<LargeButton>(R.id.send).isEnabled =
            viewModel.getSelectedPhotos().isNotEmpty()
        requireView().findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        EventBus.getDefault().register(this)
    }

    /**
     * Pages and thumbnails are built from the opening index, so index must be within photos. The
     * lists end with the grid's summary row, which has no file and so gets no page.
     */
    private fun initPhotoList(photos: ArrayList<PhotoModel>) {
        // photos is copied into photoList rather than kept, so later changes to the passed list do
        // not shift the pager positions.
        photoList.clear()
        photoList.addAll(photos.filter { it.data != null })
        // Sets the adapter and current page; it must come first because getViewHolder reads the
        // adapter it creates.
        initViewPager()
        changeSelectedForCheck(index)


        // Without an item animator, the repeated reset and notifyItemChanged calls redraw items
        // without change animations.
        requireView().findViewById<RecyclerView>(R.id.select_photos).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.select_photos).adapter =
            previewSelectPhotoAdapter
        requireView().findViewById<RecyclerView>(R.id.select_photos).layoutManager =
            LinearLayoutManager(context!!, RecyclerView.HORIZONTAL, false)
        // The strip is filled with the current selection before the opening item is highlighted,
        // so the highlight is looked up in the new list.
        previewSelectPhotoAdapter.reset(viewModel.getSelectedPhotos())
        changeSelectPhotoFormPreviewSelectPhotoAdapter(index)
    }

    private fun initClick() {
        // Acts on whatever page the pager shows now, not on the page the check was last updated
        // for.
        requireView().findViewById<TextView>(R.id.check).setOnClickListener {
            val photoModel = photoList[requireView().findViewById<ViewPager>(R.id.viewpager)
                .currentItem]
            if (!photoModel.isVideo) {
                if (selectType == SELECT_TYPE_NO_IMAGE) {
                    return@setOnClickListener
                } else {
                    select()
                }
            } else {
                when (selectType) {
                    SELECT_TYPE_ONE_VIDEO -> {

                        // Only videos up to 10,000 ms are returned here: for example, 9,500 ms
                        // posts the video and closes, while 10,001 ms does nothing, and its check
                        // is hidden anyway by changeSelectedForCheck. For videos under
                        // SELECT_TYPE_NO_VIDEO or SELECT_TYPE_NO_IMAGE no branch below matches, so
                        // the tap does nothing.
                        if (photoModel.duration <= 10 * 1000) {
                            // The selection is cleared before posting, and the single PhotoModel
                            // is sent instead of a list.
                            viewModel.clear()
                            EventBus.getDefault().post(
                                Event(
                                    action,
                                    photoModel,
                                    requireView().findViewById<TextView>(R.id.artwork).isSelected
                                )
                            )
                            // Both popBackStack and dismiss run, so the dialog closes whether it
                            // was shown through a transaction on the back stack or not.
                            fragmentManager?.popBackStack()
                            dismiss()
                        }
                    }
                    SELECT_TYPE_ALL_VIDEO -> {
                        select()
                    }
                }

            }

        }
        requireView().findViewById<TextView>(R.id.artwork).setOnClickListener {
            requireView().findViewById<TextView>(R.id.artwork).isSelected =
                    !requireView().findViewById<TextView>(R.id.artwork).isSelected
        }
        // The selection is copied into a new list before viewModel.clear() runs, so the posted
        // list does not depend on what clear does to the list that getSelectedPhotos returned.
        requireView().findViewById<LargeButton>(R.id.send).setOnClickListener {
            val photos = viewModel.getSelectedPhotos()
            val data = ArrayList(photos)
            // For this action the selected paths open the editor. Nothing is cleared, posted or
            // dismissed, so the preview stays open underneath.
            if (action == "event_create_voiceimg") {
                val imagePath = data.map { it.data } as ArrayList<String>
                if (imagePath.isNotEmpty()) {
                    VoiceimgEditActivity.launch(activity!!, imagePath)
                }
                return@setOnClickListener
            }

            // Every other action posts the copied list with the artwork flag and closes the
            // dialog.
            viewModel.clear()
            EventBus.getDefault().post(
                Event(
                    action,
                    data,
                    requireView().findViewById<TextView>(R.id.artwork).isSelected
                )
            )
            fragmentManager?.popBackStack()
            dismiss()
        }
    }

    /**
     * Passes the current page's item to viewModel.select; a false result shows a toast formatted
     * with getMaxSelectCount. Whatever the result, the send button, the strip contents, the check
     * badge and the strip highlight are then refreshed from the view model in that order. The
     * strip is reset before the highlight so the highlighted position is looked up in the new
     * list.
     */
    private fun select() {
        val photoModel = photoList[requireView().findViewById<ViewPager>(R.id.viewpager)
            .currentItem]
        val select = viewModel.select(photoModel)
        if (!select) {
            QChatToast.getInstance()
                .show(String.format(context!!.getString(R.string.no_can_select_photo), viewModel.getMaxSelectCount()))
        }
        requireView().findViewById<LargeButton>(R.id.send).isEnabled =
            viewModel.getSelectedPhotos().isNotEmpty()
        previewSelectPhotoAdapter.reset(viewModel.getSelectedPhotos())
        changeSelectedForCheck(requireView().findViewById<ViewPager>(R.id.viewpager).currentItem)
        changeSelectPhotoFormPreviewSelectPhotoAdapter(
            requireView().findViewById<ViewPager>(
                R.id.viewpager
            ).currentItem
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in onViewCreated.
        EventBus.getDefault().unregister(this)
    }

    /**
     * The badge shows the item's 1-based place in the selection: view-model index 0 shows "1", and
     * an unselected item shows no text. The check is hidden when the item is a video under
     * SELECT_TYPE_NO_VIDEO, a video longer than 10 s under any type, or an image under
     * SELECT_TYPE_NO_IMAGE. INVISIBLE keeps its layout space, so the bar does not shift between
     * pages.
     */
    private fun changeSelectedForCheck(index: Int) {
        val photoModel = photoList[index]
        requireView().findViewById<TextView>(R.id.check).isSelected = viewModel.has(photoModel)
        requireView().findViewById<TextView>(R.id.check).text =
                if (requireView().findViewById<TextView>(R.id.check).isSelected)
                    "${viewModel.index(photoModel) + 1}" else null
        if ((selectType == SELECT_TYPE_NO_VIDEO && photoList[index].isVideo) ||
            (photoList[index].isVideo && photoList[index].duration > 10 * 1000) ||
            (selectType == SELECT_TYPE_NO_IMAGE && !photoList[index].isVideo)
        ) {
            requireView().findViewById<TextView>(R.id.check).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.check).visibility = View.VISIBLE
        }
    }

    /**
     * Both the old and the new highlighted positions are redrawn, so the thumbnail that loses the
     * highlight is updated as well as the one that gains it.
     */
    private fun changeSelectPhotoFormPreviewSelectPhotoAdapter(position: Int) {
        val oldPosition = previewSelectPhotoAdapter.getSelect()
        previewSelectPhotoAdapter.setSelect(photoList[position])
        val select = previewSelectPhotoAdapter.getSelect()
        previewSelectPhotoAdapter.notifyItemChanged(oldPosition)
        previewSelectPhotoAdapter.notifyItemChanged(select)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViewPager() {
        // With one page kept on each side, at most three pages are live, plus one more during a
        // move. Moving from page 5 to 6 briefly keeps pages 4 to 7, which map to slots 0, 1, 2 and
        // 3 of a pool of four, so two live pages never share a holder.
        requireView().findViewById<ViewPager>(R.id.viewpager).offscreenPageLimit = 1
        adapter =
                MyAdapter()
        requireView().findViewById<ViewPager>(R.id.viewpager).adapter = adapter
        // Set after the adapter, so the opening page is the first one shown.
        requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = index
        requireView().findViewById<ViewPager>(R.id.viewpager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // A zero pixel offset means the pager has settled on position. Only then is
                    // the drag-close view updated and a video from another page paused.
                    if (positionOffsetPixels == 0) {
                        updateCurrentImageView(position)
                        playerManager.changePosition(position)
                    }
                }

                override fun onPageSelected(position: Int) {
                    changeSelectedForCheck(position)
                    changeSelectPhotoFormPreviewSelectPhotoAdapter(position)
                    val viewHolder = getViewHolder(position)
                    // Videos autoplay when their page is selected, except under
                    // SELECT_TYPE_NO_VIDEO.
                    if (viewHolder is VideoViewHolder && selectType != SELECT_TYPE_NO_VIDEO) {
                        viewHolder.video.startVideo()
                    }
                }

            })
        // The same pager view is a ScaleViewPager. A tap, or a release after a drag, runs the same
        // return path as the back key.
        requireView().findViewById<ScaleViewPager>(R.id.viewpager)
            .setAnimClose(object : BaseAnimCloseViewPager.IAnimClose {
                override fun onPictureClick() {
                    onBackPressed()
                }

                override fun onPictureRelease(view: View) {
                    onBackPressed()
                }
            })
    }

    /**
     * Gives ScaleViewPager the current page's root as the view its drag gesture moves and closes.
     */
    private fun updateCurrentImageView(position: Int) {
        val viewHolder = getViewHolder(position)

        if (viewHolder == null) {
            ViewCompat.postOnAnimation(
                requireView().findViewById(R.id.viewpager)
            ) { updateCurrentImageView(position) }
            return
        }

        requireView().findViewById<ScaleViewPager>(R.id.viewpager).setShowView(viewHolder.root)
    }

    /**
     * Each new adapter inflates its own four image and four video holders; pages borrow them by
     * position through getViewHolder instead of inflating per page.
     */
    inner class MyAdapter : PagerAdapter() {
        @SuppressLint("InflateParams")
        var imageViews: Array<ViewHolder>
        @SuppressLint("InflateParams")
        var videoViews: Array<ViewHolder>
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // The page object returned by instantiateItem is the holder's root view.
            return view == `object`
        }

        override fun getCount(): Int {
            return photoList.size
        }

        init {
            imageViews = arrayOf(
                ImageViewHolder(
                    LayoutInflater.from(context!!).inflate(
                        R.layout.gallery_pager_image_item,
                        null,
                        false
                    )
                ),
                ImageViewHolder(
                    LayoutInflater.from(context!!).inflate(
                        R.layout.gallery_pager_image_item,
                        null,
                        false
                    )
                ),
                ImageViewHolder(
                    LayoutInflater.from(context!!).inflate(
                        R.layout.gallery_pager_image_item,
                        null, false
                    )
                ),
                ImageViewHolder(
                    LayoutInflater.from(context!!).inflate(
                        R.layout.gallery_pager_image_item,
                        null, false
                    )
                )
            )

            videoViews = arrayOf(
                VideoViewHolder(
                    LayoutInflater.from(context!!).inflate(
                        R.layout.gallery_pager_video_item,
                        null,
                        false
                    )
                ),
                VideoViewHolder(
                    LayoutInflater.from(context!!).inflate(
                        R.layout.gallery_pager_video_item,
                        null,
                        false
                    )
                ),
                VideoViewHolder(
                    LayoutInflater.from(context!!).inflate(
                        R.layout.gallery_pager_video_item,
                        null, false
                    )
                ),
                VideoViewHolder(
                    LayoutInflater.from(context!!).inflate(
                        R.layout.gallery_pager_video_item,
                        null, false
                    )
                )
            )
        }

        /**
         * A holder is reused for many positions, so its position is updated and its content
         * rebound on every call. Its root is added only if it is not still attached, because
         * destroyItem can leave it in the container. data is non-null here because initPhotoList
         * filtered out null paths.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val viewHolder: ViewHolder = getViewHolder(position)
            viewHolder.position = position
            if (container.indexOfChild(viewHolder.root) < 0) {
                container.addView(viewHolder.root)
            }
            val photoModel = photoList[position]
            if (viewHolder is ImageViewHolder) {
                viewHolder.bind(photoModel.data!!)
            } else if (viewHolder is VideoViewHolder) {
                viewHolder.bind(photoModel)
            }
            return viewHolder.root
        }

        /**
         * A holder's root is removed only when it still belongs to the position being destroyed.
         * Jumping from page 0 to page 4 through the strip binds page 4 into slot 0; when page 0 is
         * later destroyed, the holder's position is already 4, so the live page stays attached. A
         * root found in neither pool is always removed.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val holder = (imageViews + videoViews).firstOrNull { it.root == `object` }
            if (holder == null || holder.position == position) {
                container.removeView(`object` as View)
            }
        }
    }

    /**
     * When playback starts, the holder registers its video with playerManager under the position
     * it is bound to at that moment.
     */
    inner class VideoViewHolder(root: View) : ViewHolder(root) {
        val video: MyVideoView = root.findViewById(R.id.video_layout)

        init {
            video.setVideoListener(object :
                MyVideoView.VideoListener {

                override fun onStart() {
                    playerManager.start(video, position)
                }
            })
        }

        /**
         * The thumbnail goes through loadImageForVideo, so the opening page's video can start the
         * enter animation.
         */
        fun bind(photoModel: PhotoModel) {
            video.setVideoData(photoModel)
            loadImageForVideo(
                video.videoThumb,
                photoModel.data!!, position, video
            )

        }
    }

    /**
     * Holds two image views, of which bind leaves only one visible; tapping either one starts the
     * return path.
     */
    private inner class ImageViewHolder(root: View) : ViewHolder(root) {
        val scaleImage: SubsamplingScaleImageView =
            root.findViewById(R.id.scale_image)
        val photoView: PhotoView = root.findViewById(R.id.photo_view)

        init {
            photoView.setOnClickListener {
                onBackPressed()
            }
            scaleImage.setOnClickListener { onBackPressed() }
        }

        /**
         * Web URLs always use PhotoView. For files, only the bounds are decoded, to read the size
         * without loading pixels. Images with more pixels than four times the screen area use the
         * tiled view: on a 1080×1920 screen the limit is 8,294,400, so a 4000×3000 file
         * (12,000,000) goes to SubsamplingScaleImageView and a 3000×2000 file (6,000,000) goes to
         * PhotoView. A file whose bounds cannot be read reports -1 for width and height, so it
         * stays under the limit.
         */
        fun bind(image: String) {
            if (Patterns.WEB_URL.matcher(image).matches()) {
                scaleImage.visibility = View.INVISIBLE
                photoView.visibility = View.VISIBLE
                loadImage(photoView, image, position)
                return
            }

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(image, options)
            if (options.outWidth * options.outHeight > DeviceUtils.width * DeviceUtils.height * 2 * 2) {
                scaleImage.visibility = View.VISIBLE
                photoView.visibility = View.INVISIBLE
                loadScaleImage(
                    scaleImage,
                    image, position
                )
            } else {
                scaleImage.visibility = View.INVISIBLE
                photoView.visibility = View.VISIBLE
                loadImage(photoView, image, position)
            }
        }
    }

    /**
     * position is the pager position the holder was last bound to; destroyItem, PlayerManager and
     * the image loaders all read it.
     */
    open class ViewHolder(internal var root: View) {
        var position = 0
    }

    /**
     * The pool is chosen by the type of the item at position and the slot by position modulo the
     * pool size: a video at position 6 gets videoViews[2]. The adapter must exist and position
     * must be inside photoList.
     */
    fun getViewHolder(position: Int): ViewHolder {
        return if (photoList[position].isVideo) {
            adapter.videoViews[position % adapter.videoViews.size]
        } else {
            adapter.imageViews[position % adapter.imageViews.size]
        }

    }


    override fun onResume() {
        super.onResume()
        // The back key acts on key-down, so one press runs onBackPressed once rather than on both
        // down and up. Every key event is reported as consumed.
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action != KeyEvent.ACTION_UP) {
                        onBackPressed()
                        return true
                    }
                }
                return true
            }

        })
    }

    /**
     * A dismiss is scheduled 300 ms ahead in case no reply comes. The request carries use and the
     * current item, so the opener can answer with the place to animate back to. Video is paused
     * before any exit animation. Each further press posts another request and schedules another
     * dismiss.
     */
    fun onBackPressed() {
        requireView().findViewById<SharedElementLayout>(R.id.share_element)
            .postDelayed(runnableFinish, 300)
        EventBus.getDefault().post(
            Event(
                "share_element_request_return", use,
                photoList[requireView().findViewById<ViewPager>(R.id.viewpager).currentItem]
            )
        )
        playerManager.destroy()
    }

    /**
     * Only the reply to this fragment is handled: obj1 must equal TAG. The visible view of the
     * current page, PhotoView or the scale image for images and the video view for videos, becomes
     * the view that animates out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "share_element_notice_return_position" -> {
                val data = event.obj1 ?: return
                if (!TextUtils.equals(data as String, TAG)) return
                val viewHolder = getViewHolder(
                    requireView().findViewById<ViewPager>(R.id.viewpager).currentItem
                )
                if (viewHolder is ImageViewHolder) {
                    val holder = viewHolder
                    if (holder.photoView.visibility == View.VISIBLE) {
                        requireView().findViewById<SharedElementLayout>(R.id.share_element)
                            .setToSharedElementsView(
                                KEY_SHARED_ELEMENTS_IMAGE_VIEW, holder.photoView
                            )
                    } else {
                        requireView().findViewById<SharedElementLayout>(R.id.share_element)
                            .setToSharedElementsView(
                                KEY_SHARED_ELEMENTS_IMAGE_VIEW, holder.scaleImage
                            )
                    }
                } else if (viewHolder is VideoViewHolder) {
                    requireView().findViewById<SharedElementLayout>(R.id.share_element)
                        .setToSharedElementsView(
                            KEY_SHARED_ELEMENTS_IMAGE_VIEW, viewHolder.video
                        )
                }

                // obj2 is the target model sent by the opener and may be null. Under
                // USE_CHAT_NAV_PHOTO_LAYOUT the out data is filled with the Bottom fallback; every
                // other use takes the default.
                val sharedElementModel = event.obj2 as SharedElementModel?
                if (use == USE_CHAT_NAV_PHOTO_LAYOUT) {
                    SharedElementModel.CREATOR.setDataForOutSharedElement(
                        sharedElementModel,
                        requireView().findViewById<SharedElementLayout>(R.id.share_element)
                            .sharedElements,
                        SharedElementModel.OutSharedElementTypeWhenNoSet.Bottom
                    )
                } else {
                    SharedElementModel.CREATOR.setDataForOutSharedElement(
                        sharedElementModel,
                        requireView().findViewById<SharedElementLayout>(R.id.share_element)
                            .sharedElements
                    )
                }
                // With no target model, the layout additionally gets setAlpha(true).
                if (sharedElementModel == null) {
                    requireView().findViewById<SharedElementLayout>(R.id.share_element)
                        .setAlpha(true)
                }

                // Once a reply has arrived, the 300 ms fallback is cancelled, and the animation
                // from 1 to 0 dismisses when it ends.
                requireView().findViewById<SharedElementLayout>(R.id.share_element)
                    .removeCallbacks(runnableFinish)
                playerManager.destroy()
                requireView().findViewById<SharedElementLayout>(R.id.share_element).startAnimator(
                    1.0f,
                    0f,
                    0,
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            dismiss()
                        }

                    })
            }
            else -> {

            }
        }
    }

    /**
     * Held in one property so that postDelayed in onBackPressed and removeCallbacks in onEventBus
     * refer to the same Runnable; otherwise the fallback could not be cancelled.
     */
    private val runnableFinish = Runnable {
        dismiss()
    }

    /**
     * Ensures the enter animation starts at most once per fragment instance: the first bind of the
     * page at index claims it, and it is never reset.
     */
    private var isStartAnim = false
    /**
     * For the opening page, the video view is registered as the shared element and the enter
     * animation from 0 to 1 starts when the thumbnail loads or fails, so a broken thumbnail does
     * not block it. Both callbacks return false, so the image loader still applies the result to
     * the view. Every other page loads the thumbnail without a listener.
     */
    fun loadImageForVideo(
        imageView: ImageView,
        image: String, position: Int, view: View
    ) {
        if (!isStartAnim && index == position) {
            isStartAnim = true
            requireView().findViewById<SharedElementLayout>(R.id.share_element)
                .setToSharedElementsView(KEY_SHARED_ELEMENTS_IMAGE_VIEW, view)
            ImageLoader.loadImage(imageView,
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        requireView().findViewById<SharedElementLayout>(R.id.share_element)
                            .startAnimator(0f, 1.0f, 0)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        requireView().findViewById<SharedElementLayout>(R.id.share_element)
                            .startAnimator(0f, 1.0f, 0)
                        return false
                    }

                }, image
            )
        } else {
            imageView.loadImage(image)
        }

    }

    /**
     * Same scheme as loadImageForVideo, except that the ImageView itself becomes the shared
     * element rather than a parent view.
     */
    fun loadImage(imageView: ImageView, image: String, position: Int) {
        val parentPosition = IntArray(2)
        imageView.getLocationInWindow(parentPosition)

        if (!isStartAnim && index == position) {
            isStartAnim = true
            requireView().findViewById<SharedElementLayout>(R.id.share_element)
                .setToSharedElementsView(KEY_SHARED_ELEMENTS_IMAGE_VIEW, imageView)
            ImageLoader.loadImage(imageView,
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        requireView().findViewById<SharedElementLayout>(R.id.share_element)
                            .startAnimator(0f, 1.0f, 0)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        requireView().findViewById<SharedElementLayout>(R.id.share_element)
                            .startAnimator(0f, 1.0f, 0)
                        return false
                    }

                }, image
            )
        } else {
            imageView.loadImage(image)
        }
    }

    /**
     * For large images the enter animation waits for onReady, or for a failed image load. The
     * listener is then cleared so that later reloads do not restart it.
     */
    fun loadScaleImage(imageView: SubsamplingScaleImageView, image: String, position: Int) {
        // The listener is set before setImage so its callbacks cannot be missed; the image itself
        // is set on both paths.
        if (!isStartAnim && index == position) {
            isStartAnim = true
            requireView().findViewById<SharedElementLayout>(R.id.share_element)
                .setToSharedElementsView(KEY_SHARED_ELEMENTS_IMAGE_VIEW, imageView)
            imageView.setOnImageEventListener(object :
                SubsamplingScaleImageView.OnImageEventListener {
                override fun onImageLoaded() {

                }

                override fun onPreviewLoadError(e: Exception?) {

                }

                override fun onImageLoadError(e: Exception?) {
                    // Routes a load error to onReady so the animation starts and the listener is
                    // cleared even for a broken file.
                    onReady()
                }

                override fun onReady() {
                    imageView.setOnImageEventListener(null)
                    requireView().findViewById<SharedElementLayout>(R.id.share_element)
                        .startAnimator(0f, 1.0f, 0)
                }

                override fun onTileLoadError(e: Exception?) {

                }

                override fun onPreviewReleased() {

                }

            })
        }
        imageView.setImage(ImageSource.uri(image))
    }

    /**
     * Remembers the one video that last reported starting, and its page, so it can be paused when
     * another page settles or when the dialog closes.
     */
    private class PlayerManager {
        private var position: Int = 0
        private var myVideoView: MyVideoView? = null

        fun start(myVideoView: MyVideoView, position: Int) {
            this.position = position
            this.myVideoView = myVideoView
        }

        /**
         * Settling on another page pauses the remembered video and forgets it: if the video on
         * page 3 is playing, settling on 4 pauses it, and returning to 3 does not resume it.
         * Settling on the same page leaves it playing.
         */
        fun changePosition(position: Int) {
            if (position != this.position) {
                myVideoView?.pause()
                this.myVideoView = null
            }
        }

        /**
         * Pauses but keeps the reference, so a later changePosition can pause the same video
         * again.
         */
        fun destroy() {
            myVideoView?.pause()
        }
    }
}
