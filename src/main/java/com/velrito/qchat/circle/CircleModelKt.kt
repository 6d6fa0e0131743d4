/*
 * Extension helpers on CircleModel that merge fetched circle info and check roles for an id or the
 * current account.
 */
@file:JvmName("CircleModelKt")

package com.velrito.qchat.circle

import com.velrito.qchat.manager.account.accountManager

fun CircleModel.syncInfo(other: CircleModel) {
    this.name = other.name
    this.creator = other.creator
    this.avatar = other.avatar
    // The lists are assigned, not copied, so both models then share the same member and manager
    // lists.
    this.members = other.members
    this.managers = other.managers
}

fun CircleModel.isManager(id: String?): Boolean {
    // The creator counts as a manager even when absent from managers; a null id is never one.
    return id != null && (id == this.creator || this.managers.contains(id))
}

val CircleModel.includeMe: Boolean
    get() {
        if (accountManager.currentAccount != null && accountManager.currentAccount?.phone != null) {
            val phone = accountManager.currentAccount?.phone!!
            return this.creator == phone || this.members.contains(phone)
        } else {
            return false
        }
    }
