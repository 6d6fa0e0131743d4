/*
 * Requests a setting from the chat service over HTTP and retries on network failure. A single
 * shared instance owns one OkHttp client, two values kept in the "cert" preference store, and a
 * handle to the pending retry timer. downloadKey queues an asynchronous GET request. A transport
 * failure schedules the same call again one second later. A body that is present and non-empty is
 * parsed as DownloadKeyResult.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.common.Preference
import com.velrito.qchat.common.util.GsonParser
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class ApiCertProvider {

    companion object {
        /**
         * Every caller gets the one instance held by Singleton, so the HTTP client, the stored
         * preferences and the retry handle are all shared.
         */
        val INSTANCE = Singleton.value
    }

    private object Singleton {
        val value = ApiCertProvider()
    }

    /**
     * A new failure disposes the timer held here before it stores its own, so the earlier pending
     * retry is cancelled.
     */
    var disposable : Disposable? = null

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    private var certData by Preference("cert", "certData", "")
    private var certKey by Preference("cert", "certKey", "")

    /**
     * enqueue returns at once, and OkHttp runs the callbacks on its own dispatcher thread rather
     * than on the caller's thread.
     */
    fun downloadKey(completion: (key: String) -> Unit) {

        val request = Request.Builder()
            .addHeader("Content-Type", "application/json")
            .url("https://www.chatservice.example/common/setting?get=pwd")
            .method("GET", null).build()

        httpClient.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // retry the download after one second
                disposable?.dispose()
                // By default, delay uses RxJava's computation scheduler, so the retried call
                // starts from that thread and passes on the same completion for as long as
                // requests keep failing.
                disposable = Observable.just(0).delay(1, TimeUnit.SECONDS).subscribe {
                    downloadKey(completion)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body and closes it. A missing body gives null, which
                // the check below skips.
                val data = response.body()?.string()
                if (!data.isNullOrEmpty()) {
                    val result = GsonParser.fromJson(data, DownloadKeyResult::class.java)
                }
            }
        })
    }

}
