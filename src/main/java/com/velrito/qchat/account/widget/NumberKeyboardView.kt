/*
 * A vertical number pad that inflates its keys from a layout and forwards taps as digit, revoke or
 * cancel events to one optional listener. onMeasure fixes its height from the device height,
 * capped by a height derived from the width.
 */
package com.velrito.qchat.account.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

class NumberKeyboardView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    interface KeyBoardListener{
        fun onKey(key: String)
        fun onRevoke()
        fun onCancel()
    }
    private var keyBoardListener: KeyBoardListener? = null

    init {
        // findViewById below needs the layout to hold all twelve ids as TextViews, or the lookups
        // fail.
        View.inflate(context, R.layout.layout_number_key_board, this)
        orientation = VERTICAL
        val key_1 = findViewById<TextView>(R.id.key_1)
        key_1.setOnClickListener(this)
        val key_2 = findViewById<TextView>(R.id.key_2)
        key_2.setOnClickListener(this)
        val key_3 = findViewById<TextView>(R.id.key_3)
        key_3.setOnClickListener(this)
        val key_4 = findViewById<TextView>(R.id.key_4)
        key_4.setOnClickListener(this)
        val key_5 = findViewById<TextView>(R.id.key_5)
        key_5.setOnClickListener(this)
        val key_6 = findViewById<TextView>(R.id.key_6)
        key_6.setOnClickListener(this)
        val key_7 = findViewById<TextView>(R.id.key_7)
        key_7.setOnClickListener(this)
        val key_8 = findViewById<TextView>(R.id.key_8)
        key_8.setOnClickListener(this)
        val key_9 = findViewById<TextView>(R.id.key_9)
        key_9.setOnClickListener(this)
        val key_0 = findViewById<TextView>(R.id.key_0)
        key_0.setOnClickListener(this)
        val cancel = findViewById<TextView>(R.id.cancel)
        cancel.setOnClickListener(this)
        val revoke = findViewById<TextView>(R.id.revoke)
        revoke.setOnClickListener(this)


    }

    fun setKeyBoardListener(keyBoardListener: KeyBoardListener) {
        this.keyBoardListener = keyBoardListener
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6
            , R.id.key_7, R.id.key_8, R.id.key_9 -> {
                // Sends the tapped key's displayed text, so the listener gets whatever the layout
                // shows on that key. Taps made before a listener is set are dropped.
                keyBoardListener?.onKey((v as TextView).text.toString())
            }

            R.id.cancel -> keyBoardListener?.onCancel()
            R.id.revoke -> keyBoardListener?.onRevoke()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //  高度暂定为屏幕高度的七分之四，过高时改用按宽度算出的高度
        var height = DeviceUtils.getHeight() * 4 / 7
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Integer arithmetic runs left to right, so each division truncates before the next
        // multiply.
        val widthBasedHeight = width * 4 / 3 * 10 / 9
        // Example: if DeviceUtils.getHeight() gives 1920 and 40 dp is 120 px, height starts at
        // 1097. Width 540 gives 800, and 977 exceeds 800, so height becomes 800. Width 1080 gives
        // 1600, so 1097 stays.
        if (height - DeviceUtils.dp2Px(context, 40f) > widthBasedHeight) height = widthBasedHeight
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY))
    }
}
