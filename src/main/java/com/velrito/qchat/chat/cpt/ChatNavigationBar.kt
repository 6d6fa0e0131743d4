/*
 * Implements the chat input bar: a text field with emoji and voice buttons, a row of feature
 * icons, and a drop-down panel area that shows either an emoji grid or a photo picker. Hosts
 * register lambdas (sendingText, choosingDestroy and the like), and taps are routed through
 * onClick to these callbacks or to private toggle methods. attach must run once after layout,
 * because it records the current widths and positions and builds six paired on/off AnimatorSets
 * from them. The toggles keep boolean flags and the extension code in step with selected states,
 * tints and those animations.
 */
package com.velrito.qchat.chat.cpt

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import com.velrito.qchat.R
import com.velrito.qchat.chat.ChatLocationActivity
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.repeatClickLock
import com.velrito.qchat.common.setHeight
import com.velrito.qchat.common.setSoftInputMode
import com.velrito.qchat.common.showKeyboard
import com.velrito.qchat.common.tint
import com.velrito.qchat.common.util.DeviceUtils

import kotlinx.android.synthetic.main.cpt_chat_navigation_bar.view.*

import org.jetbrains.anko.dip

/**
 * The bar inflates its own layout. It is the click listener for every icon and the emoji grid's
 * listener, so all interaction passes through onClick, emojiClick and fallbackClick.
 */
@SuppressLint("ObjectAnimatorBinding")
class ChatNavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener, ChatNavEmojiLayout.OnEmojiListener {

    /**
     * Supplied by the host through setKeyboardShown. When true, opening a panel first hides the
     * keyboard and waits 100 ms instead of animating.
     */
    private var keyboardShown = false
    /**
     * Full width of field_layout captured in attach. Collapse subtracts 58dp from it and expand
     * animates back to it.
     */
    private var fieldLayoutWidth = 0
    /**
     * Guards fieldLayoutExpand and fieldLayoutCollapse, so each text change animates at most once
     * per empty/non-empty transition.
     */
    private var fieldLayoutCollapsed = false
    private val colorGray = Color.parseColor("#FFF5F7F7")
    private var extension = EXTENSION_NONE//no0 emoji1 photo2
    /**
     * Shared white-to-gray and gray-to-white background fades. They are created in attach and also
     * started directly by toggleAnonymous, so they stay null until attach has run.
     */
    private var bgAnim1: ObjectAnimator? = null
    private var bgAnim2: ObjectAnimator? = null
    private var urgentOn = false
    private var moreOn = false
    private var destroyOn = false
    private var anonymousOn = false
    /**
     * Each mode has an on set and an off set. The off set animates views back to the positions
     * read at attach time, so the on and off states must alternate.
     */
    private val animDestroyOn = AnimatorSet().setDuration(DURATION)
    private val animDestroyOff = AnimatorSet().setDuration(DURATION)
    private val animUrgentOn = AnimatorSet().setDuration(DURATION)
    private val animUrgentOff = AnimatorSet().setDuration(DURATION)
    private val animMoreOn = AnimatorSet().setDuration(DURATION)
    private val animMoreOff = AnimatorSet().setDuration(DURATION)
    /**
     * Created on first use, with destroy_time and destroy_dropdown handed over as its anchor
     * views. choosingDestroy or a destroy_layout click is what first creates it.
     */
    private val burnPopup by lazy { ChatBurnPopupWindow(context, this, destroy_time, destroy_dropdown) }
    /**
     * Both panels are created in attach. Calling selectingPhoto or opening either panel before
     * attach throws because they are still uninitialized.
     */
    private lateinit var emojiLayout: ChatNavEmojiLayout
    private lateinit var photoLayout: ChatNavPhotoLayout
    /**
     * 0 shows the video and audio call icons. 1 hides the audio icon and turns nav_video into the
     * anonymous toggle (see onClick). Any other value is stored without changing views. attach
     * reads it to choose animation targets, so set it before attach.
     */
    var type = 0
        set(value) {
            if (field == value) {
                field = value
                return
            }
            when (value) {
                0 -> {
                    nav_video.setBackgroundResource(R.drawable.svg_chat_nav_video)
                    nav_audio.visibility = View.VISIBLE
                    nav_more.setBackgroundResource(R.drawable.chat_nav_more_selector)
                }
                1 -> {
                    nav_video.setBackgroundResource(R.drawable.chat_nav_anonymous_selector)
                    nav_audio.visibility = View.GONE
                }
                else -> {
                }
            }
            field = value
        }
    /**
     * Animates extension_layout's height in pixels; the update listener in init applies each
     * frame.
     */
    private val animExtension = ValueAnimator().setDuration(DURATION)
    /**
     * Animates field_layout's width in pixels when the text becomes empty or non-empty.
     */
    private val fieldLayoutAnimator = ValueAnimator().setDuration(DURATION)

