/*
 * Lists the categories the search manager can search and order.
 */
package com.velrito.qchat.manager.chat

enum class SearchEveryType {
    FRIEND, CIRCLE, MOMENT, VOICEIMG, MESSAGE, COLLECTION
}
