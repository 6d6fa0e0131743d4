package com.velrito

import android.os.Build
import android.text.TextUtils

/**
 * Tells which vendor ROM the phone runs, from the vendor's system properties (and, for Flyme, the
 * build display string). Push registration picks the vendor SDK from it.
 */
class ROMUtils {

    enum class ROM {
        MIUI,
        EMUI,
        ColorOS,
        FuntouchOS,
        Flyme,
        Other
    }

    val romType: ROM by lazy { detect() }

    private fun detect(): ROM {
        return when {
            !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name")) -> ROM.MIUI
            !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui")) -> ROM.EMUI
            !TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom")) -> ROM.ColorOS
            !TextUtils.isEmpty(getSystemProperty("ro.vivo.os.version")) -> ROM.FuntouchOS
            Build.DISPLAY?.contains("Flyme", true) == true
                    || getSystemProperty("ro.build.display.id")?.contains("Flyme", true) == true -> ROM.Flyme
            else -> ROM.Other
        }
    }

    /**
     * Reads a system property through android.os.SystemProperties; null when it cannot be read.
     */
    private fun getSystemProperty(key: String): String? {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            clazz.getMethod("get", String::class.java).invoke(null, key) as? String
        } catch (e: Exception) {
            null
        }
    }
}
