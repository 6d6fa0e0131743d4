/*
 * Pairs each PCM sample width, in bytes per frame, with its Android AudioFormat encoding constant.
 */
package com.velrito.thirdparty.voice

import android.media.AudioFormat

/**
 * 功能描述: 音频格式
 */

enum class PCMFormat(var bytesPerFrame: Int, /**
                     * Audio format
                     */
                var audioFormat: Int) {

    PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),

    PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT)


}
