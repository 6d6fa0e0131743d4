/*
 * Holds one circle as Gson reads and writes it. The fields marked @Transient hold local-only
 * counters, moments and the key, and Gson skips them. toEntity copies the stored fields into a
 * Circle.
 */
package com.velrito.qchat.circle

import com.google.gson.annotations.SerializedName
import com.velrito.qchat.manager.account.accountManager

open class CircleModel {

    @Transient
    var primaryKey: Long = 0
    @SerializedName("_id")
    var id: String = ""
    var name: String = ""
    var creator: String = ""
    var avatar: String = ""
    var members: ArrayList<String> = arrayListOf()
    var managers: ArrayList<String> = arrayListOf()
    var createdTime: Long = 0

    @Transient
    var topMomentCount = 0
    @Transient
    var allMomentCount = 0

    @Transient
    var topMoment: CircleMomentModel? = null

    @Transient
    var lastMoment: CircleMomentModel? = null

    // The stored value is kept for serialization; the getter derives it from the current account.
    var type: Int = 1
        get() {
            // The creator gets 0 and everyone else gets 1; with no current account the null phone
            // never equals creator, so the result is 1.
            return if (accountManager.currentAccount?.phone == creator) {
                0
            } else {
                1
            }
        }

    /**
     * topMoment, lastMoment and type are not passed to Circle, while primaryKey is, even though
     * Gson never fills it.
     */
    fun toEntity(): Circle {
        return Circle(
                createdTime = this.createdTime,
                primaryKey = this.primaryKey,
                id = this.id,
                name = this.name,
                creator = this.creator,
                avatar = this.avatar,
                members = this.members,
                managers = this.managers,
                topMomentCount = this.topMomentCount,
                allMomentCount = this.allMomentCount
        )
    }
}
