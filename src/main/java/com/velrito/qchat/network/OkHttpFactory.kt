package com.velrito.qchat.network

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The app's one shared OkHttpClient, used by Retrofit (ApiHelper), uploads, downloads and Glide.
 */
object OkHttpFactory {

    /**
     * Per-request connect timeout in milliseconds, e.g. @Headers("connectTimeout:5000") on an
     * ApiService method; the header is removed before the request is sent.
     */
    private const val HEADER_CONNECT_TIMEOUT = "connectTimeout"

    private val client: OkHttpClient by lazy { build() }

    fun get(): OkHttpClient = client

    private fun build(): OkHttpClient {
        val trustManager = trustManager()
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustManager), null)

        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .addInterceptor(connectTimeoutInterceptor)
            .addInterceptor(serverInterceptor)
            .build()
    }

    /**
     * The single place where TLS trust is set up: the platform's default trust store (the system
     * CAs). Trusting another certificate authority means building the TrustManagerFactory from a
     * KeyStore that holds it instead of the null (default) one here.
     */
    private fun trustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * The setting `qchat.server` (a system property, e.g. https://127.0.0.1:8443) points every host the
     * code names at that server; unset, the given addresses are used.
     */
    private val serverInterceptor = Interceptor { chain ->
        val request = chain.request()
        val server = System.getProperty("qchat.server")?.let { HttpUrl.parse(it) }
        if (server == null) {
            chain.proceed(request)
        } else {
            chain.proceed(request.newBuilder().url(request.url().newBuilder()
                .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build())
        }
    }

    private val connectTimeoutInterceptor = Interceptor { chain ->
        val request = chain.request()
        val timeout = request.header(HEADER_CONNECT_TIMEOUT)?.toIntOrNull()
        if (timeout == null) {
            chain.proceed(request)
        } else {
            chain.withConnectTimeout(timeout, TimeUnit.MILLISECONDS)
                .proceed(request.newBuilder().removeHeader(HEADER_CONNECT_TIMEOUT).build())
        }
    }
}
