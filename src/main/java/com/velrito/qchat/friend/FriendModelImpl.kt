package com.velrito.qchat.friend

import com.velrito.qchat.common.getFirstLetter

/**
 * A friend row of an alphabetical list: a copy of the friend plus the letter it is filed under,
 * the upper-case first letter (pinyin initial for Chinese) of its display name, or '#'.
 */
class FriendModelImpl(model: FriendModel) : FriendModel() {

    val label: Char

    init {
        primaryKey = model.primaryKey
        id = model.id
        name = model.name
        remark = model.remark
        note = model.note
        avatar = model.avatar
        type = model.type
        privacy = model.privacy
        createdTime = model.createdTime

        val letter = displayName.getFirstLetter().first().uppercaseChar()
        label = if (letter in 'A'..'Z') letter else '#'
    }
}
