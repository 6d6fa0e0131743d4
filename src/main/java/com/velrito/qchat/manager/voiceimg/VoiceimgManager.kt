/*
 * Manages the media-and-text posts called voiceimgs for the account whose id the manager holds. It
 * uploads media, sends, fetches, deletes, comments on and likes posts through ApiHelper, and
 * stores fetched or sent posts in the account database. Every network call hands back a disposable
 * that joins one CompositeDisposable, and deinit disposes all of them, so deinit belongs at the
 * end of the manager's life. Successful changes are announced through EventBus events named by the
 * companion constants and through refreshCenter actions. Sends and own deletes also adjust
 * configManager's VOICEIMG count, while the database-only getters answer without any network call.
 */
package com.velrito.qchat.manager.voiceimg

import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.L
import com.velrito.qchat.database.AccountDatabase
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.getVoiceimgs as getDbVoiceimgs
import com.velrito.qchat.database.getVoiceimg as getDbVoiceimg
import com.velrito.qchat.database.deleteVoiceimg as deleteDbVoiceimg
import com.velrito.qchat.database.insertOrReplace
import com.velrito.qchat.database.update
import com.velrito.qchat.manager.account.ConfigScenesType
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.manager.account.refreshCenter
import com.velrito.qchat.manager.media.MediaUploader
import com.velrito.qchat.manager.other.RefreshAction
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.deleteVoiceimgComment
import com.velrito.qchat.network.http.getVoiceimgsForSender
import com.velrito.qchat.network.http.getVoiceimgsForUser
import com.velrito.qchat.network.http.sendCommentToVoiceimg
import com.velrito.qchat.network.http.getVoiceimg as getApiVoiceimg
import com.velrito.qchat.network.http.deleteVoiceimg as deleteApiVoiceimg
import com.velrito.qchat.network.http.likeVoiceimg as likeApiVoiceimg
import com.velrito.qchat.network.http.sendVoiceimg as sendApiVoiceimg
import com.velrito.qchat.voiceimg.model.VICommentModel
import com.velrito.qchat.voiceimg.model.VIContentModel
import com.velrito.qchat.voiceimg.model.VILikeModel
import com.velrito.qchat.voiceimg.model.VoiceimgModel

import io.reactivex.disposables.CompositeDisposable

import org.greenrobot.eventbus.EventBus

/**
 * The constructor id is the current account: it becomes the sender of new posts and comments, the
 * user of likes, and the owner checked when a delete should lower the post count.
 */
class VoiceimgManager(private val id: String) {
    companion object {
        private const val TAG = "VoiceimgManager"

        const val EVENT_VOICEIMG_ADDED = "event_voiceimg_added"
        const val EVENT_VOICEIMG_INFO_CHANGED = "event_voiceimg_info_changed"
        const val EVENT_VOICEIMG_DELETED = "event_voiceimg_deleted"
    }

    /**
     * The force unwrap needs the account database to be open before construction; a null account
     * throws at once.
     */
    private val db: AccountDatabase = Database.INSTANCE.account!!
    private val compositeDisposable = CompositeDisposable()

    /**
     * CompositeDisposable disposes anything added after this, so calls made after deinit are
     * cancelled right away.
     */
    fun deinit() {
        compositeDisposable.dispose()
    }

