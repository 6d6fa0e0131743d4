/*
 * Keeps the commonly used emoji list as one JSON string, plus a keyboard height, both under the
 * fixed Preference name "emoji" rather than the constructor id.
 */
package com.velrito.qchat.manager.account

import com.google.gson.reflect.TypeToken
import com.velrito.qchat.common.Preference
import com.velrito.qchat.common.util.GsonParser

class EmojiManager(private val id: String) {

    private var commonlyEmojiArrayOfJson: String by Preference("emoji", "commonly_emoji_array", "")

    /**
     * An empty string yields null. Otherwise Gson decodes the string, with a TypeToken keeping the
     * List<String> element type.
     */
    fun getCommonlyEmojiArray(): List<String>? {
        return if (commonlyEmojiArrayOfJson.isNotEmpty()) {
            val gsonFormatTypeToken = object : TypeToken<List<String>>() {}.type
            GsonParser.fromJson<List<String>>(commonlyEmojiArrayOfJson, gsonFormatTypeToken)
        } else {
            null
        }
    }

    /**
     * Null is stored as an empty string, which the getter reads back as null.
     */
    fun setCommonlyEmojiArray(value: List<String>?) {
        commonlyEmojiArrayOfJson = value?.let {
            GsonParser.toJson(it)
        } ?: ""
    }

    var keyboardHeight by Preference("emoji", "keyboard_height", -1)

    fun deinit() {
    }
}
