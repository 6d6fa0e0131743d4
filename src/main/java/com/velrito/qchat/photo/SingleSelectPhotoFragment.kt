/*
 * Hosts a single-choice media picker with a photo grid and a folder list that slides over it.
 * `newInstance` stores the options in arguments, and `onCreate` reads them and builds both
 * adapters against an activity-scoped `PhotoViewModel`. `onViewCreated` then wires the lists and
 * fills them whenever the view model's photo data emits. Tapping a photo posts its `data` on the
 * EventBus under the caller's `action` string and then closes the picker according to `keepAlive`
 * and `withCamera`. Tapping a folder reloads the grid for that folder. The `dropdown` flag tracks
 * whether the folder list is showing, and the title bar is kept in step with it.
 */
package com.velrito.qchat.photo

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.widget.GridItemDecoration
import com.velrito.qchat.photo.model.PhotoFolderModel
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel

import org.greenrobot.eventbus.EventBus

class SingleSelectPhotoFragment : Fragment(), PhotoTitleBar.OnPhotoTitleListener {

    private lateinit var viewModel: PhotoViewModel
    private lateinit var photoAdapter: SingleSelectPhotoAdapter
    private lateinit var folderAdapter: PhotoFolderAdapter
    /**
     * Tag attached to the posted `Event` so subscribers can tell which request a result answers.
     */
    private var action: String = ""
    private var imageOnly = false
    private var withCamera = false
    /**
     * When true, a selection leaves the screen open.
     */
    private var keepAlive = false
    /**
     * True while the folder list is slid down over the photo grid.
     */
    private var dropdown = false

    companion object {
        const val TAG = "SingleSelectPhotoFragment"

        private const val ARGUMENT_EVENT_ACTION = "argument_event_action"
        private const val ARGUMENT_IMAGE_ONLY = "argument_image_only"
        private const val ARGUMENT_WITH_CAMERA = "argument_with_camera"
        private const val ARGUMENT_KEEP_ALIVE = "argument_keep_alive"

        /**
         * Options travel in the arguments bundle rather than fields, so they are read back in
         * `onCreate` whenever the fragment is created.
         */
        fun newInstance(
            action: String,
            imageOnly: Boolean = false,
            withCamera: Boolean = false,
            keepAlive: Boolean = false
        ): SingleSelectPhotoFragment {
            val fragment = SingleSelectPhotoFragment()
            val bundle = Bundle()
            bundle.putString(ARGUMENT_EVENT_ACTION, action)
            bundle.putBoolean(ARGUMENT_IMAGE_ONLY, imageOnly)
            bundle.putBoolean(ARGUMENT_WITH_CAMERA, withCamera)
            bundle.putBoolean(ARGUMENT_KEEP_ALIVE, keepAlive)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        action = arguments!!.getString(ARGUMENT_EVENT_ACTION)
        imageOnly = arguments!!.getBoolean(ARGUMENT_IMAGE_ONLY)
        withCamera = arguments!!.getBoolean(ARGUMENT_WITH_CAMERA)
        keepAlive = arguments!!.getBoolean(ARGUMENT_KEEP_ALIVE)
        activity?.let {
            // Scoping the view model to the activity shares one `PhotoViewModel` with anything
            // else in the same activity. The adapters are built here, before any view exists,
            // because `onViewCreated` needs `photoAdapter` for its span lookup.
            viewModel = ViewModelProviders.of(it).get(PhotoViewModel::class.java)
            photoAdapter = SingleSelectPhotoAdapter(imageOnly, ::clickingPhoto)
            folderAdapter = PhotoFolderAdapter(::clickingFolder)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_single_select_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<PhotoTitleBar>(R.id.title_bar).setOnPhotoTitleListener(this)
        val layoutManager = GridLayoutManager(context, 3)
        // The last position spans all 3 columns, matching the adapter's full-width footer row.
        // Every other position takes one column.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == photoAdapter.itemCount - 1) {
                    layoutManager.spanCount
                } else {
                    1
                }
            }
        }
        view.findViewById<RecyclerView>(R.id.photo_list).run {
            this.layoutManager = layoutManager
            this.adapter = photoAdapter
            this.itemAnimator = null
            // Spacing of 2 dp, converted to pixels for this device, between cells of the 3-column
            // grid.
            this.addItemDecoration(GridItemDecoration(3, DeviceUtils.dp2Px(context!!, 2f)))
        }
        view.findViewById<RecyclerView>(R.id.folder_list).run {
            this.layoutManager = LinearLayoutManager(this@SingleSelectPhotoFragment.context)
            this.adapter = folderAdapter
        }
        // Observing with the fragment as lifecycle owner stops updates once it is destroyed. Each
        // non-null emission is appended with `addAll`, and the folder list is then sized to the
        // grid's current height so it can cover the grid.
        viewModel.getPhotos().observe(this, Observer {
            if (it != null) {
                photoAdapter.addAll(it)
                folderAdapter.addAll(viewModel.getFolders())
                view.findViewById<RecyclerView>(R.id.folder_list).layoutParams.height = view.findViewById<RecyclerView>(R.id.photo_list).height
            }
        })
    }

    override fun onDropdown() {
        toggleDropdown()
    }

    /**
     * With `keepAlive` nothing closes. Otherwise a `withCamera` picker finishes the whole
     * activity, and any other picker pops the back stack.
     */
    override fun onFinish() {
        if (keepAlive) return
        if (withCamera) {
            activity?.finish()
        } else {
            fragmentManager?.popBackStack()
        }
    }

    override fun onConfirm() {

    }

    /**
     * The event is posted before `onFinish`, so subscribers receive the choice even when the
     * picker stays open.
     */
    private fun clickingPhoto(photo: PhotoModel) {
        EventBus.getDefault().post(Event(action, photo.data))
        onFinish()
    }

    private fun clickingFolder(folder: PhotoFolderModel) {
        // A folder without an id leaves the grid unchanged, but the title is still set and the
        // dropdown still toggles. A null `displayName` throws.
        folder.id?.let {
            photoAdapter.reset(viewModel.getPhotos(it))
        }
        view!!.findViewById<PhotoTitleBar>(R.id.title_bar).setTitle(folder.displayName!!)
        toggleDropdown()
    }

    private fun toggleDropdown() {
        if (dropdown) {
            // Hides the folder list by moving it up by the grid's height. Showing it moves it to
            // the grid's top edge, and both moves take 300 ms.
            view!!.findViewById<RecyclerView>(R.id.folder_list).animate().y(-view!!.findViewById<RecyclerView>(R.id.photo_list).height.toFloat()).setDuration(300)
            dropdown = false
        } else {
            view!!.findViewById<RecyclerView>(R.id.folder_list).animate().y(view!!.findViewById<RecyclerView>(R.id.photo_list).y).setDuration(300)
            dropdown = true
        }
        // The title bar is told the new state after the flag flips, so its indicator matches the
        // list's position.
        view!!.findViewById<PhotoTitleBar>(R.id.title_bar).dropdown(dropdown)
    }

}