    /**
     * Text longer than 200 characters is refused before any upload, and null text counts as length
     * 0. An empty media list is also refused, and completion then gets false with a message.
     */
    fun sendVoiceimg(medias: List<MediaModel>, text: String?, completion: (Boolean, String?) -> Unit) {
        if ((text?.length ?: 0) > 200) {
            completion(false, "看见内容超过200个字符")
            return
        }

        if (medias.isEmpty()) {
            completion(false, "上传图片失败")
            return
        }

        var count = 0
        val contentsDic = HashMap<String, VIContentModel>()
        medias.forEach {
            // The media's hash becomes its key, so the upload callback's oMedia can be matched
            // back to contentsDic and to the original list.
            it.identifer = it.hashCode().toString()
            // A failed upload (empty origin) adds no content but still raises count below, so the
            // final step runs even when some uploads fail.
            MediaUploader.INSTANCE.uploadMedia(it) { _, origin, thumbnail, audio, oMedia ->

                if (origin.isNotEmpty()) {
                    val contentModel = VIContentModel()

                    // Type 3 is handled as video: origin holds the video and the thumbnail becomes
                    // the image. Any other type uses origin as the image.
                    if (oMedia.type == 3) {
                        contentModel.video = origin
                        contentModel.image = thumbnail
                    } else {
                        contentModel.image = origin
                    }

                    contentModel.audio = audio
                    contentModel.text = oMedia.note
                    contentModel.width = oMedia.width
                    contentModel.height = oMedia.height
                    contentModel.duration = oMedia.duration.toInt()
                    contentModel.ext = oMedia.ext
                    contentModel.fileSize = oMedia.fileSize
                    contentsDic[oMedia.identifer] = contentModel
                    L.i(TAG, "上传看见id: " + oMedia.identifer)
                }

                // once every media has finished uploading, send the collected contents in the original order
                count++
                if (count == medias.size) {

                    val voiceimg = VoiceimgModel()
                    voiceimg.sender = id
                    voiceimg.text = text ?: ""
                    val contents = ArrayList<VIContentModel>()
                    // Walks medias in input order, not in callback order. If three uploads finish
                    // as 3, 1, 2, the contents are still 1, 2, 3.
                    medias.forEach {
                        val content = contentsDic[it.identifer]
                        if (content != null) {
                            // A content with neither a video nor an image is left out of the post.
                            if (content.video.isNullOrEmpty() && content.image.isNullOrEmpty()) {

                            } else {
                                contents.add(content)
                            }
                        }
                    }

                    // When every upload fails or yields nothing usable, completion gets false and
                    // no send request is made.
                    if (contents.isEmpty()) {
                        completion(false, "上传图片失败")
                    }
                    else {
                        voiceimg.contents = contents

                        val disposable = ApiHelper.INSTANCE.sendApiVoiceimg(voiceimg) { result, voiceimg2, err ->
                            val success = result == ApiResult.SUCCESSFUL
                            if (success) {
                                if (voiceimg2 != null) {

                                    // The server-assigned id and creation time are copied in
                                    // before storing, so the database row is keyed by the server
                                    // id.
                                    voiceimg.id = voiceimg2.id
                                    voiceimg.createdTime = voiceimg2.createdTime

                                    db.insertOrReplace(listOf(voiceimg))

                                    EventBus.getDefault().post(Event(EVENT_VOICEIMG_ADDED, voiceimg))
                                    refreshCenter.sendRefresh(voiceimg2.id, RefreshAction.INSERT)

                                    configManager.addCount(ConfigScenesType.VOICEIMG)
                                }
                            }

                            // Runs on every outcome. A success with a null voiceimg2 still reports
                            // true, but nothing is stored or announced.
                            completion(success, err)
                        }
                        compositeDisposable.add(disposable)
                    }
                }
            }
        }
    }

    /**
     * Local paging only. time, after and count go straight to the database query.
     */
    fun getVoiceimgsFromDatabase(time: Long, after: Boolean, count: Int): List<VoiceimgModel> {
        return db.getDbVoiceimgs(time, after, count)
    }

    fun getVoiceimgsFromDatabase(sender: String, time: Long, after: Boolean, count: Int): List<VoiceimgModel> {
        return db.getDbVoiceimgs(sender, time, after, count)
    }

