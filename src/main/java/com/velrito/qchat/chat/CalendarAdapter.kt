package com.velrito.qchat.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.component.Day

import java.util.Calendar

/**
 * One row per month: the month's title above a week grid of its days, Sunday first. Tapping a day
 * up to today reports the time the day starts; later days are disabled.
 */
class CalendarAdapter(private val clicking: (Long) -> Unit) : BaseAdapter<Calendar, CalendarAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val density = context.resources.displayMetrics.density
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = (12 * density).toInt()
        row.setPadding(padding, padding, padding, padding)

        val title = TextView(context)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        title.setTextColor(Color.BLACK)
        title.setPadding(0, 0, 0, (8 * density).toInt())
        row.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val month = MonthView(context)
        row.addView(month, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return ViewHolder(row, title, month)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View, private val title: TextView, private val month: MonthView) : RecyclerView.ViewHolder(itemView) {
        fun bind(calendar: Calendar) {
            title.text = "${calendar.get(Calendar.YEAR)}年${calendar.get(Calendar.MONTH) + 1}月"
            month.setMonth(calendar)
        }
    }

    /**
     * Draws the days of one month in a seven-column grid under a row of week-day names. Each day's
     * cell is kept in its Day.rect (left, top, right, bottom) for hit testing.
     */
    inner class MonthView(context: Context) : View(context) {

        private val days = arrayListOf<Day>()
        private var firstColumn = 0

        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, resources.displayMetrics)
        }
        private val weekPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            color = Color.GRAY
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        }
        private val todayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.yellow)
        }

        fun setMonth(month: Calendar) {
            days.clear()
            val day = Calendar.getInstance()
            day.timeInMillis = month.timeInMillis
            day.set(Calendar.DAY_OF_MONTH, 1)
            day.set(Calendar.HOUR_OF_DAY, 0)
            day.set(Calendar.MINUTE, 0)
            day.set(Calendar.SECOND, 0)
            day.set(Calendar.MILLISECOND, 0)
            firstColumn = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY

            val now = Calendar.getInstance()
            val count = day.getActualMaximum(Calendar.DAY_OF_MONTH)
            for (i in 1..count) {
                day.set(Calendar.DAY_OF_MONTH, i)
                days.add(Day().apply {
                    timeMillis = day.timeInMillis
                    text = i.toString()
                    today = day.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                            day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                    enable = timeMillis <= now.timeInMillis
                })
            }
            requestLayout()
            invalidate()
        }

        private val rows: Int
            get() = (firstColumn + days.size + 6) / 7

        private fun cellHeight(width: Int) = width / 7 * 3 / 4

        private fun headerHeight(width: Int) = cellHeight(width) * 2 / 3

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(width, headerHeight(width) + rows * cellHeight(width))
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            placeDays()
        }

        private fun placeDays() {
            val cellWidth = width / 7f
            val cellHeight = cellHeight(width).toFloat()
            val top = headerHeight(width).toFloat()
            days.forEachIndexed { index, day ->
                val cell = firstColumn + index
                val left = (cell % 7) * cellWidth
                val cellTop = top + (cell / 7) * cellHeight
                day.rect[0] = left
                day.rect[1] = cellTop
                day.rect[2] = left + cellWidth
                day.rect[3] = cellTop + cellHeight
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // setMonth may run after the size is known, so the cells are placed again here.
            placeDays()
            val cellWidth = width / 7f
            val header = headerHeight(width).toFloat()
            WEEK.forEachIndexed { index, name ->
                val x = cellWidth * index + cellWidth / 2
                val y = header / 2 - (weekPaint.descent() + weekPaint.ascent()) / 2
                canvas.drawText(name, x, y, weekPaint)
            }
            days.forEach { day ->
                val cx = (day.rect[0] + day.rect[2]) / 2
                val cy = (day.rect[1] + day.rect[3]) / 2
                if (day.today) {
                    val radius = minOf(day.rect[2] - day.rect[0], day.rect[3] - day.rect[1]) * 0.4f
                    canvas.drawCircle(cx, cy, radius, todayPaint)
                }
                textPaint.color = if (day.enable) Color.BLACK else Color.LTGRAY
                canvas.drawText(day.text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> return true
                MotionEvent.ACTION_UP -> {
                    val day = days.firstOrNull {
                        it.enable && event.x >= it.rect[0] && event.x < it.rect[2] &&
                                event.y >= it.rect[1] && event.y < it.rect[3]
                    }
                    if (day != null) {
                        playSoundEffect(SoundEffectConstants.CLICK)
                        clicking(day.timeMillis)
                    }
                    return true
                }
            }
            return super.onTouchEvent(event)
        }
    }

    companion object {
        private val WEEK = arrayOf("日", "一", "二", "三", "四", "五", "六")
    }
}
