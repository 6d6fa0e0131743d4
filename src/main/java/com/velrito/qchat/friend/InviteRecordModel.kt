/*
 * Holds an invite for Gson serialization and converts to the InviteRecord entity for storage. Both
 * argument constructors assign a random UUID as id; the four-argument one also sets kind to 1 and
 * targetId.
 */
package com.velrito.qchat.friend

import com.google.gson.annotations.SerializedName
import io.objectbox.annotation.Index
import java.util.UUID
import kotlin.jvm.Transient

class InviteRecordModel {

    /**
     * Kotlin's Transient marks the field transient, so Gson leaves the local storage key out of
     * JSON.
     */
    @Transient
    var primaryKey = 0L

    @SerializedName("_id")
    @Index
    var id = ""

    var kind = 0

    var targetId: String? = null

    var originator = ""

    /**
     * The JSON key is spelled "accepter", unlike the property name.
     */
    @SerializedName("accepter")
    var acceptor = ""

    var content = ""

    var createdTime = 0L

    var status = 0

    @Transient
    private var isExpired = false

    constructor()

    constructor(originator: String, acceptor: String, content: String) {
        id = UUID.randomUUID().toString()
        this.originator = originator
        this.acceptor = acceptor
        this.content = content
    }

    constructor(originator: String, acceptor: String, content: String, targetId: String?) {
        id = UUID.randomUUID().toString()
        kind = 1
        this.originator = originator
        this.acceptor = acceptor
        this.content = content
        this.targetId = targetId
    }

    fun setExpired(isExpired: Boolean) {
        this.isExpired = isExpired
    }

    // An invite expires one day after it was created
    fun isExpired() = System.currentTimeMillis() > createdTime + 24 * 60 * 60 * 1000

    /**
     * Arguments are positional; reordering either constructor could silently swap same-typed
     * values such as originator and acceptor.
     */
    fun toEntity() = InviteRecord(
        primaryKey,
        id,
        kind,
        targetId,
        originator,
        acceptor,
        content,
        createdTime,
        status
    )
}
