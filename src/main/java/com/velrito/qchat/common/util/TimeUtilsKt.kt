/*
 * Extension helpers that turn numbers into display strings: minute:second clocks, year-month
 * labels, seconds with two decimals, a localized time-ago tip and a coarse unit label.
 */
@file:JvmName("TimeUtilsKt")

package com.velrito.qchat.common.util

import android.content.Context
import com.velrito.qchat.R
import java.text.DecimalFormat
import java.util.Calendar

/**
 * The Int is read as seconds and converted to milliseconds.
 */
fun Int.getDataFormatMMss(): String = (this * 1000L).getDataFormatMMss()

/**
 * Minutes wrap at 60, so hours are dropped; 3,725,000 ms gives 02:05.
 */
fun Long.getDataFormatMMss(): String = "%02d:%02d".format((this / 60000) % 60, (this / 1000) % 60)

/**
 * 得到年月
 */
fun Long.getDataFormatYYMM(): String = TimeUtils.format("yyyy年MM月", this)

/**
 * 得到 s
 */
fun Long.getDataFormatS(): String {
    val decimalFormat = DecimalFormat("0.00")
    // 1234 ms gives 1.23s.
    return decimalFormat.format(this / 1000f) + "s"
}


/**
 * Compares calendar fields of now and of this timestamp from year down to minute, and reports only
 * the first field where now is larger.
 */
fun Long.getDateDiff(context: Context): String {
    var tralingTip: String
    val instance = Calendar.getInstance()
    instance.timeInMillis = System.currentTimeMillis()
    val recodeYear = instance.get(Calendar.YEAR)
    val recodeMonth = instance.get(Calendar.MONTH) + 1
    val recodeDay = instance.get(Calendar.DAY_OF_MONTH)
    // HOUR runs 0-11, so adding 12 when AM_PM is 1 (PM) yields a 0-23 hour.
    var recodeHour = instance.get(Calendar.HOUR)
    val recodeMin = instance.get(Calendar.MINUTE)
    if (instance.get(Calendar.AM_PM) == 1) {
        recodeHour += 12
    }
    // The same Calendar instance is reused for the target after the current fields are read.
    instance.timeInMillis = this
    val tarYear = instance.get(Calendar.YEAR)
    val tarMonth = instance.get(Calendar.MONTH) + 1
    val tarDay = instance.get(Calendar.DAY_OF_MONTH)
    var tarHour = instance.get(Calendar.HOUR)
    val tarMin = instance.get(Calendar.MINUTE)
    if (instance.get(Calendar.AM_PM) == 1) {
        tarHour += 12
    }

    when {
        recodeYear > tarYear -> {
            tralingTip = context.getString(R.string.time_year, recodeYear - tarYear)
        }
        recodeMonth > tarMonth -> {
            tralingTip = context.getString(R.string.time_month, recodeMonth - tarMonth)
        }
        recodeDay > tarDay -> {
            tralingTip = context.getString(R.string.time_day, recodeDay - tarDay)
        }
        recodeHour > tarHour -> {
            tralingTip = context.getString(R.string.time_hour, recodeHour - tarHour)
        }
        recodeMin > tarMin -> {
            // Both branches above and below produce time_min; only a gap of exactly 30 minutes
            // uses time_30min.
            tralingTip = if (recodeMin - tarMin > 30) {
                context.getString(R.string.time_min, recodeMin - tarMin)
            } else if (recodeMin - tarMin == 30) {
                context.getString(R.string.time_30min)
            } else {
                context.getString(R.string.time_min, recodeMin - tarMin)
            }
        }
        else -> tralingTip = context.getString(R.string.time_just)
    }
    return tralingTip
}


fun Int.showTimeAndBasis(): String {
    // The Int is read as seconds and truncated per unit: 59 gives 59s, 125 gives 2min, 7300 gives
    // 2hour.
    return when {
        this < 60 -> "${this}s"
        this < 60 * 60 -> "${this / 60}min"
        else -> "${this / (60 * 60)}hour"
    }

}
