/*
 * Runs a photo picker whose selection rules and result depend on an integer mode passed in the
 * fragment arguments. The photos, folders and selected set live in a PhotoViewModel scoped to the
 * host activity, so this fragment only renders them and reacts to changes. onCreate reads the
 * arguments and builds both adapters. onViewCreated then sets the selection cap, the grid, the
 * folder list and the LiveData observers. Title bar callbacks drive what follows: the dropdown
 * toggles the folder list, and finish or confirm either post an EventBus event or set the activity
 * result before leaving.
 */
package com.velrito.qchat.photo

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.annotation.IntRange
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.impl.OnItemClickListener
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.widget.GridItemDecoration
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel

import org.greenrobot.eventbus.EventBus

class PhotoFragment : Fragment(), PhotoTitleBar.OnPhotoTitleListener {
    private lateinit var model: PhotoViewModel
    private lateinit var photoAdapter: PhotoAdapter
    private lateinit var folderAdapter: PhotoFolderAdapter
    private var dropdown = false
    private var mode = MODE_NORMAL
    private var count = 0
    /**
     * Applied to every list the photos observer receives; the default keeps all photos. Picking a
     * folder passes model.getPhotos(id) to the adapter without this filter.
     */
    var filter: (PhotoModel) -> Boolean = { true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must come from newInstance, or the !! throws; count stays 0 when the
        // one-argument newInstance was used.
        mode = arguments!!.getInt(ARGUMENT_MODE, MODE_NORMAL)
        count = arguments!!.getInt(ARGUMENT_COUNT, 0)
        // ViewModelProviders.of(activity) returns the instance shared by everything in the same
        // activity, so selections outlive this fragment unless something calls model.clear().
        model = activity?.let { ViewModelProviders.of(it).get(PhotoViewModel::class.java) }
            ?: throw Exception("Invalid Activity")
        photoAdapter = PhotoAdapter(
            model,
            mode == MODE_MOMENT_PUBLISH,
            object : OnItemClickListener() {
                override fun onClick(view: View, position: Int) {
                    val photo = photoAdapter.getItem(position)
                    // Clicks act only in moment-publish mode on a video: the single photo, not a
                    // list, is posted and the picker closes. All other clicks do nothing here.
                    if (mode != MODE_QRCODE) {
                        if (mode == MODE_MOMENT_PUBLISH && photo.isVideo) {
                            EventBus.getDefault()
                                .post(Event("prepare_publish_photo_moment", photo, false))
                            fragmentManager?.popBackStack()
                        }
                    }
                }

            })
        // A folder pick reloads the grid only when the folder id is non-null, and the title's !!
        // throws on a null display name. It then closes the dropdown.
        folderAdapter = PhotoFolderAdapter {
            it.id?.let { id -> photoAdapter.reset(model.getPhotos(id)) }
            view!!.findViewById<PhotoTitleBar>(R.id.title_bar).setTitle(it.displayName!!)
            toggleDropdown()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_photo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both avatar modes cap the selection at one photo. Moment publish uses count, which is 0
        // if no count was passed.
        if (mode == MODE_AVATAR || mode == MODE_CIRCLE_AVATAR) model.setMaxSelectCount(1)
        if (mode == MODE_MOMENT_PUBLISH) {
            model.setMaxSelectCount(count)
            view.findViewById<PhotoTitleBar>(R.id.title_bar).setConfirmText("确定")
        }

        view.findViewById<PhotoTitleBar>(R.id.title_bar).setOnPhotoTitleListener(this)
        val layoutManager = GridLayoutManager(context, 3)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Only the last adapter position fills the whole row; with 10 items, position 9
                // gets span 3 and positions 0–8 get 1.
                return if (position == photoAdapter.itemCount - 1) layoutManager.spanCount else 1
            }
        }
        view.findViewById<RecyclerView>(R.id.photo_list).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.photo_list).adapter = photoAdapter
        // With no item animator, the per-item notifyItemChanged calls below redraw without a
        // change animation.
        view.findViewById<RecyclerView>(R.id.photo_list).itemAnimator = null
        view.findViewById<RecyclerView>(R.id.photo_list).addItemDecoration(
            GridItemDecoration(
                3, DeviceUtils.dp2Px(context!!, 2f)
            )
        )
        view.findViewById<RecyclerView>(R.id.folder_list).layoutManager =
            LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.folder_list).adapter = folderAdapter
        // Drops observers this fragment registered before, so recreating the view does not stack a
        // second photos observer.
        model.getPhotos().removeObservers(this)
        model.getPhotos().observe(this, Observer {
            // The !! throws if a null list is emitted. The folder list takes the grid's height so
            // that, when dropped down, it covers the grid.
            photoAdapter.reset(it?.filter(filter)!!)
            folderAdapter.reset(model.getFolders())
            this.view!!.findViewById<RecyclerView>(R.id.folder_list).layoutParams.height =
                this.view!!.findViewById<RecyclerView>(R.id.photo_list).height
        })
        model.getSelects().observe(this, Observer {
            if (it != null) {
                // An empty selection redraws every item; otherwise only the selected photos'
                // positions are refreshed before the title count is updated.
                if (it.isEmpty()) {
                    photoAdapter.notifyDataSetChanged()
                } else {
                    for (photo in it) photoAdapter.notifyItemChanged(photoAdapter.items.indexOf(photo))
                }
                this.view!!.findViewById<PhotoTitleBar>(R.id.title_bar).setCount(it.count())
            } else {
                this.view!!.findViewById<PhotoTitleBar>(R.id.title_bar).setCount(0)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only moment publish clears the shared selection when the view goes away; other modes
        // keep it in the model.
        if (mode == MODE_MOMENT_PUBLISH) model.clear()
    }

    override fun onDropdown() = toggleDropdown()

    override fun onFinish() {
        when (mode) {
            MODE_NORMAL, MODE_CIRCLE_AVATAR, MODE_QRCODE -> fragmentManager?.popBackStack()
            // The avatar mode finishes the whole activity instead of popping this fragment.
            MODE_AVATAR -> activity?.finish()
            MODE_MOMENT_PUBLISH -> {
                model.clear()
                fragmentManager?.popBackStack()
            }
        }
    }

    override fun onConfirm() {
        when (mode) {
            MODE_NORMAL -> {
                // The selection is copied before model.clear(), so the posted list still holds the
                // photos the user picked.
                val selects = ArrayList(model.getSelectedPhotos())
                model.clear()
                EventBus.getDefault().post(Event("prepare_send_photo_message", selects, false))
                fragmentManager?.popBackStack()
            }
            // The avatar result carries the selected photo's data under "path", or null if none is
            // selected. This branch does not clear the model.
            MODE_AVATAR -> activity?.let {
                it.setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra("path", model.getSingleSelectedPhoto()?.data)
                )
                it.finish()
            }
            MODE_CIRCLE_AVATAR -> {
                EventBus.getDefault()
                    .post(Event("circle_avatar_from_photo", model.getSingleSelectedPhoto()))
                model.clear()
                fragmentManager?.popBackStack()
            }
            MODE_MOMENT_PUBLISH -> {
                val selects = ArrayList(model.getSelectedPhotos())
                model.clear()
                EventBus.getDefault().post(Event("prepare_publish_photo_moment", selects, false))
                fragmentManager?.popBackStack()
            }
        }
    }

    /**
     * When hidden, the folder list sits one grid height above the top. It slides over 300 ms to
     * the grid's y to show and back to hide, then the flag and the title bar arrow follow the new
     * state.
     */
    private fun toggleDropdown() {
        if (dropdown) {
            view!!.findViewById<RecyclerView>(R.id.folder_list)
                .animate()
                .y(-view!!.findViewById<RecyclerView>(R.id.photo_list).height.toFloat())
                .setDuration(300)
            dropdown = false
        } else {
            view!!.findViewById<RecyclerView>(R.id.folder_list)
                .animate()
                .y(view!!.findViewById<RecyclerView>(R.id.photo_list).y)
                .setDuration(300)
            dropdown = true
        }
        view!!.findViewById<PhotoTitleBar>(R.id.title_bar).dropdown(dropdown)
    }

    companion object {
        const val TAG = "PhotoFragment"
        private const val ARGUMENT_MODE = "mode"
        private const val ARGUMENT_COUNT = "count"
        const val MODE_NORMAL = 0
        const val MODE_AVATAR = 1
        const val MODE_CIRCLE_AVATAR = 2
        const val MODE_MOMENT_PUBLISH = 3
        const val MODE_QRCODE = 4

        fun newInstance(mode: Int): PhotoFragment {
            val fragment = PhotoFragment()
            fragment.arguments = Bundle().apply { putInt(ARGUMENT_MODE, mode) }
            return fragment
        }

        /**
         * The 1–9 range is only a lint annotation; values outside it are stored unchanged and
         * become the moment-publish selection cap.
         */
        fun newInstance(mode: Int, @IntRange(from = 1, to = 9) count: Int): PhotoFragment {
            val fragment = PhotoFragment()
            fragment.arguments =
                Bundle().apply { putInt(ARGUMENT_MODE, mode); putInt(ARGUMENT_COUNT, count) }
            return fragment
        }
    }

}
