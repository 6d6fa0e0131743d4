package com.velrito.qchat.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources

/**
 * Screen size and unit conversions. Screen sizes come from the system display metrics, so they
 * need no context.
 */
object DeviceUtils {

    /**
     * Screen width in pixels. Both DeviceUtils.width and DeviceUtils.getWidth() are used by the
     * app; the JVM getter is renamed so the two do not clash.
     */
    @get:JvmName("screenWidth")
    val width: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    /**
     * Screen height in pixels; see width.
     */
    @get:JvmName("screenHeight")
    val height: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    fun getWidth(): Int = width

    fun getHeight(): Int = height

    /**
     * dp to whole pixels, rounded: 10dp at density 3 gives 30.
     */
    fun dp2Px(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * sp to pixels, as a text size (Float), following the user's font scale.
     */
    fun sp2px(context: Context, sp: Float): Float {
        return sp * context.resources.displayMetrics.scaledDensity
    }

    fun px2dp(px: Float): Float {
        return px / Resources.getSystem().displayMetrics.density
    }

    /**
     * Height of the system status bar in pixels, 0 when the platform does not define it.
     */
    fun getStatusBarHeight(context: Context): Int {
        return systemDimension(context, "status_bar_height")
    }

    /**
     * Height of the system navigation bar in pixels, 0 when the platform does not define it.
     */
    fun getNavigationBarHeight(context: Context): Int {
        return systemDimension(context, "navigation_bar_height")
    }

    /**
     * The app's versionName from its package info, or "" when it cannot be read.
     */
    fun getVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    private fun systemDimension(context: Context, name: String): Int {
        val resourceId = context.resources.getIdentifier(name, "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }
}
