/*
 * Pairs each PCM sample encoding with its byte width and the matching Android AudioFormat
 * constant.
 */
package com.velrito.thirdparty.voice.recorder

enum class PCMFormat(var bytesPerFrame: Int, var audioFormat: Int) {
    PCM_8BIT(1, android.media.AudioFormat.ENCODING_PCM_8BIT),
    PCM_16BIT(2, android.media.AudioFormat.ENCODING_PCM_16BIT);

}
