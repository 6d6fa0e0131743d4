/*
 * Builds the app's folder paths for camera shots, cached images, avatars and voice clips, and
 * creates each folder when its getter is first called. init(context) must run before any getter,
 * because the paths stay null until then and every getter appends to them. Paths use external app
 * storage when it is mounted or not removable, and internal storage otherwise.
 */
package com.velrito.qchat.common.util

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FileUtil {

  companion object {

    private var cameraFilePath: String? = null
    private var imageCachePath: String? = null
    private var voiceCachePath: String? = null
    private var voiceFilePath: String? = null


    /**
     * Camera, image and voice cache paths sit under the disk cache dir, but the voice file path
     * sits under the files dir.
     */
    fun init(context: Context) {
      val filesDir = getFilesDir(context) + File.separator
      val diskCacheDir = getDiskCacheDir(context) + File.separator
      cameraFilePath = diskCacheDir + "camera" + File.separator
      imageCachePath = diskCacheDir + "image" + File.separator
      voiceCachePath = diskCacheDir + "voice" + File.separator
      voiceFilePath = filesDir + "voice" + File.separator
    }

    @Throws(IOException::class)
    fun createCameraFile(fileName: String): File {
      createFolder(cameraFilePath)
      return File(cameraFilePath + fileName)
    }

    @Throws(IOException::class)
    fun getImageCachePath(): String? {
      createFolder(imageCachePath)
      return imageCachePath
    }

    @Throws(IOException::class)
    fun getVoiceFilePath(): String? {
      createFolder(voiceFilePath)
      return voiceFilePath
    }

    @Throws(IOException::class)
    fun getVoiceCachePath(): String? {
      createFolder(voiceCachePath)
      return voiceCachePath
    }

    @Throws(IOException::class)
    fun getAvaterCachePath(): String? {
      // Creates the avatar subfolder, yet returns the parent image cache path.
      createFolder(imageCachePath + "avatar" + File.separator)
      return imageCachePath
    }

    @Throws(IOException::class)
    private fun createFolder(path: String?) {
      val file = File(path)
      if (!file.exists()) {
        if (!file.mkdirs()) {
          Log.e("nadyboy", "创建文件夹失败：$path")
        } else {
          file.createNewFile()
        }
      }
    }

    private fun getFilesDir(context: Context): String {
      return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
        // getExternalFilesDir can return null, and then internal filesDir is used.
        context.getExternalFilesDir(null)?.path ?: context.filesDir.path
      } else {
        context.filesDir.path
      }
    }

    private fun getDiskCacheDir(context: Context): String {
      return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
        context.externalCacheDir?.path ?: context.cacheDir.path
      } else {
        context.cacheDir.path
      }
    }


    fun saveBitmapToImageFile(bitmap: Bitmap): String {
      // The file name is always bitmap.png, so each call overwrites the previous file.
      val file = File(getImageCachePath() + "bitmap.png")
      file.createNewFile()
      FileOutputStream(file).use { fos ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
      }
      return file.absolutePath
    }

    fun getFileExt(path: String): String {
      if (!TextUtils.isEmpty(path)) {
        val dot = path.lastIndexOf('.')
        // The dot must exist and not be the last character: "a.png" gives "png", while "a." or "a"
        // returns the whole input.
        if (dot > -1 && dot < path.length - 1) {
          return path.substring(dot + 1)
        }
      }
      return path
    }

  }

}
