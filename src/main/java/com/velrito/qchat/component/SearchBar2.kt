/*
 * A plain search field with a search button and no animation. The keyboard's search action and the
 * button click both pass the current text, even when it is empty, to the listener and hide the
 * keyboard. quit clears the text and hides the keyboard without notifying anyone.
 */
package com.velrito.qchat.component

import android.content.Context
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import com.velrito.qchat.R
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.tint
import kotlinx.android.synthetic.main.cpt_search_bar2.view.*

class SearchBar2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
  private var listener: OnSearchListener? = null

  init {
    View.inflate(context, R.layout.cpt_search_bar2, this)

    // Indices into R.styleable.SearchBar2
    val array = context.obtainStyledAttributes(attrs, R.styleable.SearchBar2, defStyleAttr, 0)
    val hint = array.getString(1)
    val fieldHintColor = array.getColor(2, Color.LTGRAY)
    val fieldLineColor = array.getColor(0, -0xa0809)
    array.recycle()


    isFocusableInTouchMode = true
    field.hint = hint
    field.setHintTextColor(fieldHintColor)
    field.background.tint(fieldLineColor)
    // Only the IME search action is consumed. Other actions return false, so their default
    // handling still runs.
    field.setOnEditorActionListener { v, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        listener?.onSearch(v.text.toString())
        field.hideKeyboard()
        return@setOnEditorActionListener true
      }
      return@setOnEditorActionListener false
    }
    search.setOnClickListener {
      listener?.onSearch(field.text.toString())
      field.hideKeyboard()
    }
  }

  // Replaces any earlier listener. Until this is called, searches are dropped.
  fun setOnSearchListener(listener: OnSearchListener) {
    this.listener = listener
  }

  fun quit() {
    // Nothing is notified here, since this class installs no text watcher.
    field.setText("")
    field.hideKeyboard()
  }

  interface OnSearchListener {
    fun onSearch(keywords: String)
  }
}
