/*
 * Renders one gallery page from an inflated layout. refresh stores the model, shows the play icon
 * only for videos, gives the image and the play icon transition names built from the position, and
 * loads the thumbnail into the image view. The getters return those two views by their layout ids.
 */
package com.velrito.qchat.gallery.gallerypager

import android.content.Context
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.velrito.qchat.R
import com.velrito.qchat.common.util.ImageLoader

class GalleryPagerView @JvmOverloads constructor(
  context: Context, attributeSet: AttributeSet? = null, def: Int = 0
) : FrameLayout(context, attributeSet, def) {

  private var galleryPagerModel: IGalleryPagerModel? = null

  init {
    View.inflate(context, R.layout.gallery_pager_item, this)
  }

  fun freed() {

  }

  fun refresh(galleryPagerModel: IGalleryPagerModel, position: Int) {
    this.galleryPagerModel = galleryPagerModel
    if (galleryPagerModel.isVideo()) {
      findViewById<ImageView>(R.id.playerIv).visibility = View.VISIBLE
    } else {
      // INVISIBLE rather than GONE keeps the icon's layout space.
      findViewById<ImageView>(R.id.playerIv).visibility = View.INVISIBLE
    }
    // Position 3 yields the names 3_@image_view and 3_@player, so the names differ between pages.
    ViewCompat.setTransitionName(findViewById<ImageView>(R.id.image), "${position}_@image_view")
    ViewCompat.setTransitionName(findViewById<ImageView>(R.id.playerIv), "${position}_@player")
    ImageLoader.loadImage(findViewById<ImageView>(R.id.image), context, galleryPagerModel.getThumbnailPath())
  }

  fun getImageView():ImageView{
    return findViewById<ImageView>(R.id.image)
  }

  fun getPlayerView():View{
    return findViewById<ImageView>(R.id.playerIv)
  }
}
