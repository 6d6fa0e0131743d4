/*
 * Formatting helpers for pay screens that put prices and seat counts into localized string
 * resources.
 */
package com.velrito.qchat.pay

import android.content.Context
import com.velrito.qchat.R
import java.text.DecimalFormat

fun Float.price(context: Context) = String.format(context.resources.getString(R.string.unit_of_price), decimalTo2())
/**
 * For example, 12.5f gives "12.50".
 */
fun Float.decimalTo2() = DecimalFormat("0.00").format(this)

// 人数
fun Int.seatCountCompany(context: Context) = context.getString(R.string.seat_count_company, this)
