/*
 * Lets the user edit a batch of photos, GIFs and MP4 videos before publishing. Each path from the
 * launching intent becomes a VoiceimgMediaModel, built off the main thread, and the gallery strip
 * picks which one is shown. Photos can be cropped, rotated, filtered by a horizontal swipe or from
 * a filter list, and given a recorded voice note whose recognised text and duration are stored on
 * the current model. The bottom tool area and the title bar are single containers whose contents
 * changeTools swaps behind a fade. Pressing next bakes each chosen filter into a new JPEG and
 * passes the models on to the publish screen.
 */
package com.velrito.qchat.voiceimg.ui.activity

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.VectorDrawable
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.ext
import com.velrito.qchat.common.loadImageWithFilter
import com.velrito.qchat.common.setSlideListener
import com.velrito.qchat.common.tempPathForExt
import com.velrito.qchat.common.tint
import com.velrito.qchat.common.util.FileUtil
import com.velrito.qchat.voice.ui.VoiceLayout
import com.velrito.qchat.voiceimg.AudioPlayer
import com.velrito.qchat.voiceimg.ImageFilterType
import com.velrito.qchat.voiceimg.model.VoiceimgMediaModel
import com.velrito.qchat.voiceimg.ui.widget.SelectGalleryView
import com.tbruyelle.rxpermissions2.RxPermissions

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

import jp.co.cyberagent.android.gpuimage.GPUImage

import kotlinx.android.synthetic.main.activity_voiceimg_edit.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Implements View.OnClickListener so every button in the inflated tool and title views routes to
 * the single onClick below, dispatched by view id.
 */
class VoiceimgEditActivity : BaseActivity(), View.OnClickListener {
    /**
     * Ids of the four tool modes passed to changeTools; only the comparisons in its end listener
     * give them meaning.
     */
    private var MAIN_TOOL = 0
    private val CROP_TOOL = 1
    private val RECORD_TOOL = 2
    private val FILTER_TOOL = 3

    /**
     * Cleared while the crop tools are showing, so a horizontal swipe on the image cannot change
     * the filter mid-crop; set again on return to the main tools.
     */
    private var isFilterEnable = true

    /**
     * Every filter type in declaration order; an index into this array is both a row of the filter
     * list and a step of the swipe gesture.
     */
    var typeList = ImageFilterType.values()
    /**
     * Tool panels and title bars are inflated once and reused, so their state and click listeners
     * survive each swap.
     */
    private lateinit var toolMain: View
    private lateinit var toolCrop: View
    private lateinit var toolRecord: View
    private lateinit var toolFilter: View
    private lateinit var titleNormal: View
    private lateinit var titleCrop: View
    private lateinit var titleViewBack: View
    private lateinit var titleViewNext: TextView

    private lateinit var toolViewCrop: View
    private lateinit var toolViewFilter: View

    private lateinit var filterAdapter: TypeSelectAdapter
    private lateinit var filter_recycler: RecyclerView

    /**
     * One match-parent layout params object shared by every view added to the tools and title
     * containers.
     */
    private var params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

    private lateinit var gallery: SelectGalleryView
    lateinit var voiceLayout: VoiceLayout
    /**
     * One model per input path, in intent order; gallery.getCurrentPhoto() is used as an index
     * into it everywhere.
     */
    var medias: ArrayList<VoiceimgMediaModel> = arrayListOf()

