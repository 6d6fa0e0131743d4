package com.velrito.qchat.voiceimg.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.friend.FriendLoader

/**
 * A row of small round avatars of the accounts that starred a voice image. The avatars do not take
 * clicks, so a click anywhere on the row reaches the row's own listener.
 */
class StarAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val avatarSize = (24 * resources.displayMetrics.density).toInt()
    private val spacing = (4 * resources.displayMetrics.density).toInt()

    /**
     * One loader per avatar slot, reused on every bind, so a slot follows its friend's later info
     * changes and never shows a previous bind's friend.
     */
    private val loaders = arrayListOf<FriendLoader>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * stared holds the phones of the accounts that starred; at most MAX_COUNT avatars are shown, in
     * list order.
     */
    fun setStaredAvatars(stared: List<String>) {
        val shown = if (stared.size > MAX_COUNT) stared.subList(0, MAX_COUNT) else stared
        while (childCount < shown.size) {
            addAvatar()
        }
        for (i in 0 until childCount) {
            val avatar = getChildAt(i) as ImageView
            if (i < shown.size) {
                avatar.visibility = VISIBLE
                loaders[i].load(shown[i]) { friend ->
                    avatar.loadForAvatar(friend.avatar)
                }
            } else {
                avatar.visibility = GONE
            }
        }
    }

    private fun addAvatar() {
        val avatar = RoundedImageView(context)
        avatar.isOval = true
        avatar.scaleType = ImageView.ScaleType.CENTER_CROP
        val lp = LayoutParams(avatarSize, avatarSize)
        lp.marginEnd = spacing
        addView(avatar, lp)
        loaders.add(FriendLoader())
    }

    companion object {
        private const val MAX_COUNT = 8
    }
}
