/*
 * Gson-mapped form of a Voiceimg, with the JSON keys "_id" and "likeList" renamed; primaryKey is
 * Transient, so Gson skips it, and toEntity passes it to ObjectBox unchanged.
 */
package com.velrito.qchat.voiceimg.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import kotlin.jvm.Transient

open class VoiceimgModel {

    @SerializedName("_id") var id = ""
    var sender = ""
    var text = ""
    var contents: ArrayList<VIContentModel>? = null
    var comments: ArrayList<VICommentModel>? = null
    @SerializedName("likeList") var likes: ArrayList<String>? = null
    var createdTime: Long = 0
    @Transient var primaryKey: Long = 0

    fun toEntity(): Voiceimg = Voiceimg(primaryKey, id, sender, text, contents, comments, likes, createdTime)
}
