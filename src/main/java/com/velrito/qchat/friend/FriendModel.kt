package com.velrito.qchat.friend

import com.google.gson.annotations.SerializedName
import com.velrito.qchat.account.AccountModel
import com.velrito.qchat.common.getFirstLetter

/**
 * A user as this account knows them: a friend, a removed friend, me, the robot, or someone only
 * seen (an inviter, a circle member). Stored as the Friend entity; profiles fetched from the
 * server (account-profile) parse into it too.
 *
 * type: 0 friend, 1 friend (departed), 2 not a friend, 3 me, 4 robot.
 * privacy: 0 normal, 1 private (hidden while privacy masking is on).
 */
open class FriendModel {

    /**
     * Database key; 0 until stored. Not part of the JSON.
     */
    @Transient
    var primaryKey: Long = 0L

    /**
     * The user's phone number.
     */
    @SerializedName(value = "phoneNumber", alternate = ["id"])
    var id: String = ""

    var name: String = ""

    /**
     * The name I gave this friend; shown instead of name when set.
     */
    var remark: String = ""

    var note: String? = null

    @SerializedName(value = "profilePictureId", alternate = ["avatar"])
    var avatar: String = ""

    var type: Int = 2

    var privacy: Int = 0

    var createdTime: Long = 0L

    /**
     * The remark, else the user's own name, else the phone number.
     */
    val displayName: String
        get() = when {
            remark.isNotEmpty() -> remark
            name.isNotEmpty() -> name
            else -> id
        }

    /**
     * What friend search matches an upper-cased keyword against: the display name upper-cased,
     * then the pinyin initial of each of its characters ("张三" gives "张三ZS").
     */
    val searchStr: String
        get() = displayName.uppercase() + displayName.map { it.toString().getFirstLetter() }.joinToString("").uppercase()

    constructor()

    /**
     * A user known only by phone number; name and avatar come later from the server.
     */
    constructor(id: String) {
        this.id = id
    }

    /**
     * The signed-in account as a user (type 3).
     */
    constructor(account: AccountModel) {
        this.id = account.phone
        this.name = account.name
        this.avatar = account.avatar
        this.type = 3
        this.createdTime = account.createdTime
    }

    /**
     * Whether the profile fields (name, avatar) match other's.
     */
    fun isEqualInfo(other: FriendModel): Boolean {
        return name == other.name && avatar == other.avatar
    }

    /**
     * Copies the profile fields (name, avatar) from other; the relation (remark, note, type,
     * privacy) stays.
     */
    fun syncInfo(other: FriendModel) {
        name = other.name
        avatar = other.avatar
    }

    /**
     * Copies every stored field, including primaryKey, so the put updates this user's row.
     */
    fun toEntity(): Friend {
        return Friend(primaryKey, id, name, remark, note, avatar, type, privacy)
    }
}
