/*
 * Holds per-account settings and three content counters, each delegated to a Preference built from
 * the constructor id, a key and a default. sync replaces the counters with server totals, while
 * addCount and deleteCount move one counter by one step for a ConfigScenesType. sync and
 * deleteCount keep counters at zero or above.
 */
package com.velrito.qchat.manager.account

import com.velrito.qchat.common.Preference
import com.velrito.qchat.network.http.response.CounterResultModel

class ConfigManager(private val id: String) {
    var voiceimgCount by Preference(id, "voiceimgCount", 0)
    var momentCount by Preference(id, "momentCount", 0)
    var collectionCount by Preference(id, "collectionCount", 0)

    /**
     * 切换默认的tab页面
     */
    var defaultSelectPager by Preference(id, "default_select_page", 0)

    var autoPlayAudioForCircle by Preference(id, "autoPlayAudioForCircle", true)
    var autoPlayVideoForCircle by Preference(id, "autoPlayVideoForCircle", true)

    var autoPlayAudioForVoiceImg by Preference(id, "autoPlayAudioForVoiceImg", true)
    var autoPlayVideoForVoiceImg by Preference(id, "autoPlayVideoForVoiceImg", true)

    var autoSaveFileToAlbumWhenUseCanera by Preference(id, "autoSaveFileToAlbumWhenUseCamera", false)

    var audioPlayerMode by Preference(id, "audioPlayerMode", 0)


    /**
     * A null counter changes nothing, and a negative server count such as -3 is stored as 0.
     */
    fun sync(counter: CounterResultModel?) {
        counter?.let {
            voiceimgCount = it.voiceimgCount.coerceAtLeast(0)
            momentCount = it.momentCount.coerceAtLeast(0)
            collectionCount = it.collectionCount.coerceAtLeast(0)
        }
    }

    /**
     * Only VOICEIMG, CIRCLE_MOMENT and COLLECTION have counters, so every other type is ignored.
     */
    fun addCount(type: ConfigScenesType) {
        when (type) {
            ConfigScenesType.VOICEIMG -> voiceimgCount++
            ConfigScenesType.CIRCLE_MOMENT -> momentCount++
            ConfigScenesType.COLLECTION -> collectionCount++
            else -> {
            }
        }
    }

    fun deleteCount(type: ConfigScenesType) {
        when (type) {
            // The decrement writes the old value minus one first. apply then reads the property
            // again and writes it back clamped, so a count of 0 passes through -1 and ends as 0.
            ConfigScenesType.VOICEIMG -> voiceimgCount--.apply {
                voiceimgCount = voiceimgCount.coerceAtLeast(0)
            }
            ConfigScenesType.CIRCLE_MOMENT -> momentCount--.apply {
                momentCount = momentCount.coerceAtLeast(0)
            }
            ConfigScenesType.COLLECTION -> collectionCount--.apply {
                collectionCount = collectionCount.coerceAtLeast(0)
            }
            else -> {
            }
        }
    }

    fun deinit() {
    }
}
