/*
 * A search field with a cancel button and an animated field width. Focusing the field shrinks it
 * to uncover the button, and cancelling clears the text and widens the field again. Widths are
 * only known after the first layout pass, so the block posted from init records them and only then
 * installs the focus trigger. Every width change runs through one shared ValueAnimator, and the
 * OnSearchListener is told of each start, search and stop.
 */
package com.velrito.qchat.component

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import com.velrito.qchat.R
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.showKeyboard
import com.velrito.qchat.common.tint
import kotlinx.android.synthetic.main.cpt_search_bar.view.*
import org.jetbrains.anko.dip

class SearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
  private var listener: OnSearchListener? = null
  /**
   * Shared by animateStart and animateStop. Each call replaces its int range and restarts it, and
   * each frame writes the value into the field's layout width.
   */
  private val animator = ValueAnimator()

  init {
    View.inflate(context, R.layout.cpt_search_bar, this)

    // Indices into R.styleable.SearchBar
    val array = context.obtainStyledAttributes(attrs, R.styleable.SearchBar, defStyleAttr, 0)
    val hint = array.getString(2)
    val fieldHintColor = array.getColor(3, Color.LTGRAY)
    val fieldLineColor = array.getColor(1, -0xa0809)
    val animateCancel = array.getBoolean(0, true)
    array.recycle()


    isFocusableInTouchMode = true
    animator.duration = 200
    animator.addUpdateListener { field.layoutParams.width = it.animatedValue as Int;field.requestLayout() }
    field.hint = hint
    field.setHintTextColor(fieldHintColor)
    field.background.tint(fieldLineColor)
    field.setOnEditorActionListener { v, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        // Blank text is not reported, but the keyboard is still hidden and the action is consumed.
        if (!v.text.isNullOrEmpty()) listener?.onSearch(v.text.toString())
        field.hideKeyboard()
        return@setOnEditorActionListener true
      }
      return@setOnEditorActionListener false
    }
    cancel.setOnClickListener {
      if (animateCancel) animateStop()
      else listener?.onSearchStop()
    }

    // Runs after layout, so the measured widths are real. With animateCancel off, the field is
    // narrowed once for good, and focus never calls onSearchStart.
    post {
      fieldWidth = field.measuredWidth
      // This is how far the field shrinks. For example, an 80 px cancel button at density 2 gives
      // 80 - 32 = 48, so a 300 px field ends at 252 px.
      animateDistance = cancel.measuredWidth - context.dip(16)
      if (animateCancel) {
        field.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) animateStart() }
      } else {
        field.layoutParams?.let {
          it.width = fieldWidth - animateDistance
          field.layoutParams = it
        }
      }
    }
  }

  val text: Editable
    get() = this.field.text

  fun showKeyboard() {
    field.showKeyboard()
  }

  fun setOnSearchListener(listener: OnSearchListener, instant: Boolean = false) {
    this.listener = listener
    if (instant) field.addTextChangedListener(object : SimpleTextWatcher() {
      // Fires on every edit, including the empty text left when animateStop clears the field.
      // Instant listeners therefore get onSearch("") just before onSearchStop.
      override fun afterTextChanged(s: Editable?) = listener.onSearch(s?.toString() ?: "")
    })
  }

  var fieldWidth = 0
  var animateDistance = 0

  fun quit() {
    field.hideKeyboard()
    animateStop()
  }

  internal fun animateStart() {
    // A layout width of 0 is not a usable starting width, so the width measured after layout is
    // used instead.
    val fromWidth = if (field.layoutParams.width == 0) fieldWidth else field.layoutParams.width
    animator.setIntValues(fromWidth, fieldWidth - animateDistance)
    animator.start()
    listener?.onSearchStart()
  }

  private fun animateStop() {
    field.text = null
    animator.setIntValues(field.layoutParams.width, fieldWidth)
    animator.start()
    field.hideKeyboard()
    listener?.onSearchStop()
  }

  interface OnSearchListener {
    fun onSearch(keywords: String)

    fun onSearchStop()

    fun onSearchStart()
  }
}
