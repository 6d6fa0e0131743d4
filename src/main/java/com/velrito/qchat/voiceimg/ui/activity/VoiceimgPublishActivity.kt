/*
 * Shows the media items handed over by launch, takes a caption, and publishes them as one post,
 * with an option to share it afterwards. onCreate reads the list from the intent into medias and
 * feeds the same items to a horizontal adapter; delete clicks remove items from both. The publish
 * button turns medias into MediaModel objects and calls sendVoiceimg, but only failure comes back
 * through that callback. Success arrives as an EventBus event, so the activity registers in
 * onCreate and unregisters in onDestroy. The event dismisses the progress dialog, runs the chosen
 * share, and returns to MainActivity.
 */
package com.velrito.qchat.voiceimg.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import com.velrito.qchat.MainActivity
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.voiceimgManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.createShareUrl
import com.velrito.qchat.share.ShareFactory
import com.velrito.qchat.voiceimg.model.VoiceimgMediaModel
import com.velrito.qchat.voiceimg.model.VoiceimgModel

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_voiceimg_publish.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VoiceimgPublishActivity : BaseActivity(){

    companion object {
        /**
         * launch stores the list under this key as one Serializable ArrayList and onCreate reads
         * it back, so every element must be serializable to travel in the intent.
         */
        val EXTRA_PUBLISH_MEDIAS ="extra_publish_medias"

        fun launch(context :Context, medias : ArrayList<VoiceimgMediaModel>) {
            val intent = Intent(context,VoiceimgPublishActivity::class.java)
            intent.putExtra(EXTRA_PUBLISH_MEDIAS,medias )
            context.startActivity(intent)
        }
    }

    /**
     * Holds the pending share-URL request, so getShareUrl can dispose of an older one before
     * starting another.
     */
    private var disposable : Disposable? = null

    /**
     * Set once in onCreate, then shrunk by delete clicks, and read by the publish check and by
     * convertToMediaModel.
     */
    private lateinit var medias : ArrayList<VoiceimgMediaModel>

    /**
     * Read only in onEventBus after publishing succeeds.
     */
    private var isShareCircle : Boolean = false

    private var isShareWeibo : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voiceimg_publish)

        // If the extra is missing, getSerializableExtra returns null and this cast to a non-null
        // list throws.
        medias = intent.getSerializableExtra(EXTRA_PUBLISH_MEDIAS) as ArrayList<VoiceimgMediaModel>

        voiceimg_publish_recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        voiceimg_publish_recycler.setHasFixedSize(true)

        val contentAdapter = PublishContentAdapter()
        voiceimg_publish_recycler.adapter = contentAdapter

        contentAdapter.addAll(medias)

        voiceimg_publish.setOnClickListener {
            // Because deletes shrink medias, removing every item leads here to the toast instead
            // of an upload.
            if(medias.size != 0) {
                uploadVoiceimgContents()
            }else{
                Toast.makeText(this,"没有可发布的看见",Toast.LENGTH_SHORT).show()
            }
        }

        title_bar.setOnTitleButtonClickListener(object: TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        // Only one share target can be switched on at a time
        (share_to_circle_toggle as ImageView).setOnClickListener{
            if(isShareCircle){
                isShareCircle = false
                (share_to_circle_toggle as ImageView).setImageResource(R.mipmap.ic_switch_close)
            }else{
                isShareCircle = true
                (share_to_circle_toggle as ImageView).setImageResource(R.mipmap.ic_switch_open)

                isShareWeibo = false
                (share_to_weibo_toggle as ImageView).setImageResource(R.mipmap.ic_switch_close)
            }
        }

        (share_to_weibo_toggle as ImageView).setOnClickListener{
            if(isShareWeibo){
                isShareWeibo = false
                (share_to_weibo_toggle as ImageView).setImageResource(R.mipmap.ic_switch_close)
            }else{
                isShareWeibo = true
                (share_to_weibo_toggle as ImageView).setImageResource(R.mipmap.ic_switch_open)

                isShareCircle = false
                (share_to_circle_toggle as ImageView).setImageResource(R.mipmap.ic_switch_close)
            }
        }

        // Publishing success reaches this screen only through onEventBus, which receives events
        // while the activity is registered.
        EventBus.getDefault().register(this)
    }

    fun uploadVoiceimgContents(){
        // This progress dialog is closed in the failure callback below, or in onEventBus when
        // publishing succeeds.
        showProgress("")

        val voiceimgManager = voiceimgManager
        voiceimgManager.sendVoiceimg(convertToMediaModel(),voiceimg_publish_content.text.toString()){ success: Boolean, message :String? ->
            if(!success){
                dismissProgress()
                // The toast is posted to the UI thread, and a null message falls back to the
                // default text.
                runOnUiThread {
                    Toast.makeText(this, message ?: "发送失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun shareToWeibo(id : String){
        // 3 only selects the ShareFactory target; the URL itself is always requested with type 0.
        shareTo(id, 3)
    }

    private fun shareToCircle(id : String){
        shareTo(id, 2)
    }

    /**
     * For example, [type 3, type 1 with audio, type 2 without audio] gives three models: a video,
     * an image carrying audioPath, duration and note, and a plain image. Any other mediaType is
     * silently dropped.
     */
    private fun convertToMediaModel() : ArrayList<MediaModel> {
        val mediaModels = ArrayList<MediaModel>()
        for (mediaModel in medias){
            if(mediaModel.mediaType == 3) {
                mediaModels.add(MediaFactory.createForVideo(mediaModel.filePath))
            }else if(mediaModel.mediaType == 1 || mediaModel.mediaType == 2){
                val imageModel = MediaFactory.createForImage(mediaModel.filePath)
                // The audio fields are copied only when a recording path exists.
                if(!TextUtils.isEmpty(mediaModel.audioPath)){
                    imageModel.audioPath = mediaModel.audioPath
                    imageModel.duration = mediaModel.audioDuration
                    imageModel.note = mediaModel.audioText
                }
                mediaModels.add(imageModel )
            }
        }

        return mediaModels
    }

    private fun shareTo(id : String, shareType : Int){
        getShareUrl(id, 0) { success: Boolean, url: String? ->
            if(success) {
                // A success with an empty URL does nothing, not even a toast.
                if(!TextUtils.isEmpty(url)){
                    val shareFactory = ShareFactory(this,shareType)
                    // The launcher icon is cast to BitmapDrawable so its bitmap can be used as the
                    // share thumbnail.
                    shareFactory.shareWebPage(url!!,"看见","分享一条看见", ((getDrawable(R.mipmap.ic_launcher)) as BitmapDrawable).bitmap)
                }
            }else {
                Toast.makeText(this, "获取分享地址失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getShareUrl(targetId: String, shareType: Int, completion: (Boolean, String?) -> Unit) {
        // Disposing of a running request first means only the latest request can call back.
        if(disposable != null && !disposable!!.isDisposed){
            disposable!!.dispose()
            disposable = null
        }
        // Throws if no account is signed in.
        val currentAccount = accountManager.currentAccount!!
        // The third callback value is ignored, and completion gets the success flag with the URL.
        disposable = ApiHelper.INSTANCE.createShareUrl(targetId, currentAccount.phone, shareType){ success, url: String?, _ ->
            completion(success == ApiResult.SUCCESSFUL, url)
        }
    }

    inner class PublishContentAdapter : BaseAdapter<VoiceimgMediaModel,PublishContentHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublishContentHolder {
            val itemView = LayoutInflater.from(this@VoiceimgPublishActivity).inflate(R.layout.item_voiceimg_publish,parent,false)
            return PublishContentHolder(itemView)
        }

        override fun onBindViewHolder(holder: PublishContentHolder, position: Int) {
            val mediaModel = getItem(position)

            // The thumbnail is loaded from filePath for every media type.
            holder.content.loadImage(mediaModel.filePath)

            // Videos (type 3) show the play badge; other items show the audio badge only when they
            // carry a recording.
            if(mediaModel.mediaType == 3){
                holder.audio.visibility = View.GONE
                holder.play.visibility = View.VISIBLE
            }else{
                holder.play.visibility = View.GONE
                if(TextUtils.isEmpty(mediaModel.audioPath)){
                    holder.audio.visibility = View.GONE
                }else{
                    holder.audio.visibility = View.VISIBLE
                }
            }

            holder.content.setOnClickListener {
                // Opens the detail screen with the adapter's current items and the tapped index.
                VoiceimgDetailActivity.launch(this@VoiceimgPublishActivity, items as ArrayList<VoiceimgMediaModel>, position)
            }

            holder.delete.setOnClickListener {
                // Removing the item from both the adapter and medias keeps the publish check and
                // the conversion in step with what is shown.
                remove(mediaModel)
                medias.remove(mediaModel)
            }
        }
    }

    inner class PublishContentHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once for each inflated item.
         */
        var content: ImageView = itemView.findViewById(R.id.content)
        var delete : View = itemView.findViewById(R.id.delete)
        var play : View = itemView.findViewById(R.id.play)
        var audio : ImageView = itemView.findViewById(R.id.audio)
    }

    /**
     * Events are delivered on the main thread, so the toasts and startActivity below run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_voiceimg_added" -> {
                // Any other payload returns early and leaves the progress dialog showing.
                val voiceimgModel : VoiceimgModel = (event.obj1 as? VoiceimgModel) ?: return
                dismissProgress()

                Toast.makeText(this,"发送成功",Toast.LENGTH_SHORT).show()

                // The toggles leave at most one of these flags true, so at most one share runs.
                if(isShareWeibo){
                    shareToWeibo(voiceimgModel.id)
                }
                if(isShareCircle){
                    shareToCircle(voiceimgModel.id)
                }

                val mainIntent = Intent(this, MainActivity::class.java)
                // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity is brought forward and
                // gets this intent through onNewIntent, and the activities above it, this one
                // included, are finished.
                mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                mainIntent.putExtra("extra_show_fragment","VoiceimgFragment")
                startActivity(mainIntent)
            }
        }
    }

    override fun onDestroy() {
        // Unregistering here stops events from reaching an activity that has been destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
