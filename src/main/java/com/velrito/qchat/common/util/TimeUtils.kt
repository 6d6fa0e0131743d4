/*
 * Formats epoch millisecond timestamps with a pattern in the device's default locale, and counts
 * whole weeks elapsed since a timestamp.
 */
package com.velrito.qchat.common.util

import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Locale

object TimeUtils {


    /**
     * 根据给定的模板格式化时间戳。
     *
     * @param template 时间模板 如"yyyy-MM-dd"
     */
    fun format(template: String, inTimeInMillis: Long): String {
        // An empty template is rejected with NullPointerException before SimpleDateFormat sees it.
        if (TextUtils.isEmpty(template)) {
            throw NullPointerException("parameter template is null.")
        }
        val dateFormat = SimpleDateFormat(
            template,
            Locale.getDefault()
        )

        return dateFormat.format(inTimeInMillis)
    }

    /**
     * 距今的整周数，一周 = 1000 ms * 60 * 60 * 24 * 7
     */
    fun computeWeeks(dateTimeStamp: Long): Int {
        // Long division truncates toward zero: 13 days ago gives 1, and a timestamp 8 days ahead
        // gives -1.
        val dayC = (System.currentTimeMillis() - dateTimeStamp) / (1000 * 60 * 60 * 24 * 7)
        return dayC.toInt()
    }

}
