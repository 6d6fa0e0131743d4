/*
 * Shows text longer than 80 characters as its first 80 characters, then an ellipsis, then a
 * coloured, clickable two-character suffix. Taps on the suffix go to the lambda set through
 * clickingSuffix, and shorter text is set unchanged.
 */
package com.velrito.qchat.component

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View

/**
 *  超长文本折叠，末尾显示可点击的“全文”
 */
class CollapsedTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatTextView(context, attrs, defStyleAttr) {

	private var clickingSuffix: ((View) -> Unit)? = null
	private val colorSpan = ForegroundColorSpan(SUFFIX_COLOR)

	/**
	 * updateDrawState is left empty, so the span adds no link styling; the suffix colour comes
	 * from colorSpan alone.
	 */
	private val clickSpan = object : ClickableSpan() {
		override fun onClick(widget: View?) {
			widget?.let {
				clickingSuffix?.invoke(it)
			}
		}

		override fun updateDrawState(ds: TextPaint?) {

		}
	}

	init {
		// Without LinkMovementMethod, touches on the text would never reach clickSpan.
		movementMethod = LinkMovementMethod.getInstance()
	}

	override fun setText(text: CharSequence?, type: BufferType?) {
		if ((text?.length ?: 0) > SUB_LENGTH) {
			val s = ("${text?.subSequence(0, SUB_LENGTH)}\u2026$SUFFIX_TEXT")
			val string = SpannableString(s)
			// Index 80 holds the ellipsis, so spans from 81 to 83 cover exactly the suffix; a
			// 100-character text becomes 83 characters.
			string.setSpan(colorSpan, SUB_LENGTH + 1, SUB_LENGTH + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			string.setSpan(clickSpan, SUB_LENGTH + 1, SUB_LENGTH + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			super.setText(string, BufferType.SPANNABLE)
		} else {
			super.setText(text, BufferType.NORMAL)
		}
	}

	fun clickingSuffix(clicking: (View) -> Unit) {
		clickingSuffix = clicking
	}

	companion object {
		private const val SUB_LENGTH = 80
		private const val SUFFIX_TEXT = "全文"
		private const val SUFFIX_COLOR = 0xFF3985DF.toInt()
	}
}
