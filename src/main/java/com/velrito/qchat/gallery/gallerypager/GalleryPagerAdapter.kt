/*
 * Supplies a ViewPager with pages for a list of gallery models, using a fixed ring of four
 * GalleryPagerView instances rather than one view per item. instantiateItem picks the view at
 * position modulo four, refreshes it with that item's model, tags it with the position and
 * attaches it; destroyItem frees and detaches the view in the same slot. The returned page object
 * is the view itself, so isViewFromObject compares them directly.
 */
package com.velrito.qchat.gallery.gallerypager

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

class GalleryPagerAdapter(
  private var context: Context,
  private val list: List<IGalleryPagerModel>,
  private val firstDisplayImageIndex: Int,
  private val galleryPagerListener: GalleryPagerListener
) : PagerAdapter() {

  // Pages reuse these views in rotation by position
  private val views = arrayOf(
    GalleryPagerView(this.context),
    GalleryPagerView(this.context),
    GalleryPagerView(this.context),
    GalleryPagerView(this.context)
  )

  override fun isViewFromObject(view: View, `object`: Any): Boolean {
    return view == `object`
  }

  override fun getCount(): Int {
    return list.size
  }

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    // Position 5 maps to slot 1, so it shares a view with positions 1 and 9.
    val pos = position % views.size
    val galleryPagerView = views[pos]

    galleryPagerView.refresh(list[position], position).apply {}
    if (firstDisplayImageIndex == position) {
    }
    galleryPagerView.tag = position
    (container as ViewPager).addView(galleryPagerView)
    return galleryPagerView
  }

  override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    val pos = position % views.size
    val galleryPagerView = views[pos]
    galleryPagerView.freed()
    container.removeView(galleryPagerView)
  }

  interface GalleryPagerListener {
    fun updateCurrentView(galleryPagerView: GalleryPagerView, position: Int)
  }
}
