/*
 * Holds a collection in memory, mapped to and from JSON by Gson. snapshot stores the collected
 * object as JSON. The message, moment and viContent getters decode it on first read through
 * didFinishMapping, chosen by type, and cache the result in transient backing fields. toEntity
 * converts back to the ObjectBox row.
 */
package com.velrito.qchat.manager.collection

import com.google.gson.annotations.SerializedName
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.voiceimg.model.VIContentModel

class CollectionModel {
    /**
     * In JSON this field is read and written as "_id".
     */
    @SerializedName("_id")
    var id = ""
    var createdTime: Long = 0
    var targetId: String? = null
    var type = 0
    var sender: String? = null
    var snapshot: String? = null

    @Transient
    private var _message: MessageModel? = null
    /**
     * The getter returns _message instead of its own field. Each read resets showTime and
     * showSpacing on the cached message and sets its source to 1.
     */
    var message: MessageModel? = null
        get() {
            if (_message == null) {
                didFinishMapping()
            }
            _message?.appearance?.showTime = false
            _message?.appearance?.showSpacing = false
            _message?.source = 1
            return _message
        }

    @Transient
    private var _moment: CircleMomentModel? = null
    var moment: CircleMomentModel? = null
        get() {
            // When type is not MOMENT or snapshot is null, _moment stays null, so every read runs
            // the decode again and returns null.
            if (_moment == null) {
                didFinishMapping()
            }
            return _moment
        }

    @Transient
    private var _viContent: VIContentModel? = null
    var viContent: VIContentModel? = null
        get() {
            if (_viContent == null) {
                didFinishMapping()
            }
            return _viContent
        }

    /**
     * Transient fields are skipped by Gson, so primaryKey never appears in JSON and is set only
     * through the database conversion.
     */
    @Transient
    var primaryKey: Long = 0

    // Parses the stored JSON snapshot into the model matching the collection type
    private
    fun didFinishMapping() {
        val snapshot = this.snapshot
        if (snapshot == null) {
            return
        }
        // A type value that matches no branch decodes nothing, so all three getters return null.
        when (type) {
            CollectionType.MESSAGE -> {
                _message = GsonParser.fromJson(snapshot, MessageModel::class.java)
            }
            CollectionType.MOMENT -> {
                _moment = GsonParser.fromJson(snapshot, CircleMomentModel::class.java)
            }
            CollectionType.VI_CONTENT -> {
                _viContent = GsonParser.fromJson(snapshot, VIContentModel::class.java)
            }
        }
    }

    fun toEntity(): Collection {
        return Collection(
            primaryKey = primaryKey,
            id = id,
            createdTime = createdTime,
            targetId = targetId,
            type = type,
            sender = sender,
            snapshot = snapshot
        )
    }
}
