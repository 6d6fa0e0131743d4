/*
 * Describes a gallery item's paths and whether it is a video.
 */
package com.velrito.qchat.gallery.gallerypager

interface IGalleryPagerModel {
  fun getImagePath(): String?
  fun getThumbnailPath(): String
  fun isVideo(): Boolean
  fun getVideoPath(): String?
}
