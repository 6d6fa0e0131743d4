/*
 * Builds a new, unstarted 100 ms animator set that fades the fun layout out while fading the tips,
 * front and flash views in. The two play groups have no ordering between them, so all four fades
 * run together. When the set starts, its listener makes front and flash visible; when it ends, the
 * listener sets the fun layout to GONE so it no longer takes space.
 */
package com.velrito.qchat.circle

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velrito.qchat.R

class FunLayoutHideAnim(private val activity: CircleProfileActivity) : () -> AnimatorSet {

    override fun invoke(): AnimatorSet {
        val set = AnimatorSet()
        set
                .play(
                        ObjectAnimator.ofFloat(activity.findViewById<LinearLayout>(R.id.fun_layout), "alpha", 1f, 0f)
                )
        set
                .play(
                        ObjectAnimator.ofFloat(activity.findViewById<TextView>(R.id.tips), "alpha", 0f, 1f)
                )
                .with(
                        ObjectAnimator.ofFloat(activity.findViewById<ImageView>(R.id.front), "alpha", 0f, 1f)
                )
                .with(
                        ObjectAnimator.ofFloat(activity.findViewById<ImageView>(R.id.flash), "alpha", 0f, 1f)
                )
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                activity.findViewById<LinearLayout>(R.id.fun_layout).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
                // Front and flash must be visible before their alpha rises, or the fade-in would
                // not show.
                activity.findViewById<ImageView>(R.id.front).visibility = View.VISIBLE
                activity.findViewById<ImageView>(R.id.flash).visibility = View.VISIBLE
            }

        })
        return set.setDuration(100)
    }
}
