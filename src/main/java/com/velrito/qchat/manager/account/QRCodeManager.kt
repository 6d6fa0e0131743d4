/*
 * Sends scanned QR text either to a friend's profile or to the in-app web page, builds the
 * signed-in user's share QR image, and reads a QR code back from an image file. handleQRCode opens
 * a friend only when the text starts with the share-link prefix and the part after the first '='
 * is a mobile number. createUserCode asks the server for a share URL carrying the current phone
 * and encodes it into a black QR bitmap. decodePath runs the ZXing QR reader over the file's
 * pixels.
 */
package com.velrito.qchat.manager.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.velrito.qchat.QChatApplication
import com.velrito.qchat.camera.capture.decode.QRCodeEncoder
import com.velrito.qchat.common.isMobile
import com.velrito.qchat.common.launch
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.createShareUrl
import com.velrito.qchat.ui.activity.WebActivity

object QRCodeManager {
    /**
     * 处理二维码扫描
     */
    fun handleQRCode(context: Context, result: String) {
        // The card links createShareUrl makes (type 2): ".../in-app-share/<token>?phone=<phone>"
        val range = "https://www.share-host.example/app/in-app-share/"
        // indexOf finds the first '=', and everything after it is taken as the phone, so a link
        // ending in "?phone=X" yields "X".
        val index = result.indexOf("=")
        if (result.startsWith(range) && index >= 0) {
            val userPhone = result.substring(index + 1)
            if (userPhone.isMobile()) {
                friendManager.getFriend(userPhone).launch(context)
                return
            }
        }
        // Any text that fails the prefix, '=' or mobile checks falls through to here. It is opened
        // with the application context rather than the caller's context.
        WebActivity.jump(QChatApplication.INSTANCE, result)
    }

    fun createUserCode(id: String, size: Int, completion: (bitmap: Bitmap?) -> Unit) {
        val currentAccount = accountManager.currentAccount
        val phone = currentAccount?.phone ?: ""
        ApiHelper.INSTANCE.createShareUrl(
            id,
            phone,
            2
        ) { result, url, err ->
            val bitmap = if (url != null) {
                println(url)
                QRCodeEncoder.syncEncodeQRCode(
                    url,
                    size,
                    Color.BLACK
                )
            } else null
            completion(bitmap)
        }
    }

    /**
     * Returns null when the file cannot be read as a bitmap or holds no readable QR code, because
     * every exception, including one thrown for a null bitmap, is caught and printed.
     */
    fun decodePath(path: String): Result? {
        var result: Result? = null
        try {
            val scanBitmap: Bitmap = BitmapFactory.decodeFile(path)

            // Pixels are copied row by row with a stride equal to the width, which matches the
            // layout RGBLuminanceSource expects.
            val pixels = IntArray(scanBitmap.width * scanBitmap.height)
            scanBitmap.getPixels(
                pixels,
                0,
                scanBitmap.width,
                0,
                0,
                scanBitmap.width,
                scanBitmap.height
            )

            val source = RGBLuminanceSource(scanBitmap.width, scanBitmap.height, pixels)
            val bitmap1 = BinaryBitmap(HybridBinarizer(source))
            val reader = QRCodeReader()
            result = reader.decode(bitmap1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

}