    /**
     * Returns true when the text was accepted, and only then is the field cleared.
     */
    private var sendingText: ((text: String) -> Boolean)? = null
    private var choosingDestroy: ((seconds: Int) -> Unit)? = null
    private var openingUrgent: ((open: Boolean) -> Unit)? = null
    private var openingAnonymous: ((open: Boolean) -> Unit)? = null
    private var capturingCamera: (() -> Unit)? = null
    private var recordingAudio: (() -> Unit)? = null
    private var chattingRTC: ((audio: Int) -> Unit)? = null
    private var sendingRedPacket: (() -> Unit)? = null
    internal var activity: AppCompatActivity? = null
    private var onTextChanged: ((text: String) -> Unit)? = null
    private var selectingAtMember: (() -> Unit)? = null

    init {
        inflate(context, R.layout.cpt_chat_navigation_bar, this)
        emoji.setOnClickListener(this)
        voice.setOnClickListener(this)

        send.setOnClickListener(this)
        nav_destroy.setOnClickListener(this)
        nav_urgent.setOnClickListener(this)
        nav_photo.setOnClickListener(this)
        nav_camera.setOnClickListener(this)
        nav_video.setOnClickListener(this)
        nav_audio.setOnClickListener(this)
        nav_more.setOnClickListener(this)
        nav_location.setOnClickListener(this)
        destroy_layout.setOnClickListener(this)
        nav_red_packet.setOnClickListener(this)
        urgent_tips.setOnClickListener(this)

        // Focusing the field closes any open emoji or photo panel at once, without animation.
        field.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                emptyExtension()
            }
        }
        field.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // An empty field restores the full width. The first character shrinks it by 58dp.
                if (s.isNullOrEmpty()) {
                    fieldLayoutExpand()
                } else {
                    fieldLayoutCollapse()
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Fires only when exactly one character was inserted at the very end and it is
                // '@'. Typing "hi@" gives start=2, before=0, count=1 and length 3, so it triggers.
                // Pasting "a@" has count=2 and does not. Hiding the keyboard first leaves room for
                // the member picker.
                if (!s.isNullOrEmpty() && s.last() == '@' && before == 0 && count == 1 && start == s.length - 1) {
                    field.hideKeyboard()
                    selectingAtMember?.invoke()
                }
                s?.let {
                    onTextChanged?.invoke(s.toString())
                }
            }
        })
        // Writes each frame into the existing layout params and requests layout, since the height
        // is a params value and not an animatable property.
        animExtension.addUpdateListener { animation ->
            extension_layout.layoutParams.height = animation.animatedValue as Int
            extension_layout.requestLayout()
        }
        fieldLayoutAnimator.addUpdateListener { animation ->
            field_layout.layoutParams.width = animation.animatedValue as Int
            field_layout.requestLayout()
        }
    }

    /**
     * Stops running animators and drops posted callbacks, including the 100 ms panel-opening
     * runnables, so none touch views after detach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        fieldLayoutAnimator.cancel()
        animDestroyOn.cancel()
        animDestroyOff.cancel()
        animUrgentOn.cancel()
        animUrgentOff.cancel()
        animMoreOn.cancel()
        animMoreOff.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    fun hintOnKeyBardShow() {
        field.hint = "输入文字"
    }

    fun hintOnKeyBardHidden() {
        field.hint = "点击输入文字，长按语音"
    }

    /**
     * Must run after the bar has been laid out, because it snapshots field_layout.width and the
     * current x/y of every icon as the home positions for the off animations. measure(0, 0) uses
     * an UNSPECIFIED spec, so measuredHeight becomes each panel's natural height, which later
     * drives extension_layout's height.
     */
    fun attach(activity: AppCompatActivity) {
        this.activity = activity
        emojiLayout = ChatNavEmojiLayout(context)
        emojiLayout.measure(0, 0)
        emojiLayout.setOnEmojiListener(this)
        photoLayout = ChatNavPhotoLayout(context)
        photoLayout.measure(0, 0)
        photoLayout.attach(activity)
        photoLayout.clickingCancel {
            togglePhoto()
        }

        fieldLayoutWidth = field_layout.width
        val navLocationX = nav_location.x

        // breakHeight (44dp) is used both as a vertical offset to park views below the icon row
        // and as a negative x to slide icons off the left edge. At density 2, with nav_destroy.y =
        // 10px, destroyY = 10 + 88 = 98.
        val breakHeight = DeviceUtils.dp2Px(context, 44f).toFloat()
        val destroyY = nav_destroy.y + breakHeight
        // Parks destroy_layout one row below nav_destroy until destroy mode lifts it up.
        destroy_layout.y = destroyY

        bgAnim1 = ObjectAnimator.ofInt(this, "backgroundColor", Color.WHITE, colorGray)
        bgAnim2 = ObjectAnimator.ofInt(this, "backgroundColor", colorGray, Color.WHITE)
        bgAnim1?.setEvaluator(ArgbEvaluator())
        bgAnim2?.setEvaluator(ArgbEvaluator())

        // Destroy on: the divider line appears and the background turns gray. nav_urgent drops out
        // of the row and photo and camera shift into the call-icon slots, which depend on type.
        // Video, audio and more collapse onto location's x, location takes more's slot, and
        // destroy_layout rises to nav_destroy's row.
        val destroyOnBuilder = animDestroyOn.play(ObjectAnimator.ofFloat(line, "alpha", 1f))
                .with(bgAnim1)
                .with(ObjectAnimator.ofFloat(nav_urgent, "y", destroyY))
        if (type == 0) {
            destroyOnBuilder.with(ObjectAnimator.ofFloat(nav_photo, "x", nav_video.x))
        } else {
            destroyOnBuilder.with(ObjectAnimator.ofFloat(nav_photo, "x", nav_camera.x))
        }
        if (type == 0) {
            destroyOnBuilder.with(ObjectAnimator.ofFloat(nav_camera, "x", nav_audio.x))
        } else {
            destroyOnBuilder.with(ObjectAnimator.ofFloat(nav_camera, "x", nav_video.x))
        }
        destroyOnBuilder
                .with(ObjectAnimator.ofFloat(nav_video, "x", navLocationX))
                .with(ObjectAnimator.ofFloat(nav_audio, "x", navLocationX))
                .with(ObjectAnimator.ofFloat(nav_more, "x", navLocationX))
        destroyOnBuilder.with(ObjectAnimator.ofFloat(nav_location, "x", nav_more.x))
        destroyOnBuilder.with(ObjectAnimator.ofFloat(destroy_layout, "y", nav_destroy.y))

        // Every target here is the value read right now, so this set returns each view to its
        // attach-time position.
        val destroyOffBuilder = animDestroyOff.play(ObjectAnimator.ofFloat(line, "alpha", 0f))
                .with(bgAnim2)
                .with(ObjectAnimator.ofFloat(nav_urgent, "y", nav_urgent.y))
                .with(ObjectAnimator.ofFloat(nav_photo, "x", nav_photo.x))
                .with(ObjectAnimator.ofFloat(nav_camera, "x", nav_camera.x))
                .with(ObjectAnimator.ofFloat(nav_video, "x", nav_video.x))
                .with(ObjectAnimator.ofFloat(nav_audio, "x", nav_audio.x))
                .with(ObjectAnimator.ofFloat(nav_more, "x", nav_more.x))
        destroyOffBuilder.with(ObjectAnimator.ofFloat(nav_location, "x", nav_location.x))
                .with(ObjectAnimator.ofFloat(destroy_layout, "y", destroyY))

        // Urgent on: nav_destroy slides off the left edge and nav_urgent takes its x. The
        // remaining icons shift like the destroy set, and urgent_tips rises into nav_urgent's row.
        val urgentOnBuilder = animUrgentOn.play(ObjectAnimator.ofFloat(line, "alpha", 1f))
                .with(bgAnim1)
        urgentOnBuilder.with(ObjectAnimator.ofFloat(nav_destroy, "x", -breakHeight))
                .with(ObjectAnimator.ofFloat(nav_urgent, "x", nav_destroy.x))
        if (type == 0) {
            urgentOnBuilder.with(ObjectAnimator.ofFloat(nav_photo, "x", nav_video.x))
        } else {
            urgentOnBuilder.with(ObjectAnimator.ofFloat(nav_photo, "x", nav_camera.x))
        }
        if (type == 0) {
            urgentOnBuilder.with(ObjectAnimator.ofFloat(nav_camera, "x", nav_audio.x))
        } else {
            urgentOnBuilder.with(ObjectAnimator.ofFloat(nav_camera, "x", nav_video.x))
        }
        urgentOnBuilder
                .with(ObjectAnimator.ofFloat(nav_video, "x", navLocationX))
                .with(ObjectAnimator.ofFloat(nav_audio, "x", navLocationX))
                .with(ObjectAnimator.ofFloat(nav_more, "x", navLocationX))
        urgentOnBuilder.with(ObjectAnimator.ofFloat(nav_location, "x", nav_more.x))
                .with(ObjectAnimator.ofFloat(urgent_tips, "y", nav_urgent.y))

        val urgentOffBuilder = animUrgentOff.play(ObjectAnimator.ofFloat(line, "alpha", 0f))
                .with(bgAnim2)
                .with(ObjectAnimator.ofFloat(nav_destroy, "x", nav_destroy.x))
                .with(ObjectAnimator.ofFloat(nav_urgent, "x", nav_urgent.x))
                .with(ObjectAnimator.ofFloat(nav_photo, "x", nav_photo.x))
                .with(ObjectAnimator.ofFloat(nav_camera, "x", nav_camera.x))
                .with(ObjectAnimator.ofFloat(nav_video, "x", nav_video.x))
                .with(ObjectAnimator.ofFloat(nav_audio, "x", nav_audio.x))
                .with(ObjectAnimator.ofFloat(nav_more, "x", nav_more.x))
                .with(ObjectAnimator.ofFloat(nav_location, "x", nav_location.x))
                .with(ObjectAnimator.ofFloat(urgent_tips, "y", destroyY))

        // More on: destroy, urgent and photo slide off the left edge, camera, video and audio
        // stack at location's x, and the more icon rotates 45°. Location and red-packet take the
        // first two slots.
        val moreOnBuilder = animMoreOn.play(ObjectAnimator.ofFloat(nav_destroy, "x", -breakHeight))
                .with(ObjectAnimator.ofFloat(nav_urgent, "x", -breakHeight))
                .with(ObjectAnimator.ofFloat(nav_photo, "x", -breakHeight))
                .with(ObjectAnimator.ofFloat(nav_camera, "x", navLocationX))
                .with(ObjectAnimator.ofFloat(nav_video, "x", navLocationX))
                .with(ObjectAnimator.ofFloat(nav_audio, "x", navLocationX))
                .with(ObjectAnimator.ofFloat(nav_more, "rotation", 45f))
        moreOnBuilder.with(ObjectAnimator.ofFloat(nav_location, "x", nav_destroy.x))
                .with(ObjectAnimator.ofFloat(nav_red_packet, "x", nav_urgent.x))
        val moreOffBuilder = animMoreOff.play(ObjectAnimator.ofFloat(nav_destroy, "x", nav_destroy.x))
                .with(ObjectAnimator.ofFloat(nav_urgent, "x", nav_urgent.x))
                .with(ObjectAnimator.ofFloat(nav_photo, "x", nav_photo.x))
                .with(ObjectAnimator.ofFloat(nav_camera, "x", nav_camera.x))
                .with(ObjectAnimator.ofFloat(nav_video, "x", nav_video.x))
                .with(ObjectAnimator.ofFloat(nav_audio, "x", nav_audio.x))
                .with(ObjectAnimator.ofFloat(nav_more, "rotation", 0f))
        moreOffBuilder.with(ObjectAnimator.ofFloat(nav_location, "x", nav_location.x))
        // Red-packet returns to location's original x, which serves as its hidden home.
        moreOffBuilder.with(ObjectAnimator.ofFloat(nav_red_packet, "x", nav_location.x))
    }

    fun sendingText(sending: (text: String) -> Boolean) {
        sendingText = sending
    }

    /**
     * Registers the callback here and also passes it to the popup, so picking a time there reports
     * directly.
     */
    fun choosingDestroy(choosing: (seconds: Int) -> Unit) {
        choosingDestroy = choosing
        burnPopup.choosingDestroy(choosing)
    }

    fun openingUrgent(opening: (open: Boolean) -> Unit) {
        openingUrgent = opening
    }

    fun openingAnonymous(opening: (open: Boolean) -> Unit) {
        openingAnonymous = opening
    }

    /**
     * Forwarded to the photo panel, so attach must have run first.
     */
    fun selectingPhoto(selecting: () -> Unit) {
        photoLayout.selectingPhoto(selecting)
    }

    fun capturingCamera(capturing: () -> Unit) {
        capturingCamera = capturing
    }

    fun recordingAudio(recording: () -> Unit) {
        recordingAudio = recording
    }

    fun chattingRTC(chatting: (audio: Int) -> Unit) {
        chattingRTC = chatting
    }

    fun sendingRedPacket(sending: () -> Unit) {
        sendingRedPacket = sending
    }

    fun selectingAtMember(selecting: () -> Unit) {
        selectingAtMember = selecting
    }

    fun setInputContent(content: String) {
        field.setText(content)
    }

    fun setOnTextChanged(onTextChanged: (text: String) -> Unit) {
        this.onTextChanged = onTextChanged
    }

    fun getInputContent() = field.text.toString()

    /**
     * Shows the keyboard, then appends at the end of the text regardless of the cursor.
     */
    fun appendInputContent(content: String) {
        field.showKeyboard()
        field.text.append(content)
    }

    fun setKeyboardShown(shown: Boolean) {
        keyboardShown = shown
    }

    /**
     * Disables both call icons and tints them gray. Nothing here re-enables them.
     */
    fun setRTCDisabled() {
        nav_video.isEnabled = false
        nav_audio.isEnabled = false
        nav_video.background.tint(Color.parseColor("#CCCCCC"))
        nav_audio.background.tint(Color.parseColor("#CCCCCC"))
    }

    fun setRedPacketDisable() {
        nav_red_packet.isEnabled = false
        nav_red_packet.background.tint(Color.parseColor("#CCCCCC"))
    }

    /**
     * Turns off destroy, urgent and anonymous by toggling, so their off animations run and their
     * callbacks report the off state. More mode and open panels are left as they are.
     */
    fun reset() {
        if (destroyOn) {
            toggleDestroy()
        }
        if (urgentOn) {
            toggleUrgent()
        }
        if (anonymousOn) {
            toggleAnonymous()
        }
    }

    override fun onClick(view: View?) {
        view?.repeatClickLock()
        // Clicks are ignored while any mode animation runs. Otherwise an off set could start
        // mid-flight from partly moved views. animExtension is not checked.
        if (animDestroyOn.isRunning || animDestroyOff.isRunning || animUrgentOn.isRunning || animUrgentOff.isRunning || animMoreOn.isRunning || animMoreOff.isRunning) {
            return
        }
        when (view?.id) {
            R.id.emoji -> toggleEmoji()
            R.id.voice -> recordingAudio?.invoke()
            R.id.send -> {
                if (sendingText?.invoke(field.text.toString()) == true) {
                    field.setText(null)
                }
            }
            R.id.nav_destroy -> toggleDestroy()
            R.id.nav_urgent, R.id.urgent_tips -> toggleUrgent()
            R.id.nav_photo -> togglePhoto()
            R.id.nav_camera -> capturingCamera?.invoke()
            // With type 0 this starts a video call (argument 1). Otherwise it toggles anonymous
            // mode. nav_audio passes 0 for an audio call.
            R.id.nav_video -> if (type == 0) {
                chattingRTC?.invoke(1)
            } else {
                toggleAnonymous()
            }
            R.id.nav_audio -> chattingRTC?.invoke(0)
            R.id.nav_more -> toggleMore()
            R.id.nav_location -> context.startActivity(Intent(context, ChatLocationActivity::class.java))
            R.id.destroy_layout -> burnPopup.show()
            R.id.nav_red_packet -> sendingRedPacket?.invoke()
        }
    }

    /**
     * Opens the emoji panel or closes it if it is already showing. Switching from photo only
     * clears the photo selection, because fillExtension replaces the panel's content.
     */
    private fun toggleEmoji() {
        if (extension == EXTENSION_PHOTO) {
            nav_photo.isSelected = false
        }
        if (extension != EXTENSION_EMOJI) {
            extension = EXTENSION_EMOJI
            emoji.isSelected = true
            // With the keyboard up, the parent height is frozen so hiding the keyboard does not
            // resize the screen. After 100 ms the height is unfrozen and the panel is set to full
            // height without animation.
            if (keyboardShown) {
                lockParentSize()
                field.hideKeyboard()
                postDelayed({
                    unlockParentSize()
                    fillExtension(emojiLayout)
                    extension_layout.setHeight(emojiLayout.measuredHeight)
                }, 100)
            } else {
                fillExtension(emojiLayout)
                animExtension.setIntValues(extension_layout.height, emojiLayout.measuredHeight)
                animExtension.start()
            }
        } else {
            extension = EXTENSION_NONE
            emoji.isSelected = false
            // Shrinks to 1 pixel, not 0. Restoring ADJUST_RESIZE lets the keyboard resize the
            // window again after fillExtension set ADJUST_NOTHING.
            animExtension.setIntValues(emojiLayout.measuredHeight, 1)
            animExtension.start()
            activity?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            destroyLayoutFollowNavDestroy()
        }
    }

    /**
     * When a mode is on, its strip is animated back to the icon row. When off, it is parked at
     * this view's bottom edge (measuredHeight), out of the visible row.
     */
    private fun destroyLayoutFollowNavDestroy() {
        if (destroyOn) {
            val animator = ObjectAnimator.ofFloat(destroy_layout, "y", nav_destroy.y)
            animator.duration = DURATION
            animator.start()
        } else {
            destroy_layout.y = this.measuredHeight.toFloat()
        }
        if (urgentOn) {
            val animator = ObjectAnimator.ofFloat(urgent_tips, "y", nav_urgent.y)
            animator.duration = DURATION
            animator.start()
        } else {
            urgent_tips.y = this.measuredHeight.toFloat()
        }
    }

    override fun emojiClick(emoji: String) {
        field.append(emoji)
    }

    /**
     * Emulates backspace by dispatching a delete-key down event (code 67) to the field. With the
     * cursor at position 0 and text present, the cursor moves to the end first, so the last
     * character is removed instead of nothing.
     */
    override fun fallbackClick() {
        val KEYCODE_DEL = 67
        val down = KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)
        if (field.selectionStart == 0 && field.selectionEnd == 0) {
            if (field.text.length > 0) {
                field.setSelection(field.text.length)
            }
        }
        field.dispatchKeyEvent(down)
    }

    /**
     * Mirrors toggleEmoji for the photo panel, including the keyboard delay and the 1-pixel close
     * height.
     */
    private fun togglePhoto() {
        if (extension == EXTENSION_EMOJI) {
            emoji.isSelected = false
        }
        if (extension != EXTENSION_PHOTO) {
            extension = EXTENSION_PHOTO
            nav_photo.isSelected = true
            if (keyboardShown) {
                lockParentSize()
                field.hideKeyboard()
                postDelayed({
                    unlockParentSize()
                    fillExtension(photoLayout)
                    extension_layout.setHeight(photoLayout.measuredHeight)
                }, 100)
            } else {
                fillExtension(photoLayout)
                animExtension.setIntValues(extension_layout.height, photoLayout.measuredHeight)
                animExtension.start()
            }
        } else {
            extension = EXTENSION_NONE
            nav_photo.isSelected = false
            animExtension.setIntValues(photoLayout.measuredHeight, 1)
            animExtension.start()
            activity?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            destroyLayoutFollowNavDestroy()
        }
    }

    /**
     * Switching on reports the popup's current seconds, and switching off reports 0. The field and
     * voice tints swap between white and gray with the background fade.
     */
    private fun toggleDestroy() {
        if (destroyOn) {
            destroyOn = false
            nav_destroy.isSelected = false
            field_layout.background.tint(colorGray)
            voice.background.tint(Color.WHITE)
            animDestroyOff.start()
            choosingDestroy?.invoke(0)
        } else {
            destroyOn = true
            nav_destroy.isSelected = true
            field_layout.background.tint(Color.WHITE)
            voice.background.tint(colorGray)
            animDestroyOn.start()
            choosingDestroy?.invoke(burnPopup.seconds())
        }
    }

    /**
     * Needs no positional animation. It fades the divider and starts the shared background
     * animator directly, then reports the new state after every toggle.
     */
    private fun toggleAnonymous() {
        if (!anonymousOn) {
            anonymousOn = true
            field.hint = "点击输入发送匿名消息，长按语音"
            field.isSelected = true
            nav_video.setBackgroundResource(R.drawable.svg_chat_nav_anonymous_selected)
            field_layout.background.tint(Color.WHITE)
            voice.background.tint(colorGray)
            ObjectAnimator.ofFloat(line, "alpha", 1f).start()
            bgAnim1?.start()
        } else {
            anonymousOn = false
            field.hint = "点击输入文字，长按语音"
            field.isSelected = false
            nav_video.setBackgroundResource(R.drawable.svg_chat_nav_anonymous)
            field_layout.background.tint(colorGray)
            voice.background.tint(Color.WHITE)
            ObjectAnimator.ofFloat(line, "alpha", 0f).start()
            bgAnim2?.start()
        }
        openingAnonymous?.invoke(anonymousOn)
    }

    /**
     * Reports the new state after every toggle, unlike toggleMore, which has no callback.
     */
    private fun toggleUrgent() {
        if (urgentOn) {
            urgentOn = false
            nav_urgent.isSelected = false
            field_layout.background.tint(colorGray)
            voice.background.tint(Color.WHITE)
            animUrgentOff.start()
        } else {
            urgentOn = true
            nav_urgent.isSelected = true
            field_layout.background.tint(Color.WHITE)
            voice.background.tint(colorGray)
            animUrgentOn.start()
        }
        openingUrgent?.invoke(urgentOn)
    }

    private fun toggleMore() {
        if (moreOn) {
            moreOn = false
            nav_more.isSelected = false
            animMoreOff.start()
        } else {
            moreOn = true
            nav_more.isSelected = true
            animMoreOn.start()
        }
    }

    /**
     * Animates from the current params width back to the attach-time width. It skips the animation
     * when the widths already match.
     */
    private fun fieldLayoutExpand() {
        if (!fieldLayoutCollapsed) {
            return
        }
        fieldLayoutCollapsed = false
        val width = field_layout.layoutParams.width
        val expectw = fieldLayoutWidth
        if (width != expectw) {
            fieldLayoutAnimator.setIntValues(width, expectw)
            fieldLayoutAnimator.start()
        }
    }

    /**
     * Always starts from the full attach-time width. For example, 600px at density 2 animates down
     * to 600 − 116 = 484px.
     */
    private fun fieldLayoutCollapse() {
        if (fieldLayoutCollapsed) {
            return
        }
        fieldLayoutCollapsed = true
        val width = fieldLayoutWidth
        val expectw = width - context.dip(58)
        if (width != expectw) {
            fieldLayoutAnimator.setIntValues(width, expectw)
            fieldLayoutAnimator.start()
        }
    }

    /**
     * While a panel is shown the window stops resizing for the keyboard. Panels without params get
     * MATCH_PARENT×WRAP_CONTENT with a 1px top margin and are re-measured. Only one panel is kept
     * in extension_layout at a time.
     */
    private fun fillExtension(view: ViewGroup) {
        activity?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        if (view.layoutParams == null) {
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.topMargin = 1
            view.layoutParams = layoutParams
            view.measure(0, 0)
        }
        extension_layout.removeAllViews()
        extension_layout.addView(view)
        destroyLayoutFollowNavDestroy()
    }

    /**
     * Clears the panel and the selection states without animating or changing the height. It does
     * nothing when no panel is open.
     */
    internal fun emptyExtension() {
        if (extension != EXTENSION_NONE) {
            emoji.isSelected = false
            nav_photo.isSelected = false
            extension_layout.removeAllViews()
            extension = EXTENSION_NONE
            destroyLayoutFollowNavDestroy()
        }
    }

    /**
     * Pins the parent to its current pixel height. This assumes the parent is a ViewGroup, or the
     * cast throws.
     */
    private fun lockParentSize() {
        val parent = parent as ViewGroup
        parent.setHeight(parent.height)
    }

    private fun unlockParentSize() {
        val parent = parent as ViewGroup
        parent.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object {
        /**
         * One shared duration in milliseconds for every animator in the bar.
         */
        private const val DURATION = 250L
        private const val EXTENSION_NONE = 0
        private const val EXTENSION_EMOJI = 1
        private const val EXTENSION_PHOTO = 2
    }
}
