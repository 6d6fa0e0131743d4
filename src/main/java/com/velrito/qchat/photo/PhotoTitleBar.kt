/*
 * Title bar for the photo picker. It inflates its layout into itself and reads a single-select
 * flag from its XML attributes. It forwards taps on the title, left button and right button to one
 * OnPhotoTitleListener. The flag is read only at construction, and in single-select mode it hides
 * the count badge and the confirm button. After that, setCount controls the badge and whether
 * confirm is enabled. Clicks do nothing until a listener is registered, because onClick skips the
 * call while the listener is null.
 */
package com.velrito.qchat.photo

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.component.LargeButton
import android.support.constraint.ConstraintLayout

class PhotoTitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Stays null until setOnPhotoTitleListener is called.
     */
    private var listener: OnPhotoTitleListener? = null
    /**
     * Defaults to true, so a bar declared without the attribute starts in single-select mode.
     */
    private var singleSelect = true

    init {
        inflate(context, R.layout.cpt_photo_title_bar, this)

        // Index 0 is the first attribute in the PhotoTitleBar styleable. When attrs is null or the
        // attribute is absent, getBoolean falls back to true.
        val array = context.obtainStyledAttributes(attrs, R.styleable.PhotoTitleBar, defStyleAttr, 0)
        singleSelect = array.getBoolean(0, true)
        array.recycle()

        findViewById<TextView>(R.id.select_count).visibility = if (singleSelect) View.GONE else View.VISIBLE
        findViewById<LargeButton>(R.id.btn_right).visibility = if (singleSelect) View.GONE else View.VISIBLE

        findViewById<TextView>(R.id.title).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_left).setOnClickListener(this)
        findViewById<LargeButton>(R.id.btn_right).setOnClickListener(this)

        // Confirm starts disabled because nothing is selected yet. setCount enables it once the
        // count is non-zero.
        findViewById<LargeButton>(R.id.btn_right).isEnabled = false
    }

    // Height is fixed to 8% of the screen height
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is discarded and replaced with an EXACTLY spec. For example, a
        // height of 1920 gives 1920 * 0.08 = 153.6, which toInt truncates to 153.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((DeviceUtils.height * 0.08).toInt(), MeasureSpec.EXACTLY))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.title -> {
                listener?.onDropdown()
            }
            R.id.btn_left -> {
                listener?.onFinish()
            }
            R.id.btn_right -> {
                listener?.onConfirm()
            }
        }
    }

    fun setTitle(text: String) {
        findViewById<TextView>(R.id.title).text = text
    }

    fun setConfirmText(text: String) {
        findViewById<LargeButton>(R.id.btn_right).text = text
    }

    /**
     * Zero hides the badge and disables confirm. Any other value, negatives included, shows the
     * badge with that number and enables confirm, so count 3 shows "3".
     */
    fun setCount(count: Int) {
        if (count == 0) {
            findViewById<TextView>(R.id.select_count).visibility = View.GONE
            findViewById<LargeButton>(R.id.btn_right).isEnabled = false
        } else {
            findViewById<TextView>(R.id.select_count).visibility = View.VISIBLE
            findViewById<TextView>(R.id.select_count).text = count.toString()
            findViewById<LargeButton>(R.id.btn_right).isEnabled = true
        }
    }

    /**
     * Each call animates from the arrow's current angle to an absolute angle over 300 ms, so
     * repeating a call with the same value leaves the arrow where it is.
     */
    fun dropdown(down: Boolean) {
        if (down)
            findViewById<ImageView>(R.id.dropdown).animate().rotation(180f).apply {
                duration = 300
            }
        else
            findViewById<ImageView>(R.id.dropdown).animate().rotation(0f).apply {
                duration = 300
            }
    }

    fun setOnPhotoTitleListener(listener: OnPhotoTitleListener) {
        this.listener = listener
    }

    interface OnPhotoTitleListener {
        fun onFinish()
        fun onDropdown()
        fun onConfirm()
    }
}