    companion object {
        val EXTRA_PHOTO_CONTENTS = "extra_photo_contents"
        // Passes the paths as a serializable ArrayList extra, which initData reads back and casts
        // to ArrayList<String>.
        fun launch(context: Context, images: ArrayList<String>) {
            context.startActivity(Intent(context, VoiceimgEditActivity::class.java).apply {
                putExtra(EXTRA_PHOTO_CONTENTS, images)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voiceimg_edit)
        // The order matters: initView inflates titleNormal and toolRecord, which initData then
        // searches for the gallery and voice layout, and initListener needs all panels inflated.
        initView()
        initData()
        initListener()
    }

    private fun initView() {
        // Inflated with no parent; the container and the shared params are supplied later by
        // addView.
        toolMain = LayoutInflater.from(this).inflate(R.layout.view_voiceimg_edit_maintools, null);
        toolCrop = LayoutInflater.from(this).inflate(R.layout.view_voiceimg_edit_croptools, null);
        toolRecord = LayoutInflater.from(this).inflate(R.layout.view_voiceimg_edit_recordtools, null);
        toolFilter = LayoutInflater.from(this).inflate(R.layout.view_voiceimg_edit_filtertools, null);
        titleNormal = LayoutInflater.from(this).inflate(R.layout.view_voiceimg_edit_title, null);
        titleCrop = LayoutInflater.from(this).inflate(R.layout.view_voiceimg_edit_title_crop, null);

        titleViewBack = titleNormal.findViewById(R.id.back)
        titleViewNext = titleNormal.findViewById(R.id.next)

        toolViewCrop = toolMain.findViewById(R.id.crop)
        toolViewFilter = toolMain.findViewById(R.id.filter)

        //初始状态
        tools.addView(toolMain, params)
        title_edit.addView(titleNormal, params)

        voiceLayout = toolRecord.findViewById(R.id.voice_layout)

        filter_recycler = toolFilter.findViewById(R.id.type_selector)
        filter_recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // No item animator, so the two rows rebound by notifyFilterChanged redraw at once instead
        // of cross-fading.
        filter_recycler.itemAnimator = null
        filterAdapter = TypeSelectAdapter()
        filter_recycler.adapter = filterAdapter
    }

    private fun initData() {
        gallery = titleNormal.findViewById(R.id.gallery)

        // Expects the extra written by launch; the models are built in the background, and the
        // gallery and first item are shown only when that finishes. An empty list would make
        // displayContent(0) throw.
        val images = intent.getSerializableExtra(EXTRA_PHOTO_CONTENTS) as ArrayList<String>
        makeMedias(images) {
            medias = it
            gallery.setGallery(medias)
            displayContent(0)
        }

        // Adding a photo closes this screen; selecting one redraws the content and rebinds every
        // filter row, since each row previews the currently selected photo.
        gallery.setOnPhotoSelectedListener(object : SelectGalleryView.OnPhotoSelectedListener {
            override fun onPhotoAdd() {
                finish()
            }

            override fun onPhotoSelected() {
                displayContent(gallery.getCurrentPhoto())
                filterAdapter.notifyFilterChanged(medias[gallery.getCurrentPhoto()].chooseFilterType)
                filterAdapter.notifyDataSetChanged()
            }
        })

        voiceLayout.setListener(object : VoiceLayout.OnVLListener {
            override fun requestRecording() {
                requestRecordPermission()
            }

            override fun reRecording() {
                voice_play.clickPlayButton()
                requestRecordPermission()
            }

            override fun clockCancel() {
                changeTools(MAIN_TOOL)
            }

            override fun clockReRecording() {
                requestRecordPermission()
            }

            // Stores the recording on the currently selected model; the duration is the record
            // time divided by 1000, so 3200 becomes 3.2, and the player, text and detail button
            // are shown before returning to the main tools.
            override fun sendRecord(recognitionText: String, voiceFilePath: String) {
                medias[gallery.getCurrentPhoto()]!!.audioPath = voiceFilePath
                medias[gallery.getCurrentPhoto()]!!.audioText = recognitionText
                medias[gallery.getCurrentPhoto()]!!.audioDuration = voiceLayout.getAudioRecordTime() / 1000f

                voice_play.setPlayPath(voiceFilePath, medias[gallery.getCurrentPhoto()]!!.audioDuration, false)
                voice_play.visibility = View.VISIBLE
                voice_text.visibility = View.VISIBLE
                detail.visibility = View.VISIBLE
                voice_text.text = recognitionText

                changeTools(MAIN_TOOL)
            }
        })
    }

    private fun initListener() {
        detail.setOnClickListener(this)
        toolMain.findViewById<View>(R.id.record_voice).setOnClickListener(this)
        toolCrop.findViewById<View>(R.id.rotate_left).setOnClickListener(this)
        toolCrop.findViewById<View>(R.id.rotate_right).setOnClickListener(this)
        toolCrop.findViewById<View>(R.id.crop_as_square).setOnClickListener(this)
        titleCrop.findViewById<View>(R.id.cancel_crop).setOnClickListener(this)
        titleCrop.findViewById<View>(R.id.finish_crop).setOnClickListener(this)
        titleViewBack.setOnClickListener(this)
        titleViewNext.setOnClickListener(this)
        toolViewFilter.setOnClickListener(this)
        toolViewCrop.setOnClickListener(this)

    }

    /**
     * Builds models on a background thread behind a progress dialog, then hands them to block on
     * the UI thread. The type is chosen from the file extension, case-insensitively: mp4 gives 3,
     * gif gives 2, anything else 1.
     */
    private fun makeMedias(data: ArrayList<String>, block: (ArrayList<VoiceimgMediaModel>) -> Unit) {
        showProgress("")
        doAsync {
            val res = arrayListOf<VoiceimgMediaModel>()
            for (s in data) {
                val model = VoiceimgMediaModel()
                if (s.ext().equals("mp4", true)) {
                    model.filePath = s
                    //取视频时长
                    val media = MediaMetadataRetriever()
                    media.setDataSource(s)
                    // Video duration comes back as a millisecond string; dividing by 1000f turns
                    // 2500 into 2.5, stored as audioDuration.
                    val duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    media.release()
                    model.audioDuration = duration.toLong() / 1000f
                    // 3: 视频
                    model.mediaType = 3

                    res.add(model)
                    // Skips the image branch below, so a video is added only once.
                    continue
                }
                // 2: GIF, 1: 图片
                model.mediaType = if (s.ext().equals("gif", true)) 2 else 1
                model.filePath = s
                res.add(model)
            }
            uiThread {
                dismissProgress()
                block(res)
            }
        }
    }

    /**
     * Shows the model at position according to its type. A video hides the tools and voice widgets
     * and plays in videoview. Photos and GIFs show the image view, release the video view, and
     * show the voice widgets only when an audio path is set. Only photos get the swipe-to-filter
     * gesture and the crop and filter buttons.
     */
    private fun displayContent(position: Int) {
        val media = medias[position]
        if (media!!.mediaType == 3) {
            tools.visibility = View.GONE
            image.visibility = View.INVISIBLE
            videoview.visibility = View.VISIBLE
            voice_play.visibility = View.GONE
            voice_text.visibility = View.GONE
            detail.visibility = View.GONE
            videoview.setContent(media!!, false)
        } else if (media!!.mediaType == 1) {
            tools.visibility = View.VISIBLE
            image.visibility = View.VISIBLE
            videoview.visibility = View.GONE
            videoview.release()
            image.setContent(media!!)
            // The slide listener reports 1 or -1 for the two swipe directions; 1 steps to the
            // previous filter and -1 to the next, stopping at the ends. With the model on index 0,
            // a 1 swipe does nothing, and a -1 swipe moves it to index 1 and refreshes the image,
            // the filter list and the gallery thumbnail.
            image.setSlideListener(20f) {
                if (isFilterEnable) {
                    when (it) {
                        1 -> {
                            val index = typeList.indexOf(media.chooseFilterType)
                            if (index > 0) {
                                media.chooseFilterType = typeList[index - 1]
                                changeFilter(media.chooseFilterType)
                                gallery.notifyItemChanged(position)
                            }
                        }
                        -1 -> {
                            val index = typeList.indexOf(media.chooseFilterType)
                            if (index < typeList.size - 1) {
                                media.chooseFilterType = typeList[index + 1]
                                changeFilter(media.chooseFilterType)
                                gallery.notifyItemChanged(position)
                            }
                        }
                    }
                }
            }
            // A photo keeps its voice note when revisited: the player is reloaded from the stored
            // path and duration, and the stored text is shown again.
            if (TextUtils.isEmpty(media!!.audioPath)) {
                voice_play.visibility = View.GONE
                voice_text.visibility = View.GONE
                detail.visibility = View.GONE
            } else {
                voice_text.visibility = View.VISIBLE
                voice_play.visibility = View.VISIBLE
                voice_play.setPlayPath(media.audioPath, media.audioDuration, false)
                voice_text.text = media.audioText
                detail.visibility = View.VISIBLE
            }

            toolViewCrop.visibility = View.VISIBLE
            toolViewFilter.visibility = View.VISIBLE
        } else if (media!!.mediaType == 2) {
            tools.visibility = View.VISIBLE
            image.visibility = View.VISIBLE
            videoview.visibility = View.GONE
            videoview.release()
            image.setContent(media!!)
            image.setSlideListener(20f) { }

            if (TextUtils.isEmpty(media!!.audioPath)) {
                voice_play.visibility = View.GONE
                voice_text.visibility = View.GONE
                detail.visibility = View.GONE
            } else {
                voice_text.visibility = View.VISIBLE
                voice_play.visibility = View.VISIBLE
                voice_play.setPlayPath(media.audioPath, media.audioDuration, false)
                voice_text.text = media.audioText
                detail.visibility = View.VISIBLE
            }

            // GIFs get no crop or filter buttons, and their swipe listener does nothing.
            toolViewCrop.visibility = View.GONE
            toolViewFilter.visibility = View.GONE
        }
    }

    @SuppressLint("CheckResult")
    private fun requestRecordPermission() {
        // Recording starts only from inside the subscribe callback, after the storage and audio
        // permissions have been asked for; when they are granted, a new temporary amr path comes
        // from tempPathForExt.
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        ).subscribe { granted ->
            if (granted) {
                voiceLayout.startRecord(tempPathForExt("amr"))
            } else {
                alert("奇聊需要获取存储录音等权限，便于程序的通过麦克风录音并翻译。", "权限申请") {
                    positiveButton("确定") {
                        changeTools(MAIN_TOOL)
                    }
                }.apply {
                    // The dialog cannot be dismissed by back or by an outside touch, so it ends
                    // only through its button, which closes the recorder; tapping record again
                    // asks again.
                    isCancelable = false
                }.show()
            }
        }
    }

    /**
     * Fades the tools and title containers out together over 200 ms, swaps their contents in the
     * end listener, then fades both back in over 200 ms, so the swap happens while both are
     * transparent. Each call builds fresh animators, so two quick calls each run their own swap.
     */
    private fun changeTools(target: Int) {
        val set = AnimatorSet()
        val showSet = AnimatorSet()
        val animator_tools_hide = ObjectAnimator.ofFloat(tools, "alpha", 1f, 0f)
        val animator_title_hide = ObjectAnimator.ofFloat(title_edit, "alpha", 1f, 0f)

        val animator_tools_show = ObjectAnimator.ofFloat(tools, "alpha", 0f, 1f)
        val animator_title_show = ObjectAnimator.ofFloat(title_edit, "alpha", 0f, 1f)

        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                if (target == MAIN_TOOL) {
                    tools.removeAllViews()
                    tools.addView(toolMain, params)
                    title_edit.removeAllViews()
                    title_edit.addView(titleNormal, params)
                    // The filter mode renames the shared back button to filter_back, so onClick
                    // returns to the main tools instead of finishing; restoring R.id.back here
                    // makes the button close the screen again.
                    titleViewBack.id = R.id.back
                    isFilterEnable = true
                } else if (target == CROP_TOOL) {
                    title_edit.removeAllViews()
                    title_edit.addView(titleCrop, params)
                    tools.removeAllViews()
                    tools.addView(toolCrop, params)
                    isFilterEnable = false
                } else if (target == RECORD_TOOL) {
                    tools.removeAllViews()
                    tools.addView(toolRecord, params)
                    title_edit.removeAllViews()
                } else if (target == FILTER_TOOL) {
                    tools.removeAllViews()
                    // Only the tools are swapped; the normal title stays, and its back view now
                    // dispatches as filter_back.
                    titleViewBack.id = R.id.filter_back
                    tools.addView(toolFilter, params)
                }
                showSet.apply {
                    duration = 200
                    playTogether(animator_tools_show, animator_title_show)
                }.start()
            }
        })
        set.apply {
            duration = 200
            playTogether(animator_title_hide, animator_tools_hide)
        }.start()
    }

    /**
     * Applies a filter to the visible image and updates both the filter list highlight and the
     * current gallery thumbnail; callers set chooseFilterType on the model first.
     */
    fun changeFilter(imageFilterType: ImageFilterType) {
        image.setFilter(imageFilterType)
        filterAdapter.notifyFilterChanged(imageFilterType)
        gallery.notifyItemChanged(gallery.getCurrentPhoto())
    }

    override fun onDestroy() {
        // Stops the shared player so audio does not outlive the screen.
        AudioPlayer.INSTANCE.release()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1234 matches the request code used when the detail button opens the preview; the edited
        // text replaces the stored text, and the player is reloaded for the same model.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK && data != null) {
            medias[gallery.getCurrentPhoto()]!!.audioText = data.getStringExtra(VoiceimgPreviewActivity.EXTRA_CONTENT_EDIT_RESULT)
            voice_text.text = medias[gallery.getCurrentPhoto()]!!.audioText
            voice_play.setPlayPath(medias[gallery.getCurrentPhoto()]!!.audioPath, medias[gallery.getCurrentPhoto()]!!.audioDuration, false)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> {
                finish()
            }
            // Undoing the crop may leave the image square or not, so the square button's tint is
            // recomputed from isSquare rather than reset.
            R.id.cancel_crop -> {
                image.cancelCrop()
                val imageView = toolCrop.findViewById<View>(R.id.crop_as_square) as ImageView
                val avd = imageView.drawable as VectorDrawable
                if (image.isSquare) {
                    avd.tint(Color.parseColor("#6734F0"))
                } else {
                    avd.tint(Color.BLACK)
                }
                changeTools(MAIN_TOOL)
            }
            R.id.finish_crop -> {
                // The confirmed crop result replaces the gallery item, the square button tint is
                // reset to black for the next crop, and the thumbnail is redrawn.
                gallery.setGalleryItem(image.confirmCrop())
                val imageView = toolCrop.findViewById<View>(R.id.crop_as_square) as ImageView
                val avd = imageView.drawable as VectorDrawable
                avd.tint(Color.BLACK)
                changeTools(MAIN_TOOL)
                gallery.notifyItemChanged(gallery.getCurrentPhoto())
            }
            R.id.rotate_left -> {
                //旋轉
                image.rotateBy(-90f)
            }
            R.id.rotate_right -> {
                //旋轉
                image.rotateBy(90f)
            }
            R.id.record_voice -> {
                // The tools swap to the recorder while playback is stopped and the permission
                // request is pending.
                changeTools(RECORD_TOOL)
                AudioPlayer.INSTANCE.release()
                requestRecordPermission()
            }
            R.id.crop -> {
                // Turns on the image's crop overlay before the crop tools fade in.
                image.setLocationVisable(true)
                changeTools(CROP_TOOL)
            }
            R.id.crop_as_square -> {
                image.cropAsSquare()

                // The tint shows the result: the hex colour when the image is now square, black
                // otherwise.
                val imageView = toolCrop.findViewById<View>(R.id.crop_as_square) as ImageView
                val avd = imageView.drawable as VectorDrawable
                if (image.isSquare) {
                    avd.tint(Color.parseColor("#6734F0"))
                } else {
                    avd.tint(Color.BLACK)
                }
            }
            R.id.detail -> {
                AudioPlayer.INSTANCE.release()
                // Opens the preview for the current model with request code 1234, which
                // onActivityResult reads back.
                VoiceimgPreviewActivity.launch(this, medias[gallery.getCurrentPhoto()]!!, 1234)
            }
            R.id.filter -> {
                changeTools(FILTER_TOOL)
            }
            R.id.filter_back -> {
                changeTools(MAIN_TOOL)
            }
            // Bakes filters before publishing. For each filtered model, the file is decoded, run
            // through GPUImage and written as a quality-100 JPEG in the image cache, named by the
            // current time, and the model's filePath is replaced by that file. The models are
            // changed in place, so the medias list passed to the publish screen already points at
            // the filtered copies, while unfiltered ones keep their original path.
            R.id.next -> {
                AudioPlayer.INSTANCE.release()
                showProgress("")

                doAsync {
                    val newMedia = arrayListOf<VoiceimgMediaModel>()
                    for (media in medias) {

                        if (media.chooseFilterType != ImageFilterType.NONE) {
                            val gpu = GPUImage(this@VoiceimgEditActivity)
                            gpu.setFilter(media.chooseFilterType!!.getFilter())
                            val bitmap = BitmapFactory.decodeFile(media.filePath)
                            val path = FileUtil.getImageCachePath() + System.currentTimeMillis() + ".jpg"
                            val result = gpu.getBitmapWithFilterApplied(bitmap)
                            FileOutputStream(File(path)).use { result.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                            // Both bitmaps are recycled right after the write, so a long list does
                            // not hold every full-size image in memory.
                            bitmap.recycle()
                            result.recycle()

                            media.filePath = path
                            newMedia.add(media)
                        } else {
                            newMedia.add(media)
                        }
                    }
                    uiThread {
                        dismissProgress()
                        VoiceimgPublishActivity.launch(this@VoiceimgEditActivity, medias)
                    }
                }
            }
        }
    }


    /**
     * Filter list rows, one per typeList entry; currentIndex is the highlighted row, starting at
     * 0.
     */
    inner class TypeSelectAdapter : RecyclerView.Adapter<TypeSelectAdapter.TypeSelectHolder>() {
        private var currentIndex = 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeSelectHolder {
            return TypeSelectHolder(layoutInflater.inflate(R.layout.type_select_item, parent, false));
        }

        override fun getItemCount() = typeList.size

        override fun onBindViewHolder(holder: TypeSelectHolder, position: Int) {
            holder.bind(position)
        }

        /**
         * Rebinds only the old and new highlighted rows; moving from index 0 to 3 redraws rows 3
         * and 0, and choosing the same filter again does nothing.
         */
        fun notifyFilterChanged(imageFilterType: ImageFilterType) {
            val index = typeList.indexOf(imageFilterType)
            if (currentIndex != index) {
                notifyItemChanged(index)
                notifyItemChanged(currentIndex)
                currentIndex = index
            }
        }

        inner class TypeSelectHolder(item: View) : RecyclerView.ViewHolder(item) {
            private var typeName: TextView
            var preview: ImageView
            private var background: View


            init {
                typeName = item.findViewById(R.id.type_name)
                preview = item.findViewById(R.id.preview)
                background = item.findViewById(R.id.background)
            }

            /**
             * Each row reads the currently selected model when it is bound, so the preview
             * thumbnail and highlight follow the gallery selection only after a rebind. Tapping a
             * row sets the model's filter and applies it, unless it is already chosen.
             */
            fun bind(position: Int) {
                val media = medias[gallery.getCurrentPhoto()]
                typeName.text = typeList[position].toString()
                preview.loadImageWithFilter(media!!.preview?.get(), typeList[position])
                preview.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (media.chooseFilterType != typeList[position]) {
                            media.chooseFilterType = typeList[position]
                            changeFilter(typeList[position])
                        }
                    }
                })
                if (media.chooseFilterType == typeList[position]) {
                    background.visibility = View.VISIBLE
                } else {
                    background.visibility = View.INVISIBLE
                }
            }
        }
    }
}
