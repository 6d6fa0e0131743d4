/*
 * Background body for creating a circle. It uploads the chosen media file, and when that yields a
 * download URL it builds a CircleModel with the given name, that URL as avatar and the manager's
 * id as creator. It then sends the create request, adding the returned disposable to the manager's
 * compositeDisposable. Without a URL it reports failure on the UI thread instead.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.manager.media.MediaUploader
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.createCircle
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.File
import kotlin.jvm.internal.Ref

internal class CreateCircleTask(
        private val manager: CircleManager,
        private val media: MediaModel,
        private val name: String,
        private val completion: (Boolean, CircleModel?, String?) -> Unit
) : (AnkoAsyncContext<CircleManager>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<CircleManager>) {
        val originUrl = Ref.ObjectRef<String?>().apply {
            element = null
        }
        // Upload the avatar; the callback stores its download URL in originUrl
        MediaUploader.INSTANCE.uploadMedia(File(media.filePath), null, CircleUploadCallback(originUrl))
        // The reference is read right after the upload call, so a URL is seen here only if the
        // callback has already run by then.
        if (null != originUrl.element) {
            val model = CircleModel().also {
                it.name = name
                it.avatar = originUrl.element!!
                it.creator = manager.id
            }
            manager.compositeDisposable.add(ApiHelper.INSTANCE.createCircle(model, CreateCircleResultCallback(manager, model, completion)))
        } else ctx.uiThread(CreateCircleFailed(completion))
    }
}
