/*
 * Holds one chat message: persisted fields, plus transient view state and lazily built media and
 * appearance helpers that read the message itself. Status changes notify callback.statusChanged,
 * and equality and hashing use only id.
 */
package com.velrito.qchat.chat.model

import kotlin.properties.Delegates

class MessageModel {

    var id: String = ""

    var version = "1"

    var sessionId: String = ""

    var sender: String = ""

    var anonymous: Boolean = false

    var sendTime: Long = 0

    @Transient var readTime: Long = 0

    @Transient private var playedFlag: Boolean = false

    @Transient private var destroyedFlag: Boolean = false

    var type: Int = MessageType.TEXT

    /**
     * Every assignment to status, even of an unchanged value, runs statusChanged if it is set; the
     * initial FAILED value does not.
     */
    @delegate:Transient
    var status: Int by Delegates.observable(MessageStatus.FAILED) {_, _, _ ->
        callback.statusChanged?.invoke()
    }

    var destroy: Int = 0

    var urgent: Boolean = false

    var sessionType: Int = 0

    var content: String? = null

    var describe1: String? = null

    var describe2: String? = null

    var describe3: String? = null

    var describe4: String? = null

    var describe5: String? = null

    var describe6: String? = null

    var url: String? = null

    @Transient var source: Int = 0

    @Transient var primaryKey: Long = 0

    @delegate:Transient
    val media: MessageMedia by lazy { MessageMedia(this) }

    @delegate:Transient
    val appearance: MessageAppearance by lazy { MessageAppearance(this) }

    @Transient var callback: MessageCallback = MessageCallback()

    fun setPlayed(boolean: Boolean) {
        playedFlag = boolean
    }

    fun isPlayed(): Boolean = readTime != 0L

    fun setDestroyed(boolean: Boolean) {
        destroyedFlag = boolean
    }

    /**
     * Only a message with nonzero readTime and destroy can expire; e.g. readTime 10_000 and
     * destroy 5 expire from 15_000 ms on.
     */
    fun isDestroyed(): Boolean {
        if (readTime == 0L || destroy == 0) {
            return false
        } else {
            return System.currentTimeMillis() >= readTime + destroy * 1000
        }
    }

    /**
     * Only TEXT messages split describe1 on commas; other types give null.
     */
    val atArray: List<String>? get() =
        if (type == 0) {
            describe1?.split(",")
        }  else null

    /**
     * Messages of the same class are equal when their ids match, whatever their other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as MessageModel

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
