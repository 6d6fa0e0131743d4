/*
 * Describes one media attachment and writes it through Externalizable. The stream carries no field
 * names, so writeExternal and readExternal must keep exactly the same order and types. Any added
 * field has to be written and read at the same position in both methods.
 */
package com.velrito.qchat.chat.model

import java.io.Externalizable
import java.io.ObjectInput
import java.io.ObjectOutput

open class MediaModel : Externalizable {
    var filePath = ""
    var coverPath = ""
    var audioPath = ""
    var width = 0
    var height = 0
    var duration = 0f
    var type = 0
    var note: String? = null
    var fileSize = 0
    var ext = ""
    var identifer = ""
    var latitude = 0.0
    var longitude = 0.0
    var isOrigin = true

    /**
     * A null stream writes nothing.
     */
    override fun writeExternal(out: ObjectOutput?) {
        out?.writeObject(filePath)
        out?.writeObject(coverPath)
        out?.writeObject(audioPath)
        out?.writeInt(width)
        out?.writeInt(height)
        out?.writeInt(type)
        out?.writeObject(note)
        out?.writeFloat(duration)
        out?.writeBoolean(isOrigin)
        out?.writeObject(ext)
        out?.writeObject(identifer)
        out?.writeInt(fileSize)
        out?.writeDouble(latitude)
        out?.writeDouble(longitude)
    }

    override fun readExternal(`in`: ObjectInput?) {
        filePath = `in`?.readObject().toString()
        coverPath = `in`?.readObject().toString()
        audioPath = `in`?.readObject().toString()
        width = `in`!!.readInt()
        height = `in`.readInt()
        type = `in`.readInt()
        // note is the only field that may be null, so ?. keeps null here instead of turning it
        // into text.
        note = `in`.readObject()?.toString()
        duration = `in`.readFloat()
        isOrigin = `in`.readBoolean()
        ext = `in`.readObject().toString()
        identifer = `in`.readObject().toString()
        fileSize = `in`.readInt()
        latitude = `in`.readDouble()
        longitude = `in`.readDouble()
    }

}
