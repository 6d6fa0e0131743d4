/*
 * Holds a media file path with optional audio, plus a preview bitmap that is decoded on demand and
 * held only weakly. Assigning filePath drops the cached preview, so the next read decodes the new
 * file. writeExternal and readExternal handle five fields in one fixed order that both must keep,
 * and chooseFilterType and preview are not written.
 */
package com.velrito.qchat.voiceimg.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.velrito.qchat.voiceimg.ImageFilterType

import java.io.Externalizable
import java.io.ObjectInput
import java.io.ObjectOutput
import java.lang.ref.WeakReference

class VoiceimgMediaModel: Externalizable {

    var filePath = ""
        set(value) {
            field = value
            preview = null // reset preview
        }
    var audioPath = ""
    var audioText = ""
    var audioDuration = 0f
    var mediaType = 0
    var chooseFilterType = ImageFilterType.NONE
    // Lazily decodes a downsampled preview when none is cached or it was collected
    var preview: WeakReference<Bitmap>? = null
        get() {
            if (field == null || field?.get() == null) {
                val options = BitmapFactory.Options()
                // An inSampleSize of 4 decodes at a quarter of each dimension, so a 4000x3000
                // image yields a 1000x750 bitmap.
                options.inSampleSize = 4
                val pic = BitmapFactory.decodeFile(filePath, options)
                field = WeakReference(pic)
            }
            return field
        }

    override fun writeExternal(out: ObjectOutput) {
        out.writeObject(filePath)
        out.writeObject(audioPath)
        out.writeObject(audioText)
        out.writeFloat(audioDuration)
        out.writeInt(mediaType)
    }

    override fun readExternal(input: ObjectInput) {
        filePath = input.readObject().toString()
        audioPath = input.readObject().toString()
        audioText = input.readObject().toString()
        audioDuration = input.readFloat()
        mediaType = input.readInt()
    }
}
