/*
 * Models a server reply with a status code, a message and a payload typed by T. Its companion
 * builds the full generic type with ParameterizedTypeImpl, because a bare Class cannot carry T. It
 * then hands that type to GsonParser, so data is filled as the concrete class rather than an
 * untyped map.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.common.util.GsonParser
import java.lang.reflect.Type
import kotlin.jvm.Transient

class ApiResponse<T> {
    var status: Int = 0

    // Always derived from the status code; the stored value is ignored
    @Transient
    var success: Boolean = false
        get() = status == 200

    var message = ""

    var data: T? = null

    companion object {
        fun <T> fromJsonObject(json: String, clazz: Class<T>): ApiResponse<T>? {
            val type = ParameterizedTypeImpl(ApiResponse::class.java, arrayOf<Type>(clazz))
            return GsonParser.fromJson<ApiResponse<T>>(json, type)
        }


        fun <T> fromJsonArray(json: String, clazz: Class<T>): ApiResponse<List<T>>? {

            // Nests List<clazz> inside ApiResponse, so each element of the JSON array is parsed as
            // clazz.
            val type = ParameterizedTypeImpl(
                    ApiResponse::class.java,
                    arrayOf<Type>(ParameterizedTypeImpl(List::class.java, arrayOf<Type>(clazz)))
            )

            return GsonParser.fromJson<ApiResponse<List<T>>>(json, type)
        }
    }


}
