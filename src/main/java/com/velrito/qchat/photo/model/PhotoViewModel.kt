/*
 * Loads local images and videos in the background into LiveData, then serves folder groupings and
 * per-folder lists built from that loaded list. The first getPhotos call creates the LiveData and
 * starts the load, and getFolders and getPhotos(bucketId) read the loaded value, so they see
 * nothing useful until it arrives. Selection lives in one list whose every change is pushed
 * through selects, capped by maxSelectedCount, with a count of 1 switching to single-select
 * behaviour.
 */
package com.velrito.qchat.photo.model

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.database.Cursor
import android.provider.MediaStore
import android.support.annotation.IntRange
import com.velrito.qchat.QChatApplication
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class PhotoViewModel : ViewModel() {
    /**
     * Created lazily by getPhotos(); getFolders and getPhotos(bucketId) read it directly and would
     * throw if called first.
     */
    private lateinit var photosLiveData: MutableLiveData<ArrayList<PhotoModel>>
    /**
     * Built once by getFolders and reused while it is non-empty.
     */
    private val folders = ArrayList<PhotoFolderModel>()
    /**
     * Every change posts the selectedPhotos instance itself, not a copy.
     */
    private val selects = MutableLiveData<ArrayList<PhotoModel>>()
    private val selectedPhotos: ArrayList<PhotoModel> = ArrayList()
    private var maxSelectedCount = 9

    /**
     * Only the first call starts a load; later calls return the same LiveData.
     */
    fun getPhotos(): LiveData<ArrayList<PhotoModel>> {
        if (!::photosLiveData.isInitialized) {
            photosLiveData = MutableLiveData()
            loadPhotos()
        }
        return photosLiveData
    }

    fun updatePhotos() {
        loadPhotos()
    }

    fun getSelects(): LiveData<ArrayList<PhotoModel>> = selects

    /**
     * Notifies observers only when the item was actually in the selection.
     */
    fun unselect(model: PhotoModel) {
        if (selectedPhotos.remove(model)) {
            selects.value = selectedPhotos
        }
    }

    /**
     * Returns an empty list while photos are still loading, and builds on a later call. Items with
     * a null bucketId, such as the summary label, are skipped. Example: bucket A with 2 images and
     * 1 video, and bucket B with 5 images, gives B (5) before A (3).
     */
    fun getFolders(): ArrayList<PhotoFolderModel> {
        if (folders.size == 0) {
            photosLiveData.value?.let {
                if (it.size > 0) {
                    val map = HashMap<String, PhotoFolderModel>()
                    for (photo in it) {
                        photo.bucketId?.apply {
                            val folder = map[this] ?: PhotoFolderModel(photo).apply {
                                folders.add(this)
                                // The key is the id copied from the photo's non-null bucketId, so
                                // the double-bang cannot fail here.
                                map[this@apply.id!!] = this
                            }
                            if (photo.isVideo) {
                                folder.videoCount++
                            } else {
                                folder.imageCount++
                            }
                        }
                    }
                    if (folders.size > 1) {
                        folders.sortByDescending { it.imageCount + it.videoCount }
                    }
                }

            }
        }
        return folders
    }

    /**
     * Keeps the order of the loaded list and appends a summary label counting only this bucket's
     * images and videos.
     */
    fun getPhotos(bucketId: String): ArrayList<PhotoModel> {
        val selectedFolderPhotos = ArrayList<PhotoModel>()
        var imageCount = 0
        var videoCount = 0
        photosLiveData.value?.let {
            for (photo in it) {
                if (bucketId == photo.bucketId) {
                    selectedFolderPhotos.add(photo)
                    if (photo.isVideo) {
                        videoCount++
                    } else {
                        imageCount++
                    }
                }
            }
        }
        selectedFolderPhotos.add(PhotoModel("${imageCount}张照片, ${videoCount}个视频"))
        return selectedFolderPhotos
    }

    /**
     * Returns false only in multi-select mode when the cap is already reached and the photo is not
     * selected.
     */
    fun select(photo: PhotoModel): Boolean {
        if (maxSelectedCount == 1) {
            // 单选
            if (selectedPhotos.contains(photo)) {
                selectedPhotos.remove(photo)
            } else {
                // Single-select replaces any earlier choice, so tapping a second photo moves the
                // selection rather than adding to it.
                selectedPhotos.clear()
                selectedPhotos.add(photo)
            }
            selects.value = selectedPhotos
        } else {
            if (selectedPhotos.contains(photo)) {
                selectedPhotos.remove(photo)
                selects.value = selectedPhotos
            } else if (selectedPhotos.size >= maxSelectedCount) {
                return false
            } else {
                selectedPhotos.add(photo)
                selects.value = selectedPhotos
            }
        }
        return true
    }

    fun clear() {
        selectedPhotos.clear()
        selects.value = selectedPhotos
    }

    fun has(photo: PhotoModel): Boolean {
        return selectedPhotos.contains(photo)
    }

    /**
     * Gives the zero-based selection position, or -1 when the photo is not selected.
     */
    fun index(photo: PhotoModel): Int {
        return selectedPhotos.indexOf(photo)
    }

    /**
     * The range annotation is only a lint check; any value is stored as given.
     */
    fun setMaxSelectCount(@IntRange(from = 1, to = 9) count: Int) {
        this.maxSelectedCount = count
    }

    fun getMaxSelectCount(): Int = this.maxSelectedCount

    fun getSingleSelectedPhoto(): PhotoModel? = if (selectedPhotos.isEmpty()) null else selectedPhotos[0]

    fun getSelectedPhotos(): ArrayList<PhotoModel> = selectedPhotos

    /**
     * Runs both queries on an IO thread and hands the result back with postValue, since setValue
     * needs the main thread.
     */
    private fun loadPhotos() {
        Completable.create {
            val resolver = QChatApplication.INSTANCE.contentResolver
            var cursor: Cursor?
            val photos = ArrayList<PhotoModel>()
            var imageCount = 0
            var videoCount = 0
            // 查询照片
            cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                null
            )
            cursor?.apply {
                while (moveToNext()) {
                    val photo = PhotoModel(this, false)
                    // The suffix check ignores case, so "a.JPG" passes, but "a.jpeg" does not,
                    // because it ends in "peg", not "jpg".
                    photo.data?.let { path ->
                        if (path.endsWith("jpg", true)
                            || path.endsWith("png", true)
                            || path.endsWith("gif", true)
                        ) {
                            photos.add(photo)
                            imageCount++
                        }
                    }
                }
                close()
            }
            // 查询视频
            cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                null
            )
            cursor?.apply {
                while (moveToNext()) {
                    val photo = PhotoModel(this, true)
                    // Only paths ending in mp4 (any case) are kept; other video files are dropped.
                    photo.data?.let { path ->
                        if (path.endsWith("mp4", true)) {
                            photos.add(photo)
                            videoCount++
                        }
                    }
                }
                close()
            }

            // 按拍摄时间倒序排列
            if (photos.size > 1) {
                // Sorting happens before the summary label is added, so the label always stays
                // last.
                photos.sortByDescending { it.dateTaken }
            }
            photos.add(PhotoModel("${imageCount}张照片, ${videoCount}个视频"))
            photosLiveData.postValue(photos)
        }.subscribeOn(Schedulers.io())
            .subscribe()
    }
}
