/*
 * A vertical letter index. It draws the given letters in equal rows centred in the view. While a
 * touch that began on those rows drags, it calls the sliding callback once each time the finger
 * enters a new row. onSizeChanged fixes the row height and onDraw stores the block's frame. Touch
 * handling maps y back to a row through that frame, so touches only hit after a first draw.
 */
package com.velrito.qchat.component

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import org.jetbrains.anko.sp

class SlideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
  private val paint = Paint()
  private val frameRect = RectF()
  private val textRect = Rect()
  private var letters: MutableList<Char>? = null
  private var letterHeight = 0f
  private var touchPosition = -1
  private var sliding: ((Char) -> Unit)? = null
  private var dragging = false

  init {
    paint.isAntiAlias = true
    paint.color = Color.parseColor("#cccccc")
    paint.textSize = context.sp(10).toFloat()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Rows are sized for 28 slots whatever the letter count. For example, h = 560 gives 20 px
    // rows.
    letterHeight = (h / 28).toFloat()
  }

  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)
    letters?.let {
      // Centres the block vertically. For example, 26 letters at 20 px in a 560 px view leave 40
      // px, so top = 20.
      val top = (height.toFloat() - letterHeight * it.size) / 2
      frameRect.set(0f, top, width.toFloat(), top + letterHeight * it.size)
      for ((index, letter) in it.withIndex()) {
        val y = top + index * letterHeight
        canvas?.save()
        paint.getTextBounds(letter.toString(), 0, 1, textRect)
        val x = width / 2 - (textRect.right - textRect.left) / 2f
        val baseline = y + letterHeight / 2 + (textRect.bottom - textRect.top) / 2
        canvas?.drawText(letter.toString(), x, baseline, paint)
        canvas?.restore()
      }
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent?): Boolean {
    when (event?.action) {
      MotionEvent.ACTION_DOWN -> {
        dragging = frameRect.contains(event.x, event.y)
        // Touches outside the letter block are declined, so views beneath can take them.
        if (!dragging) return false
        onTouchY(event.y)
      }
      MotionEvent.ACTION_MOVE -> if (dragging) onTouchY(event.y)
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        dragging = false
        touchPosition = -1
        return false
      }
    }
    return true
  }

  private fun onTouchY(y: Float) {
    letters?.let {
      // Continuing the example, y = 65 gives (65 - 20) / 20 = 2.25, which is row 2. toInt
      // truncates toward zero, so a drag slightly above the block still maps to row 0.
      val pos = ((y - frameRect.top) / letterHeight).toInt()
      if (touchPosition != pos && pos >= 0 && pos < it.size) {
        val letter = it[pos]
        sliding?.invoke(letter)
        // touchPosition is reset on release, so touching the same letter again on a later
        // drag fires again.
        touchPosition = pos
      }
    }
  }

  fun setLetters(letters: MutableList<Char>) {
    this.letters = letters
    invalidate()
  }

  fun setSliding(sliding: ((Char) -> Unit)) {
    this.sliding = sliding
  }
}
