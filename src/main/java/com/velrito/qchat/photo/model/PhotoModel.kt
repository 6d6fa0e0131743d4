/*
 * Holds one media item read from a MediaStore image or video cursor row, or built from just a path
 * or just a text label. Equality and hashing use only the file path in data, so lists of these
 * items find, remove and index entries by path alone. The selection flag and the cached extension
 * sit alongside the MediaStore fields.
 */
package com.velrito.qchat.photo.model

import android.database.Cursor
import android.provider.MediaStore
import com.velrito.qchat.common.ext
import java.io.Serializable

class PhotoModel : Serializable {
    var id: Long = 0
    var data: String? = null
    var displayName: String? = null
    var size: Long = 0
    var dateTaken: Long = 0
    var bucketId: String? = null
    var bucketDisplayName: String? = null
    var width: Int = 0
    var height: Int = 0
    var duration: Long = 0
    var isVideo: Boolean = false

    /**
     * 加载 extension 用到的，缓存最后得到的后缀名
     */
    val extension by lazy {
        data?.ext()
    }

    /**
     * 选中状态
     */
    var isSelected: Boolean = false

    /**
     * Reads every column by its MediaStore name from the cursor's current row, so the caller must
     * have moved the cursor onto a row. Only the video branch fills duration; image rows keep
     * duration at 0.
     */
    constructor(cursor: Cursor, video: Boolean) {
        if (video) {
            id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID))
            data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
            displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
            size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
            dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN))
            bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID))
            bucketDisplayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME))
            width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH))
            height = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT))
            duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
        } else {
            id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
            data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
            displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
            size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))
            dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN))
            bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID))
            bucketDisplayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
            width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH))
            height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT))
        }
        isVideo = video
    }

    /**
     * Builds a label-only item with no path, id or bucket; the view model appends one of these as
     * a count summary after the media items.
     */
    constructor(text: String) {
        displayName = text
    }

    /**
     * Builds an item from a bare file path, with every MediaStore field left at its default.
     */
    constructor(path: String, video: Boolean) {
        this.data = path
        this.isVideo = video
    }

    /**
     * Compares only data, so two rows with the same path but different ids are equal, and two
     * label-only items (both with null data) are also equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PhotoModel

        if (data != other.data) return false

        return true
    }

    /**
     * Matches equals by hashing only data; a null path hashes to 0.
     */
    override fun hashCode(): Int {
        return data?.hashCode() ?: 0
    }


}