    /**
     * Fetches a page for this account. On success the non-null list is cached, and completion
     * receives the list even on failure, where it may be null.
     */
    fun getVoiceimgs(time: Long, after: Boolean, count: Int, completion: (Boolean, List<VoiceimgModel>?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.getVoiceimgsForUser(id, time, after, count) { result, voiceimgs ->
            val success = (result == ApiResult.SUCCESSFUL)
            if (success) {
                if (voiceimgs != null) {
                    db.insertOrReplace(voiceimgs)
                }
            }
            completion(success, voiceimgs)
        }
        compositeDisposable.add(disposable)
    }

    /**
     * Same as the account overload, but for posts by the given sender.
     */
    fun getVoiceimgs(sender: String, time: Long, after: Boolean, count: Int, completion: (Boolean, List<VoiceimgModel>?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.getVoiceimgsForSender(sender, time, after, count) { result, voiceimgs ->
            val success = (result == ApiResult.SUCCESSFUL)
            if (success) {
                if (voiceimgs != null) {
                    db.insertOrReplace(voiceimgs)
                }
            }
            completion(success, voiceimgs)
        }
        compositeDisposable.add(disposable)
    }

    /**
     * Reports the raw ApiResult instead of a Boolean. A non-null post updates its stored row
     * whatever the result, and INFO_CHANGED is posted even when the post is null.
     */
    fun getVoiceimg(voiceimgId: String, completion: (ApiResult, VoiceimgModel?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.getApiVoiceimg(voiceimgId) { result, voiceimg ->
            if (voiceimg != null) {
                db.update(voiceimg)
            }
            EventBus.getDefault().post(Event(EVENT_VOICEIMG_INFO_CHANGED, voiceimg))
            completion(result, voiceimg)
        }
        compositeDisposable.add(disposable)
    }

    /**
     * Reads only the local copy and returns null if the post was never stored.
     */
    fun getVoiceimg(voiceimgId: String): VoiceimgModel? {
        return db.getDbVoiceimg(voiceimgId)
    }

    /**
     * Deletes on the server first. Only on success is the local row removed through the String
     * overload, which also posts EVENT_VOICEIMG_DELETED.
     */
    fun deleteVoiceimg(voiceimg: VoiceimgModel, completion: (Boolean, String?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.deleteApiVoiceimg(voiceimg.id) { result, err ->
            val success = (result == ApiResult.SUCCESSFUL)
            if (success) {
                deleteVoiceimg(voiceimg.id)
                refreshCenter.sendRefresh(voiceimg.id, RefreshAction.DELETE)

                // The VOICEIMG count is lowered only when the deleted post belongs to this
                // account.
                if (this.id == voiceimg.sender) {
                    configManager.deleteCount(ConfigScenesType.VOICEIMG)
                }
            }
            completion(success, err)
        }
        compositeDisposable.add(disposable)
    }

    /**
     * Local-only removal plus the DELETED event, with no server call.
     */
    fun deleteVoiceimg(voiceimgId: String) {
        db.deleteDbVoiceimg(voiceimgId)
        EventBus.getDefault().post(Event(EVENT_VOICEIMG_DELETED, voiceimgId))
    }

    /**
     * Empty text or text over 200 characters is refused before any request. With origin, the
     * comment becomes a reply that carries the original comment's id and sender.
     */
    fun sendVoiceimgComment(text: String, voiceimgId: String, origin: VICommentModel? = null, completion: (Boolean, String?) -> Unit) {
        if (text.isEmpty()) {
            completion(false, "评论内容不能为空")
            return
        }
        if (text.length > 200) {
            completion(false, "评论内容不能超过200个字符")
            return
        }

        val vicomment = VICommentModel()
        vicomment.voiceimgId = voiceimgId

        if (origin != null) {
            vicomment.originComment = origin.id
            vicomment.originUser = origin.sender
        }

        vicomment.sender = this.id
        vicomment.content = text

        val disposable = ApiHelper.INSTANCE.sendCommentToVoiceimg(vicomment) { result, err ->
            val success = (result == ApiResult.SUCCESSFUL)
            // Comments are not stored locally. Success only sends an UPDATE refresh for the post.
            if (success) {
                refreshCenter.sendRefresh(voiceimgId, RefreshAction.UPDATE)
            }
            completion(success, err)
        }
        compositeDisposable.add(disposable)
    }

    /**
     * Removes the comment on the server and, on success, asks refreshCenter to update the post.
     * The database is left untouched.
     */
    fun deleteComment(comment: VICommentModel, voiceimg: VoiceimgModel, completion: (Boolean, String?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.deleteVoiceimgComment(comment.id, voiceimg.id) { result, err ->
            val success = (result == ApiResult.SUCCESSFUL)
            if (success) {
                refreshCenter.sendRefresh(voiceimg.id, RefreshAction.UPDATE)
            }
            completion(success, err)
        }
        compositeDisposable.add(disposable)
    }

    /**
     * Builds the like from this account and the post. A post with a null sender sends an empty
     * voiceimgSender.
     */
    fun likeVoiceimg(voiceimg: VoiceimgModel, completion: (Boolean, String?) -> Unit) {
        val voLike = VILikeModel()
        voLike.voiceimgId = voiceimg.id
        voLike.user = this.id
        // voiceimgSender is filled from the sender of the liked post.
        voLike.voiceimgSender = voiceimg.sender ?: ""

        val disposable = ApiHelper.INSTANCE.likeApiVoiceimg(voLike) { result, err ->
            val success = (result == ApiResult.SUCCESSFUL)
            // Success only sends an UPDATE refresh for the post, and nothing local changes.
            if (success) {
                refreshCenter.sendRefresh(voiceimg.id, RefreshAction.UPDATE)
            }
            completion(success, err)
        }
        compositeDisposable.add(disposable)
    }

    /**
     * Re-fetches only posts already stored. For an unknown id, nothing is requested and completion
     * is not invoked.
     */
    fun refreshVoiceimg(voiceimgId: String, completion: (ApiResult) -> Unit) {
        val voiceimg = db.getDbVoiceimg(voiceimgId)
        if (voiceimg != null) {
            // getVoiceimg has already updated the row and posted INFO_CHANGED by the time this
            // callback runs, and completion runs before this second post.
            getVoiceimg(voiceimg.id) { result, voiceimg ->
                completion(result)
                EventBus.getDefault().post(Event(EVENT_VOICEIMG_INFO_CHANGED, voiceimg))
            }
        }
    }

    /**
     * Unlike refreshVoiceimg, this needs no local row. After completion it posts
     * EVENT_VOICEIMG_ADDED with the fetched post, which may be null.
     */
    fun appendVoiceimg(voiceimgId: String, completion: (ApiResult) -> Unit) {
        getVoiceimg(voiceimgId) { result, voiceimg ->
            completion(result)
            EventBus.getDefault().post(Event(EVENT_VOICEIMG_ADDED, voiceimg))
        }
    }

    /**
     * Local text search over one user's posts. By default it reads 50 results starting at index 0.
     */
    fun searchVoiceimg(userId: String, text: String, count: Int = 50, index: Int = 0): List<VoiceimgModel>? {
        return db.getDbVoiceimgs(userId, text, count, index)
    }
}
