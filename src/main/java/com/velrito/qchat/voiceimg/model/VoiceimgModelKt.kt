/*
 * Joins the current account's folder with the Voiceimg id, using "error" in place of the folder
 * when there is no account.
 */
@file:JvmName("VoiceimgModelKt")

package com.velrito.qchat.voiceimg.model

import com.velrito.qchat.manager.account.accountManager

import java.io.File

fun VoiceimgModel.getFolderPath(): String {
    return (accountManager.currentAccount?.folderPath ?: "error") + File.separator + this.id
}
