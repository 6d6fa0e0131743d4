/*
 * Lets the user pick several photos or videos from a grid of three columns, with a folder list
 * that drops down over the grid. newInstance packs the settings into arguments, and onCreate reads
 * them back. The selection lives in a PhotoViewModel taken from the host activity's provider, and
 * its LiveData refreshes the grid and the count in the title bar. Tapping an item either returns a
 * video at once or opens PreviewPhotoFragment with shared-element pairs. Between onCreate and
 * onDestroy the fragment is registered on EventBus and replies with a thumbnail's on-screen bounds
 * when asked.
 */
package com.velrito.qchat.photo

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.util.Pair
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.widget.GridItemDecoration
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.photo.model.PhotoFolderModel
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgEditActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment：多选图片
 */
open class MultiSelectPhotoFragment : Fragment(), PhotoTitleBar.OnPhotoTitleListener {

    /**
     * Argument keys written by newInstance and read back in onCreate; both must use the same
     * constants.
     */
    companion object {
        const val TAG =  "MultiSelectPhotoFragment"
        const val ARGUMENT_EVENT_ACTION = "argument_event_action"
        const val ARGUMENT_CONFIRM_TEXT = "argument_confirm_text"
        const val ARGUMENT_MAX_COUNT = "argument_max_count"
        const val ARGUMENT_IMAGE_ONLY = "argument_image_only"
        const val ARGUMENT_WITH_CAMERA = "argument_with_camera"
        const val ARGUMENT_INSTANT_SAVE = "argument_instant_save"
        /**
         * With the default maxCount of 9 and the action "event_prepare_photo_moment", onCreate
         * sets videoStill to true.
         */
        fun newInstance(action: String,
                        confirmText: String,
                        maxCount: Int = 9,
                        imageOnly : Boolean = false,
                        withCamera: Boolean = false,
                        instantSave: Boolean = false): MultiSelectPhotoFragment {
            val fragment = MultiSelectPhotoFragment()
            val args = Bundle().apply {
                putString(ARGUMENT_EVENT_ACTION, action)
                putString(ARGUMENT_CONFIRM_TEXT, confirmText)
                putInt(ARGUMENT_MAX_COUNT, maxCount)
                putBoolean(ARGUMENT_IMAGE_ONLY, imageOnly)
                putBoolean(ARGUMENT_WITH_CAMERA, withCamera)
                putBoolean(ARGUMENT_INSTANT_SAVE, instantSave)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Comes from ViewModelProviders.of(activity), so it is the one instance that any caller using
     * the same activity's provider gets; subclasses reach it directly.
     */
    protected lateinit var viewModel: PhotoViewModel
    private lateinit var photoAdapter: MultiSelectPhotoAdapter
    private lateinit var folderAdapter: PhotoFolderAdapter
    /**
     * True while the folder list is shown; only toggleDropdown flips it.
     */
    private var dropdown = false

    private var action: String = ""
    /**
     * Stays empty until a folder with a non-null id is tapped; it is passed to the preview.
     */
    private var folderId: String = ""
    private var confirmText: String? = null
    private var maxCount: Int = 0
    private var imageOnly: Boolean = false
    private var withCamera: Boolean = false
    /**
     * Replaced in onCreate before the photo adapter is built, so this initial value never reaches
     * the adapter.
     */
    private var videoStill = true
    private var instantSave: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails with a null-pointer error if the fragment was created without arguments;
        // newInstance always sets every key.
        action = arguments!!.getString(ARGUMENT_EVENT_ACTION)
        confirmText = arguments!!.getString(ARGUMENT_CONFIRM_TEXT)
        maxCount = arguments!!.getInt(ARGUMENT_MAX_COUNT)
        imageOnly = arguments!!.getBoolean(ARGUMENT_IMAGE_ONLY)
        withCamera = arguments!!.getBoolean(ARGUMENT_WITH_CAMERA)
        instantSave = arguments!!.getBoolean(ARGUMENT_INSTANT_SAVE)

        // The early return skips the throw below, so a missing activity or model ends in an
        // exception.
        activity?.let {
            val model = ViewModelProviders.of(it).get(PhotoViewModel::class.java)
            if (model != null) {
                viewModel = model
                // Example: the moment action with maxCount 9 gives true; the same action with
                // maxCount 1 gives false.
                videoStill = action == "event_prepare_photo_moment" && maxCount == 9
                photoAdapter = MultiSelectPhotoAdapter(viewModel, imageOnly, videoStill) { clickingPhoto(it) }
                folderAdapter = PhotoFolderAdapter { clickingFolder(it) }
                // Paired with unregister in onDestroy, so events arrive for the whole fragment
                // lifetime, not just while the view exists.
                EventBus.getDefault().register(this)
                return
            }
        }

        throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_multi_select_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A null confirm text falls back to "确定".
        view.findViewById<PhotoTitleBar>(R.id.title_bar).setConfirmText(confirmText?: "确定")
        view.findViewById<PhotoTitleBar>(R.id.title_bar).setOnPhotoTitleListener(this)

        val glm = GridLayoutManager(context, 3)
        // The last adapter position fills all three columns. For example, with itemCount 10,
        // position 9 takes a whole row. itemCount is read at layout time, so the rule follows
        // resets.
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (position == photoAdapter.itemCount - 1) {
                    return glm.spanCount
                }
                return 1
            }
        }

        view.findViewById<RecyclerView>(R.id.photo_list).apply {
            layoutManager = glm
            adapter = photoAdapter
            itemAnimator = null
            // Three columns with 2dp gaps, converted to pixels for this device.
            addItemDecoration(GridItemDecoration(3, DeviceUtils.dp2Px(this@MultiSelectPhotoFragment.context!!, 2f)))
        }

        view.findViewById<RecyclerView>(R.id.folder_list).apply {
            layoutManager = LinearLayoutManager(this@MultiSelectPhotoFragment.context)
            adapter = folderAdapter
        }

        // Gives the shared model the selection limit from the arguments.
        viewModel.setMaxSelectCount(maxCount)

        // Each new photo list resets the grid and reloads the folders from the model. The folder
        // list is then sized to the grid's height, so when dropped down it covers the grid.
        viewModel.getPhotos().observe(this, Observer<ArrayList<PhotoModel>> {
            if (it != null) {
                photoAdapter.reset(it)
                folderAdapter.reset(viewModel.getFolders())
                this.view!!.findViewById<RecyclerView>(R.id.folder_list).let { recyclerView ->
                    val lp = recyclerView.layoutParams
                    lp.height = this.view!!.findViewById<RecyclerView>(R.id.photo_list).height
                }
            }
        })

        // Any selection change redraws the whole grid so that selection marks update. A null list
        // shows a count of 0.
        viewModel.getSelects().observe(this, Observer<java.util.ArrayList<PhotoModel>> {
            if (it != null) {
                photoAdapter.notifyDataSetChanged()
                this.view!!.findViewById<PhotoTitleBar>(R.id.title_bar).setCount(it.size)
            } else {
                this.view!!.findViewById<PhotoTitleBar>(R.id.title_bar).setCount(0)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    override fun onDropdown() {
        toggleDropdown()
    }

    /**
     * With the camera flag the whole activity closes; otherwise only this back-stack entry is
     * popped.
     */
    override fun onFinish() {
        if (withCamera) {
            activity?.finish()
        } else {
            fragmentManager?.popBackStack()
        }
    }

    /**
     * The voice-image action opens the editor without clearing the selection or closing the
     * fragment. If nothing is selected, nothing happens. Every other action posts the selection
     * under the configured action and closes.
     */
    override fun onConfirm() {
        when (action) {
            "event_create_voiceimg" -> {
                val paths = viewModel.getSelectedPhotos().map {
                    // The cast throws if a selected model's data is not a String.
                    it.data as String
                }
                if (paths.isNotEmpty()) {
                    VoiceimgEditActivity.launch(activity!!, ArrayList(paths))
                }
            }
            else -> {
                // The selection is copied into a new list before clear(), so the posted list keeps
                // its items after the model is emptied.
                val selects = ArrayList<PhotoModel>().apply {
                    addAll(viewModel.getSelectedPhotos())
                }
                viewModel.clear()
                EventBus.getDefault().post(Event(action, selects, false))
                onFinish()
            }
        }
    }

    private fun clickingPhoto(photoModel: PhotoModel) {
        // In the moment flow a tapped video is returned alone at once, with the selection cleared,
        // instead of being previewed.
        if (photoModel.isVideo && action == "event_prepare_photo_moment") {
            viewModel.clear()
            EventBus.getDefault().post(Event(action, photoModel))
            onFinish()
        } else {
            // media type passed to the preview
            val mediaType = if (imageOnly && action == "event_prepare_photo_moment") {
                if (videoStill) {
                    1
                } else {
                    2
                }

            } else if (imageOnly) {
                2
            } else {
                0
            }
            // The index in the adapter's current list serves both as the preview's start position
            // and to find the on-screen holder for the shared element.
            val current = photoAdapter.items.indexOf(photoModel)
            val holder = view!!.findViewById<RecyclerView>(R.id.photo_list).findViewHolderForAdapterPosition(current)
            holder as MultiSelectPhotoAdapter.PhotoHolder

            if (photoModel.isVideo) {
                // Videos add a second shared element for the play icon under "player". The tag
                // "MultiSelectPhotoFragment" is the value that onEventBus matches when the preview
                // asks for return bounds.
                PreviewPhotoFragment.newInstance(
                    folderId, confirmText, current, "MultiSelectPhotoFragment", action, mediaType,
                    Pair(holder.image, "image_view"),
                    Pair(holder.play, "player")
                ).show(activity!!.supportFragmentManager, "PreviewPhotoFragment2")
            } else {
                PreviewPhotoFragment.newInstance(
                    folderId, confirmText, current, "MultiSelectPhotoFragment", action, mediaType,
                    Pair(holder.image, "image_view")
                ).show(activity!!.supportFragmentManager, "PreviewPhotoFragment2")
            }
        }
    }

    /**
     * Gives subclasses a way to drop one item from the shared selection.
     */
    protected fun unselect(photoModel: PhotoModel) {
        viewModel.unselect(photoModel)
    }

    /**
     * A folder with a null id leaves the grid and folderId unchanged, but the title is still set.
     * A null displayName throws.
     */
    private fun clickingFolder(photoFolderModel: PhotoFolderModel) {
        if (photoFolderModel.id != null) {
            folderId = photoFolderModel.id!!
            photoAdapter.reset(viewModel.getPhotos(photoFolderModel.id!!))
        }
        view!!.findViewById<PhotoTitleBar>(R.id.title_bar).setTitle(photoFolderModel.displayName!!)
        // Called while the list is open, so the toggle closes it.
        toggleDropdown()
    }

    /**
     * Hiding moves the folder list up by the grid's height so it sits above the grid. Showing
     * aligns its top with the grid's y. Both animations take 300 ms.
     */
    private fun toggleDropdown() {
        if (dropdown) {
            view!!.findViewById<RecyclerView>(R.id.folder_list).animate()
                .y(-view!!.findViewById<RecyclerView>(R.id.photo_list).height.toFloat())
                .setDuration(300)
            dropdown = false
        } else {
            view!!.findViewById<RecyclerView>(R.id.folder_list).animate()
                .y(view!!.findViewById<RecyclerView>(R.id.photo_list).y)
                .setDuration(300)
            dropdown = true
        }
        // Keeps the title bar's drop-down state in step with the flag.
        view!!.findViewById<PhotoTitleBar>(R.id.title_bar).dropdown(dropdown)
    }

    /**
     * Runs on the main thread. It handles only return requests whose first object is this
     * fragment's tag; the second object is the photo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "share_element_request_return" -> {
                val where = event.obj1
                if (where != null) {
                    if (TextUtils.equals(where as String, "MultiSelectPhotoFragment")) {
                        val sharedElement = SharedElementModel()
                        // indexOf gives -1 when the photo is not in the current folder. No holder
                        // is then found, so the reply carries no element.
                        val position = photoAdapter.items.indexOf(event.obj2 as PhotoModel)
                        val layoutManager =
                            view!!.findViewById<RecyclerView>(R.id.photo_list).layoutManager as LinearLayoutManager
                        val first = layoutManager.findFirstVisibleItemPosition()
                        val last = layoutManager.findLastVisibleItemPosition()
                        val location = IntArray(2)
                        // Bounds are measured only when the item lies within the visible range,
                        // since only then does a laid-out holder exist.
                        if (first <= position && last >= position) {
                            val holder =
                                view!!.findViewById<RecyclerView>(R.id.photo_list).findViewHolderForAdapterPosition(
                                    position
                                )
                            if (holder is MultiSelectPhotoAdapter.PhotoHolder) {
                                holder.image.getLocationInWindow(location)
                                sharedElement.fromLeft = location[0]
                                sharedElement.fromTop = location[1]
                                sharedElement.fromWidth = holder.image.measuredWidth
                                sharedElement.fromHeight = holder.image.measuredHeight
                                sharedElement.key = "image_view"
                            }
                        }

                        // An empty key means no visible thumbnail was measured, so the reply names
                        // only the target "PreviewPhotoFragment".
                        if (TextUtils.isEmpty(sharedElement.key)) {
                            EventBus.getDefault().post(
                                Event(
                                    "share_element_notice_return_position",
                                    "PreviewPhotoFragment"
                                )
                            )
                        } else {
                            EventBus.getDefault().post(
                                Event(
                                    "share_element_notice_return_position",
                                    "PreviewPhotoFragment",
                                    sharedElement
                                )
                            )
                        }
                    }
                }
            }
            else -> {
            }
        }
    }
}
