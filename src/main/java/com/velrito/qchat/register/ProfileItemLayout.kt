/*
 * Forces a FrameLayout to an exact square whose side is the device width times 0.55 divided by
 * four, whatever size the parent offers; for example, a width of 1080 gives 148 pixels.
 */
package com.velrito.qchat.register

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.velrito.qchat.common.util.DeviceUtils

class ProfileItemLayout @JvmOverloads constructor(
        context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val spec = MeasureSpec.makeMeasureSpec((DeviceUtils.width * 0.55f / 4).toInt(), MeasureSpec.EXACTLY)
        super.onMeasure(spec, spec)
    }

}
