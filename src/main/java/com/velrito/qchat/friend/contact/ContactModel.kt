package com.velrito.qchat.friend.contact

/**
 * 该 model 代表联系人
 */
class ContactModel(var displayName: String, var number: String, var avatar: String? = null, var label: Char, var registered: Boolean = false)
