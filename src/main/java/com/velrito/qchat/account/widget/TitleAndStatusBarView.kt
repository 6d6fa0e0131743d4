/*
 * A title bar whose height is the status bar height plus 8% of the device height. Its top padding
 * keeps content below the status bar, and it can slide in from above through the shared transition
 * helper.
 */
package com.velrito.qchat.account.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

class TitleAndStatusBarView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IMyTransition {

    private val accountDetailsTransition = AccountDetailsTransition("translationY")

    init {
        View.inflate(context, R.layout.account_details_title, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val deviceHeight = DeviceUtils.getHeight()
        val statusBarHeight = DeviceUtils.getStatusBarHeight(context)

        // Example: a 72 px status bar and a device height of 1920 give 72 + 153 = 225 px.
        val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(statusBarHeight + (deviceHeight * 0.08).toInt(), MeasureSpec.EXACTLY)

        setPadding(paddingLeft,statusBarHeight,paddingRight,paddingBottom)

        // measuredHeight is read before super.onMeasure, so it is the previous pass's height (0 on
        // the first), and the start point sits twice that distance above the final position.
        accountDetailsTransition.onMeasure((-measuredHeight * 2).toFloat(),0f,this)

        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }

    override fun enterTransition() {
        accountDetailsTransition.enterTransition(this)
    }

    override fun exitTransition() {
        accountDetailsTransition.exitTransition(this)
    }

}
