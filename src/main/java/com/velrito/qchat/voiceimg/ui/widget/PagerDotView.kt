/*
 * Shows a row of page-indicator dots that share the width equally, with at most one dot in the
 * selected style. setDotSize rebuilds the row and selects the first dot. setSelectedIndex then
 * restyles every dot against the given index.
 */
package com.velrito.qchat.voiceimg.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.velrito.qchat.R

class PagerDotView : LinearLayout {


    private val dots : ArrayList<ImageView> = arrayListOf()

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {

        orientation = HORIZONTAL

    }

    fun setDotSize(size : Int){
        removeAllViews()
        dots.clear()
        val params = LinearLayout.LayoutParams(
            0,
            LayoutParams.MATCH_PARENT
        )
        // A width of zero with weight 1 gives each dot an equal share of the row.
        params.weight = 1.0f

        for (i in 0 until size) {
            val imageView = ImageView(context)
            imageView.setImageResource(R.drawable.svg_pager_dot_normal)
            dots.add(imageView)

            addView(imageView,params)
        }

        setSelectedIndex(0)

    }

    /**
     * An index outside 0 until size leaves every dot in the normal style.
     */
    fun setSelectedIndex(index: Int){
        for(i in 0 until dots.size){
            if(i == index){
                dots[i].setImageResource(R.drawable.svg_pager_dot_selected)
            }else{
                dots[i].setImageResource(R.drawable.svg_pager_dot_normal)
            }
        }
    }




}
