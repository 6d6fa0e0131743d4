/*
 * Read-only holder for one recorded voice clip and its recognized text.
 */
package com.velrito.qchat.voice.model

import java.io.File

class VoiceModel(
    val file: File,
    val recognitionText: String? = null,
    val audioRecordTime: Long,
    val sessionId: String,
    val type: Int
    )
