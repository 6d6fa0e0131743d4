/*
 * Builds per-account file paths for a message's media, sets timestamp, avatar, name and spacing
 * display by comparing with the preceding message, and converts the model into a Message entity.
 * Paths read the current account when called, and each id, session or suffix segment is reduced to
 * a bare file name first.
 */
@file:JvmName("MessageModelKt")

package com.velrito.qchat.chat.model

import com.velrito.qchat.common.hasFile
import com.velrito.qchat.manager.account.accountManager
import java.io.File
import java.util.UUID

/**
 * Keeps only the last path component: null becomes empty, "." or ".." become empty, and "x/../y"
 * gives "y".
 */
private fun pathSegment(value: String?): String {
    val name = File(value ?: "").name
    return if (name == "." || name == "..") "" else name
}

val MessageModel.folderPath: String get() {
    // With no current account the path starts with "error".
    val username = accountManager.currentAccount?.folderPath ?: "error"
    return "${username}${File.separator}Session${File.separator}${pathSegment(sessionId)}"
}

val MessageModel.originPath: String get() {
    val suffix = pathSegment(describe6)
    val name = pathSegment(id)
    if (suffix.isEmpty()) {
        return "${folderPath}${File.separator}${name}"
    }
    return "${folderPath}${File.separator}${name}.${suffix}"
}

val MessageModel.coverPath: String get() {
    val suffix = describe6
    val name = pathSegment(id)
    // Any non-empty describe6 yields a ".jpg" thumbnail, whatever its value.
    if (suffix.isNullOrEmpty()) {
        return "${folderPath}${File.separator}${name}_thumb"
    }
    return "${folderPath}${File.separator}${name}_thumb.jpg"
}

fun MessageModel.showUIBy(previous: MessageModel?) {
    // Time shows after a gap over 60 s or after an INFO message; with no previous message the gap
    // is measured from 0.
    appearance.showTime = (sendTime - (previous?.sendTime ?: 0)) > 60_000L || previous?.type == MessageType.INFO
    appearance.showAvatar = appearance.showTime || anonymous || (previous?.anonymous ?: false) || previous?.sender != sender
    // Names show only in session type 1, and only where the avatar shows.
    appearance.showName = appearance.showAvatar && sessionType == 1
    if (type == MessageType.INFO) {
        appearance.showSpacing = previous?.type != MessageType.INFO
    } else {
        if (previous?.type == MessageType.INFO && appearance.showTime) {
            appearance.showSpacing = false
        } else {
            appearance.showSpacing = appearance.showAvatar
        }
    }
}

fun MessageModel.refreshUUID() {
    id = UUID.randomUUID().toString()
}

/**
 * Only messages without a url that are neither TEXT nor RED_PACKET need uploading.
 */
fun MessageModel.needUpload(): Boolean {
    if (url != null) return false
    if (type == MessageType.TEXT) return false
    if (type == MessageType.RED_PACKET) return false
    return true
}

val MessageModel.haveOrigin: Boolean get() = originPath.hasFile()

val MessageModel.haveCover: Boolean get() = coverPath.hasFile()

fun MessageModel.toEntity(): Message {
    return Message(primaryKey, id, version, sendTime, readTime, content, url, sessionId, sessionType, sender, source, status, type, destroy, anonymous, urgent, describe1, describe2, describe3, describe4, describe5, describe6)
}
