package com.velrito.qchat.circle

import com.google.gson.annotations.SerializedName
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.voiceimg.model.VIContentModel
import java.util.Date
import kotlin.jvm.Transient

class CircleMomentModel {

    @SerializedName("_id")
    var id = ""

    var circleId = ""

    var sender = ""

    var createdTime = 0L

    var topTime = 0L

    var text = ""

    var contents: ArrayList<VIContentModel>? = null

    var comments: ArrayList<MomentCommentModel>? = null

    @SerializedName("likeList")
    var likes = ArrayList<String>()

    @SerializedName("collectList")
    var collects = ArrayList<String>()

    /**
     * Fixed on first read; later changes to createdTime are not reflected. The lazy delegates are
     * transient, so Gson neither writes them (a collection's snapshot) nor tries to read them back.
     */
    @delegate:Transient
    val createdDate: Date by lazy { Date(createdTime) }

    /**
     * Computed once from contents at first access; replacing contents afterwards leaves these
     * lists stale. Type 1 is image, 3 video, 4 audio.
     */
    @delegate:Transient
    val images: List<VIContentModel>? by lazy { contents?.filter { it.type == 1 } }
    @delegate:Transient
    val videos: List<VIContentModel>? by lazy { contents?.filter { it.type == 3 } }
    @delegate:Transient
    val audios: List<VIContentModel>? by lazy { contents?.filter { it.type == 4 } }

    // Read from the current account's membership in the like list; the setter only stores the transient field
    @Transient
    var liked = false
        get() = accountManager.currentAccount?.phone?.let { likes.contains(it) } ?: false
        set(value) {
            // Written values are never read back; the getter always recomputes from likes.
            field = value
        }

    // Read from the current account's membership in the collect list; the setter only stores the transient field
    @Transient
    var collected = false
        get() = accountManager.currentAccount?.phone?.let { collects.contains(it) } ?: false
        set(value) {
            field = value
        }


    /**
     * Local-only key passed to toEntity and excluded from serialization.
     */
    @Transient
    var primaryKey = 0L

    fun toEntity() = CircleMoment(
        primaryKey,
        id,
        circleId,
        sender,
        createdTime,
        topTime,
        text,
        contents,
        comments,
        likes,
        collects
    )

}
