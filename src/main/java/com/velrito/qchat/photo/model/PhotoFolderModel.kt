/*
 * Describes one media folder, seeded from the item that first named its bucket, with separate
 * image and video counts.
 */
package com.velrito.qchat.photo.model

class PhotoFolderModel(photo: PhotoModel) {
    var id: String? = photo.bucketId
    var displayName = photo.bucketDisplayName
    var data = photo.data
    var isVideo = photo.isVideo
    var imageCount = 0
    var videoCount = 0
}
