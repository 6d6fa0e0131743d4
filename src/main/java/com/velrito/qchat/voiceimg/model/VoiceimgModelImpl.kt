/*
 * A VoiceimgModel that carries an extra time string set from the constructor.
 */
package com.velrito.qchat.voiceimg.model

class VoiceimgModelImpl(date: String): VoiceimgModel() {

    var time = date
}
