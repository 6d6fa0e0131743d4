/*
 * Renders a comment summary as a vertical list: a header TextView showing the total comment count,
 * followed by up to three top-level comments, each labelled with its sender's display name. init
 * builds the header once, and setComments rebuilds all children on every call while reusing that
 * same header view. Taps on a comment row or on the header go to the OnCommentClickListener.
 * Register that listener with setOnCommentClickListener before any tap, because the field is
 * lateinit.
 */
package com.velrito.qchat.voiceimg.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.voiceimg.model.VICommentModel

class CommentView : LinearLayout {

    private lateinit var listener : OnCommentClickListener

    private lateinit var wholeComments : TextView

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet : AttributeSet) : super(context, attributeSet) {
        init()
    }

    fun init(){
        orientation = VERTICAL
        wholeComments = TextView(context)
        wholeComments.setPadding(10,10,10,10)
        var params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        addView(wholeComments,params)
        setBackgroundResource(R.drawable.shape_bg_voiceimg_comment)
    }

    @SuppressLint("SetTextI18n")
    fun setComments(comments : MutableList<VICommentModel>){
        // Clearing and re-adding the header keeps repeated calls from stacking old rows, and the
        // header stays the first child.
        removeAllViews()
        var params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        addView(wholeComments,params)

        // The count uses the whole list, replies included, so it can be larger than the number of
        // rows shown below.
        wholeComments.text = "全部 ${comments.size} 条评论"

        // Keeps only comments without an originComment and reverses them, so the last entries in
        // the list appear first.
        var lComments = comments.filter { it.originComment == null }.reversed()

        params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Shows at most three rows. With top-level comments a, b, c, d, e the reversed list is e,
        // d, c, b, a, and only e, d and c get rows. With three or fewer, every one gets a row.
        if(lComments.size > 3){
            for(i in 0..2){
                var senderName = friendManager.getFriend(lComments[i].sender).displayName

                val textView = TextView(context)
                textView.setPadding(10,10,10,10)

                textView.text = "$senderName : ${lComments[i].content}"

                textView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View) {
                        listener.onCommentClick(view,lComments[i])
                    }
                })
                addView(textView,params)

            }

        }else{
            for(item in lComments){

                var senderName = friendManager.getFriend(item.sender).displayName

                val textView = TextView(context)
                textView.setPadding(10,10,10,10)

                textView.text = "$senderName : ${item.content}"

                textView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View) {
                        listener.onCommentClick(view,item)
                    }
                })

                addView(textView,params)

            }
        }

        // This is set again on every call and replaces the previous click listener on the reused
        // header.
        wholeComments.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                listener.onWholeCommentClick(view)
            }
        })
    }

    fun setOnCommentClickListener(listener: OnCommentClickListener){
        this.listener = listener
    }

    interface OnCommentClickListener{
        fun onCommentClick(view: View, comment: VICommentModel)
        fun onWholeCommentClick(view: View)
    }

}
