/*
 * A minimal ParameterizedType built from a raw class and type arguments, letting ApiResponse pass
 * GsonParser full generic types such as ApiResponse<List<T>>. Its owner type is always null.
 */
package com.velrito.qchat.network.http

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ParameterizedTypeImpl(private val raw: Class<*>, private val args: Array<Type>) : ParameterizedType {
    override fun getActualTypeArguments(): Array<Type> {
        return args
    }

    override fun getRawType(): Type {
        return raw
    }

    override fun getOwnerType(): Type? {
        return null
    }
}
