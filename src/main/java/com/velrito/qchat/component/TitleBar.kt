/*
 * Provides a title bar that inflates a layout holding a title, left, right and overflow buttons
 * and a divider, and styles each from XML attributes when the view is constructed. All three
 * buttons report clicks to this view's own onClick, which passes them to one optional listener
 * whose callbacks default to doing nothing. The height is forced to a fixed share of the device
 * height, whatever the parent asks for. After construction, the setters change the title, swap
 * button drawables or show and hide dot markers.
 */
package com.velrito.qchat.component

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.annotation.StringRes
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.tint
import com.velrito.qchat.common.util.DeviceUtils

class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private var listener: OnTitleButtonClickListener? = null

    init {
        // The layout is attached to this view, so it must be inflated before any findViewById call
        // below, or those lookups would find nothing.
        View.inflate(context, R.layout.cpt_title_bar, this)

        // Every attribute is read into a local first, so the array can be recycled before any view
        // is touched.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.TitleBar, defStyleAttr, 0)
        val title = ta.getString(R.styleable.TitleBar_titleText)
        val titleColor = ta.getColor(R.styleable.TitleBar_titleTextColor, Color.BLACK)
        val titleBackground = ta.getDrawable(R.styleable.TitleBar_titleBackground)

        val leftText = ta.getString(R.styleable.TitleBar_leftText)
        val leftColor = ta.getColor(R.styleable.TitleBar_leftTextColor, Color.BLACK)
        val leftDrawable = ta.getDrawable(R.styleable.TitleBar_leftDrawable)
        // The tint is applied only when the attribute is set, so a drawable without one keeps its
        // own colors; the black default is unreachable here.
        if (ta.hasValue(R.styleable.TitleBar_leftTint)) {
            val tint = ta.getColor(R.styleable.TitleBar_leftTint, Color.BLACK)
            leftDrawable?.tint(tint)
        }

        val rightText = ta.getString(R.styleable.TitleBar_rightText)
        val rightColor = ta.getColor(R.styleable.TitleBar_rightTextColor, Color.BLACK)
        val rightDrawable = ta.getDrawable(R.styleable.TitleBar_rightDrawable)
        if (ta.hasValue(R.styleable.TitleBar_rightTint)) {
            val tint = ta.getColor(R.styleable.TitleBar_rightTint, Color.BLACK)
            rightDrawable?.tint(tint)
        }

        val overflowDrawable = ta.getDrawable(R.styleable.TitleBar_overflowDrawable)
        if (ta.hasValue(R.styleable.TitleBar_overflowTint)) {
            val tint = ta.getColor(R.styleable.TitleBar_overflowTint, Color.BLACK)
            overflowDrawable?.tint(tint)
        }

        // When no divider color is given, this light grey is used.
        val dividerColor = ta.getColor(R.styleable.TitleBar_dividerColor, Color.parseColor("#F0F4F5"))
        ta.recycle()

        findViewById<TextView>(R.id.title).text = title
        findViewById<TextView>(R.id.title).setTextColor(titleColor)
        // The title size is always 17, overriding whatever the layout sets.
        findViewById<TextView>(R.id.title).textSize = 17f
        findViewById<TextView>(R.id.title).background = titleBackground

        findViewById<TextView>(R.id.btn_left).text = leftText
        findViewById<TextView>(R.id.btn_left).setTextColor(leftColor)
        // Compound drawables are replaced only when a drawable was given. Otherwise the layout's
        // own stay. The left drawable goes in the start slot, and the right and overflow drawables
        // go in the end slot.
        leftDrawable?.let {
            findViewById<TextView>(R.id.btn_left).setCompoundDrawablesRelativeWithIntrinsicBounds(leftDrawable, null, null, null)
        }

        findViewById<TextView>(R.id.btn_right).text = rightText
        findViewById<TextView>(R.id.btn_right).setTextColor(rightColor)
        rightDrawable?.let {
            findViewById<TextView>(R.id.btn_right).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, rightDrawable, null)
        }

        overflowDrawable?.let {
            findViewById<TextView>(R.id.btn_overflow).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, overflowDrawable, null)
        }

        findViewById<View>(R.id.divider).setBackgroundColor(dividerColor)

        findViewById<TextView>(R.id.btn_left).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_right).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_overflow).setOnClickListener(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec passes through unchanged, but the height is always exact. For example,
        // DeviceUtils.height 1920 gives 1920 × 0.076 = 145.92, which truncates to 145 px.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((DeviceUtils.height * 0.076).toInt(), View.MeasureSpec.EXACTLY))
    }

    override fun onClick(v: View?) {
        // A null view, an unknown id or no listener set makes a click do nothing.
        when (v?.id) {
            R.id.btn_left -> {
                listener?.onTitleLeftClick(v)
            }
            R.id.btn_right -> {
                listener?.onTitleRightClick(v)
            }
            R.id.btn_overflow -> {
                listener?.onTitleOverflowClick(v)
            }
        }
    }

    fun setTitle(text: String) {
        findViewById<TextView>(R.id.title).text = text
    }

    fun setTitle(@StringRes resId: Int) {
        findViewById<TextView>(R.id.title).text = resources.getString(resId)
    }

    fun setLeftDotVisibility(visibility: Int) {
        findViewById<View>(R.id.left_dot).visibility = visibility
    }

    fun setOverflowDotVisibility(visibility: Int) {
        findViewById<View>(R.id.overflow_dot).visibility = visibility
    }

    /**
     * All four slots are reset, so passing null removes the end drawable and also any other
     * compound drawable on the button.
     */
    fun setRightDrawable(drawable: Drawable?) {
        findViewById<TextView>(R.id.btn_right).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
    }

    fun setOverflowDrawable(drawable: Drawable?) {
        findViewById<TextView>(R.id.btn_overflow).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
    }

    fun setLeftDrawable(drawable: Drawable?) {
        findViewById<TextView>(R.id.btn_left).setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
    }

    /**
     * Only one listener is kept, so this replaces any earlier one.
     */
    fun setOnTitleButtonClickListener(listener: OnTitleButtonClickListener) {
        this.listener = listener
    }

    /**
     * Each callback has an empty default body, so an implementer overrides only the buttons it
     * cares about.
     */
    interface OnTitleButtonClickListener {
        fun onTitleLeftClick(v: View) {}
        fun onTitleRightClick(v: View) {}
        fun onTitleOverflowClick(v: View) {}
    }
}
