/*
 * Runs in the background through Anko's async context and turns the models into one mixed list of
 * date headers and models, then hands that list to the callback on the UI thread.
 */
package com.velrito.qchat.voiceimg.ui.adapter

import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.model.VoiceimgModelImpl
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class VoiceimgGalleryProcessDataTask(private val adapter: VoiceimgGalleryAdapter,
                                              private val data: List<VoiceimgModel>,
                                              private val block: (List<Any>) -> Unit)
    : (AnkoAsyncContext<VoiceimgGalleryAdapter>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<VoiceimgGalleryAdapter>) {
        val list = mutableListOf<Any>()
        if (data.isNotEmpty()) {
            // When the list is not empty, the first item always gets a header, because there is no
            // earlier item to compare it with.
            var time = adapter.formator.format(data[0].createdTime)
            list.add(VoiceimgModelImpl(time))
            list.add(data[0])
            // Insert a date header whenever the formatted date changes
            for (i in data.indices) {
                // Index 0 is already added above, so only later items are handled here. For
                // example, the dates A, A, B give header A, item, item, header B, item. Only
                // neighbouring items are compared, so each date gets a single header only if the
                // data is ordered by date.
                if (i > 0) {
                    time = adapter.formator.format(data[i].createdTime)
                    val last = adapter.formator.format(data[i - 1].createdTime)
                    if (last != time) {
                        list.add(VoiceimgModelImpl(time))
                    }
                    list.add(data[i])
                }
            }
        }
        // Empty input still delivers an empty list to the callback.
        ctx.uiThread { block(list) }
    }
}
