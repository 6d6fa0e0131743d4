/*
 * A bottom dialog for typing a comment that switches between the soft keyboard and an emoji panel,
 * and hands the text to a callback set through setListener. Three ValueAnimators drive the switch:
 * animExtension grows or shrinks the panel holding the emoji layout and squeezes the send row,
 * animBtn slides the emoji and keyboard toggle buttons past each other, and animShowSendBtn grows
 * the send row back or collapses it. Keyboard show and hide callbacks from the root layout either
 * jump straight to a state or start these animators. hintStr and sendVisibility are read in
 * onViewCreated, so they must be set before the view is created.
 */
package com.velrito.qchat.ui.dialog

import android.animation.ValueAnimator
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatImageView
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.chat.cpt.ChatNavEmojiLayout
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.showKeyboard
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.widget.KeyboardListenerRootLinearLayout
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.manager.account.emojiManager

import org.jetbrains.anko.find

class EditCommentDialog: BaseDialogFragment(),
        KeyboardListenerRootLinearLayout.OnKeyboardListener,
        ChatNavEmojiLayout.OnEmojiListener {

    /**
     * Stays null until the runnable posted in onViewCreated builds it, and the keyboard callbacks
     * do nothing while it is null.
     */
    private var emoji_layout:ChatNavEmojiLayout?=null
    // 展开收起 和底部按钮显示谴责动画
    private val animExtension=ValueAnimator().setDuration(300)
    // 切换底部按钮动画
    private val animBtn= ValueAnimator().setDuration(300)
    /**
     * Grows the send row back, then slides the send button in; run in reverse, it collapses the
     * row.
     */
    private val animShowSendBtn= ValueAnimator().setDuration(300)

    /**
     * Listeners are attached at construction, but they dereference view!!, so the animators may
     * only run while the view exists; close cancels them first.
     */
    init {
        initAnimExtension()
        initAnimBtn()
        initAnimShowSendBtn()
    }

    private fun initAnimBtn(){
        animBtn.addUpdateListener {
            // The 0..1 value is doubled so each half moves one button. At value 0.75, f is 1.5:
            // the emoji button stays at its full offset and the keyboard button sits at half its
            // measured height. At 0 only the emoji button is in place, and at 1 only the keyboard
            // button is.
            val f=(it.animatedValue as Float) * 2
            if(f<1){
                view!!.find<AppCompatImageView>(R.id.btn_emoji).translationX=f*view!!.find<AppCompatImageView>(R.id.btn_emoji).measuredHeight
                view!!.find<AppCompatImageView>(R.id.btn_keybard).translationX=(view!!.find<AppCompatImageView>(R.id.btn_keybard).measuredHeight).toFloat()
            }else{
                view!!.find<AppCompatImageView>(R.id.btn_keybard).translationX=view!!.find<AppCompatImageView>(R.id.btn_keybard).measuredHeight*(2-f)
                view!!.find<AppCompatImageView>(R.id.btn_emoji).translationX=(view!!.find<AppCompatImageView>(R.id.btn_emoji).measuredHeight).toFloat()
            }
        }
    }

    private fun initAnimShowSendBtn(){
        animShowSendBtn.addUpdateListener {
            // The first half grows send_comment_layout from 1 pixel to full height while the
            // button waits one screen width to the left. The second half slides the button in.
            // With a 150-pixel row, value 0.25 gives f 0.5 and a height of 75.
            val f=(it.animatedValue as Float) * 2
            if(f<1){
                var l=(f*sendCommentLayoutHeight).toInt()
                if (l<1)l=1
                view!!.find<LinearLayout>(R.id.send_comment_layout).layoutParams.height=l
                view!!.find<LinearLayout>(R.id.send_comment_layout).requestLayout()
                view!!.find<LinearLayout>(R.id.send_comment_layout).invalidate()
                view!!.find<LargeButton>(R.id.send_comment).translationX=-DeviceUtils.width.toFloat()
            }else{
                view!!.find<LinearLayout>(R.id.send_comment_layout).layoutParams.height=sendCommentLayoutHeight
                view!!.find<LinearLayout>(R.id.send_comment_layout).requestLayout()
                view!!.find<LinearLayout>(R.id.send_comment_layout).invalidate()
                view!!.find<LargeButton>(R.id.send_comment).translationX=-DeviceUtils.width*(2-f)
            }
        }
    }

    /**
     * Last fraction applied by changeExtension, so a reversed animation starts from the panel's
     * current height.
     */
    private var progress=0f
    //初始化动画
    private fun initAnimExtension(){
        animExtension.addUpdateListener {
            changeExtension(it.animatedValue as Float)
        }
    }

    /**
     * f is the open fraction of the emoji panel, and it needs emoji_layout to exist and be
     * measured. With h 800 and a 150 send row, f 0.5 gives a 400 panel, which is below 650, so the
     * row stays 150 and the button shifts left by 400/650 of the screen width. f 1 gives 800, the
     * row shrinks to 0, which is clamped to 1, and the button sits fully off screen.
     */
    private fun changeExtension(f:Float){
        progress=f
        val h=emoji_layout!!.measuredHeight
        var l=h*f
        if(l<1)l=1f
        view!!.find<LinearLayout>(R.id.panel).layoutParams.height=l.toInt()
        view!!.find<LinearLayout>(R.id.panel).requestLayout()
        view!!.find<LinearLayout>(R.id.send_comment_layout).layoutParams.height=when {
            l<(h-sendCommentLayoutHeight) -> sendCommentLayoutHeight
            else -> {
                (sendCommentLayoutHeight-(l-h+sendCommentLayoutHeight).toInt()).let {
                    if(it<1) 1 else it
                }
            }
        }
        view!!.find<LinearLayout>(R.id.send_comment_layout).requestLayout()
        view!!.find<LargeButton>(R.id.send_comment).translationX=
                if(l<(h-sendCommentLayoutHeight))(-DeviceUtils.width*l/(h-sendCommentLayoutHeight))
        else -DeviceUtils.width.toFloat()
    }

    /**
     * 55dp in pixels, filled in onCreate; any animation before that would use 0.
     */
    private var sendCommentLayoutHeight=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sendCommentLayoutHeight= DeviceUtils.dp2Px(context!!,55f)
    }

    override fun setDialogStyle() {
        setStyle(STYLE_NO_TITLE,R.style.EditCommentDialogStyle)
    }

    // 发送评论
    private var listener:((str:String)->Unit)?=null

    /**
     * Set when the emoji button hides the keyboard, so the next hideKeyboard callback opens the
     * panel. That callback clears it.
     */
    private var isPrepareShowEmoji=false
    fun setListener(action:(str:String)->Unit){
        listener=action
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Deferred to a later turn of the UI thread, so the emoji layout and keyboard are set up
        // after onViewCreated has finished.
        dialog!!.window.decorView.post {
            createEmojiLayout()
            view.find<LinearLayout>(R.id.send_comment_layout).visibility
            view.find<AppCompatEditText>(R.id.edit_comment).showKeyboard()
        }
        if(hintStr!=null)view.find<AppCompatEditText>(R.id.edit_comment).hint=hintStr
        view.find<LinearLayout>(R.id.send_comment_layout).visibility=sendVisibility
        initListener()
        // The keyboard button starts 45dp off its place, so at first only the emoji button shows.
        view.find<AppCompatImageView>(R.id.btn_keybard).translationX=DeviceUtils.dp2Px(context!!,45f).toFloat()
    }

    // 生成表情包
    private fun createEmojiLayout(){
        // Clearing first leaves the panel with only the newly built emoji layout.
        view!!.find<LinearLayout>(R.id.panel).removeAllViews()
        emoji_layout=ChatNavEmojiLayout(context!!)
        // Starts at the stored keyboard height; showKeyboard later replaces it with the measured
        // one.
        emoji_layout!!.setEmojiHeight(emojiManager.keyboardHeight)
        emoji_layout!!.setOnEmojiListener(this)
        emoji_layout!!.setCompleteClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                complete()
            }
        })
        view!!.find<LinearLayout>(R.id.panel).addView(emoji_layout,LinearLayout.LayoutParams(-1,-1).apply {
            gravity=Gravity.TOP
        })
    }


    /**
     * When VISIBLE, the Enter path in the editor does not send, and sending goes through the send
     * row instead.
     */
    var sendVisibility=View.GONE
    // 初始化点击事件
    private fun initListener(){
        view!!.find<ConstraintLayout>(R.id.bottom_animator_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                view!!.find<AppCompatEditText>(R.id.edit_comment).showKeyboard()
            }
        })
        view!!.find<KeyboardListenerRootLinearLayout>(R.id.root).setOnClickListener( object:View.OnClickListener{
            override fun onClick(v: View) {
                close()
            }
        })
        view!!.find<KeyboardListenerRootLinearLayout>(R.id.root).setOnKeybardListener(this)
        view!!.find<AppCompatImageView>(R.id.btn_keybard).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                view!!.find<AppCompatEditText>(R.id.edit_comment).showKeyboard()
            }
        })
        view!!.find<AppCompatImageView>(R.id.btn_emoji).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                // With the keyboard up, hide it and let hideKeyboard open the panel once the
                // keyboard is gone; otherwise animate the panel open at once.
                if(view!!.find<KeyboardListenerRootLinearLayout>(R.id.root).isShowKeyboard){
                    view!!.find<AppCompatEditText>(R.id.edit_comment).hideKeyboard()
                    isPrepareShowEmoji=true
                }else{
                    showEmoji()
                }
            }
        })
        view!!.find<AppCompatEditText>(R.id.edit_comment)
                .setOnEditorActionListener(object :TextView.OnEditorActionListener{
                    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        // For IME_NULL both key down and up arrive; both are consumed, but only
                        // the up sends. Blank or whitespace-only text shows a toast, and non-blank
                        // text is sent untrimmed.
                        if(actionId== EditorInfo.IME_NULL && listener!=null && sendVisibility!= View.VISIBLE){
                            if(event!!.action == KeyEvent.ACTION_UP){
                                if(view!!.text.toString().trim().isNotEmpty()){
                                    listener?.invoke(view.text.toString())
                                }else{
                                    activity?.apply {
                                        Toast.makeText(this,"评论内容不能为空！",Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                            return true
                        }
                        return false
                    }
                })
        view!!.find<LinearLayout>(R.id.send_comment_layout).setOnClickListener {
            complete()
        }
    }

    private fun complete(){
        // Sends the raw text with no blank check, unlike the Enter path.
        listener?.invoke(view!!.find<AppCompatEditText>(R.id.edit_comment).text.toString())
    }


    private fun showEmoji(){
        // Taps while the buttons are switching are ignored; the panel grows from its current
        // progress.
        if(!animBtn.isStarted){
            animExtension.setFloatValues(progress,1f)
            animBtn.setFloatValues(0f,1f)
            animExtension.start()
            animBtn.start()
        }
    }

    private fun hideEmoji(){
        if(!animBtn.isStarted){
            animExtension.setFloatValues(progress,0f)
            animBtn.setFloatValues(1f,0f)
            animExtension.start()
            animBtn.start()
        }
    }

    /**
     * The emoji height is matched to the real keyboard height. If the buttons are still moving, or
     * the emoji button already rests at 0, the panel collapses at once. Otherwise the buttons swap
     * back, the panel drops to 1 pixel and the send row grows in.
     */
    override fun showKeyboard(keyboardHeight: Int) {
        if(emoji_layout!=null){
            emoji_layout!!.setEmojiHeight(keyboardHeight)
            if(animBtn.isStarted || view!!.find<AppCompatImageView>(R.id.btn_emoji).translationX==0f){
                changeExtension(0f)
            }else{
                animBtn.setFloatValues(1f,0f)
                animBtn.start()
                view!!.find<LinearLayout>(R.id.panel).layoutParams.height=1
                view!!.find<LinearLayout>(R.id.panel).requestLayout()
                animShowSendBtn.setFloatValues(0f,1f)
                animShowSendBtn.start()
            }
        }
    }

    override fun hideKeyboard() {
        // Acts only after an emoji-button request. If the buttons are still moving, or the
        // keyboard button already rests at 0, the panel opens fully at once. Otherwise the buttons
        // swap, the panel jumps to the emoji height and the send row collapses.
        if(emoji_layout!=null&& isPrepareShowEmoji){
            isPrepareShowEmoji=false
            if(animBtn.isStarted || view!!.find<AppCompatImageView>(R.id.btn_keybard).translationX==0f){
                changeExtension(1f)
            }else{
                animBtn.setFloatValues(0f,1f)
                animBtn.start()
                view!!.find<LinearLayout>(R.id.panel).layoutParams.height=
                    emoji_layout!!.measuredHeight
                view!!.find<LinearLayout>(R.id.panel).requestLayout()
                animShowSendBtn.setFloatValues(1f,0f)
                animShowSendBtn.start()
            }

        }
    }

    override fun emojiClick(emoji: String) {
        view!!.find<AppCompatEditText>(R.id.edit_comment).append(emoji)
    }

    override fun fallbackClick() {
        // A key-down DEL marked as coming from the soft keyboard, so the edit text deletes as
        // backspace would.
        val event=KeyEvent(0L,0L,0,KeyEvent.KEYCODE_DEL,0,0,0,0,KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)
        view!!.find<AppCompatEditText>(R.id.edit_comment).dispatchKeyEvent(event)
    }

    /**
     * Cancelling before dismiss stops update listeners that dereference view!! from running after
     * the dialog goes.
     */
    fun close(){
        animExtension.cancel()
        animBtn.cancel()
        animShowSendBtn.cancel()
        dismiss()
    }

    var hintStr:String?=null

    /**
     * Back is always consumed and goes through close, so the animators are cancelled too.
     */
    override fun onBackPressed():Boolean {
        close()
        return true
    }
}
