/*
 * Builds a new, unstarted 100 ms animator set that reverses the hide animation: the fun layout
 * fades in while front, flash and tips fade out together. At start the fun layout is made visible.
 * At end front and flash become GONE, but tips keeps whatever visibility it had.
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

class FunLayoutShowAnim(private val activity: CircleProfileActivity) : () -> AnimatorSet {
    override fun invoke(): AnimatorSet {
        val set = AnimatorSet()

        set
                .play(
                        ObjectAnimator.ofFloat(activity.findViewById<LinearLayout>(R.id.fun_layout), "alpha", 0f, 1f)
                )
                .with(
                        ObjectAnimator.ofFloat(activity.findViewById<ImageView>(R.id.front), "alpha", 1f, 0f)
                )
                .with(
                        ObjectAnimator.ofFloat(activity.findViewById<ImageView>(R.id.flash), "alpha", 1f, 0f)
                )
                .with(
                        ObjectAnimator.ofFloat(activity.findViewById<TextView>(R.id.tips), "alpha", 1f, 0f)
                )
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                activity.findViewById<ImageView>(R.id.front).visibility = View.GONE
                activity.findViewById<ImageView>(R.id.flash).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
                activity.findViewById<LinearLayout>(R.id.fun_layout).visibility = View.VISIBLE
                // Alpha is zeroed right after the layout becomes visible, so it does not show at
                // full opacity before the first animation frame.
                activity.findViewById<LinearLayout>(R.id.fun_layout).alpha = 0f
            }

        })

        // setDuration on the set applies 100 ms to every child animator.
        return set.setDuration(100)
    }
}
