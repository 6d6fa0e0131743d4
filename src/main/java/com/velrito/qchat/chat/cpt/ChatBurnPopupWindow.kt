/*
 * Shows a popup for choosing how long a message lives before it burns, and reports the choice. The
 * constructor inflates and measures the layout, then works out offsets that place the popup above
 * the anchor view. show() turns the dropdown arrow to 180 degrees and opens the popup. Dismissing
 * it turns the arrow back. A tap on an option stores its seconds, moves the check icon to that
 * row, updates the time label, calls the registered callback and closes the popup.
 */
package com.velrito.qchat.chat.cpt

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

class ChatBurnPopupWindow(context: Context,
                          val view: View,
                          val time: TextView?,
                          val dropdown: View?): PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT), View.OnClickListener {

    /**
     * Shifts the popup 40dp to the right of the anchor.
     */
    private val xOffset = DeviceUtils.dp2Px(context, 40.0f)
    private val yOffset: Int
    private val chooseIcon: ImageView

    /**
     * The default of 15 seconds is what seconds() returns until an option is tapped.
     */
    private var seconds = 15 * 1

    init {
        setContentView(View.inflate(context, R.layout.popup_chat_burn_frame, null))

        // The layout is measured with no size limit so that measuredHeight is known before the
        // popup is shown, since the yOffset below depends on it.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        // 绑定事件
        contentView.findViewById<TextView>(R.id.burn_15s).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.burn_25s).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.burn_40s).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.burn_1min).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.burn_5min).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.burn_10min).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.burn_30min).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.burn_1hour).setOnClickListener(this)

        chooseIcon = contentView.findViewById(R.id.choose)

        val popupViewHeight = contentView.measuredHeight
        // A negative offset of popup height plus anchor height plus 10dp puts the popup above the
        // anchor. For example, 300px + 50px + 30px (at 3x density) gives a yOffset of -380. The
        // anchor's height is read at construction time.
        val topOffset = popupViewHeight + view.height + DeviceUtils.dp2Px(context, 10.0f)
        yOffset = -topOffset

        // The background is set alongside the focusable and outside-touchable flags so that a
        // touch outside closes the popup.
        setBackgroundDrawable(ColorDrawable())
        isFocusable = true
        isOutsideTouchable = true
        elevation = DeviceUtils.dp2Px(context, 10.0f).toFloat()

        setOnDismissListener { dropdown?.animate()?.rotation(0.0f)?.setDuration(200) }
    }

    private var choosingDestroy: ((Int) -> Unit)? = null
    fun choosingDestroy(choosing: (Int) -> Unit) {
        choosingDestroy = choosing
    }

    fun seconds(): Int = seconds

    fun show() {
        dropdown?.animate()?.rotation(180.0f)?.setDuration(200)
        showAsDropDown(view, xOffset, yOffset)
    }

    override fun onClick(v: View?) {
        // An unknown or null id keeps the previous value.
        seconds = when (v?.id) {
            R.id.burn_15s -> 15*1
            R.id.burn_25s -> 25*1
            R.id.burn_40s -> 40*1
            R.id.burn_1min -> 60*1
            R.id.burn_5min -> 60*5*1
            R.id.burn_10min -> 60*10*1
            R.id.burn_30min -> 60*30*1
            R.id.burn_1hour -> 60*60*1
            else -> {seconds}
        }
        // The label and callback are updated only when a view was clicked. The popup is dismissed
        // either way.
        v?.let {
            chooseIcon.y = v.y
            time?.text = "阅后"+(v as TextView).text+"焚毁"

            choosingDestroy?.invoke(seconds)
        }

        dismiss()
    }
}
