/*
 * Wraps one default-configured Gson instance in JSON serialisation and parsing helpers. The
 * fromJson overloads take a String or a JsonElement with a Class, TypeToken or Type target. Each
 * one catches any exception, prints the stack trace and returns null, so null means either a
 * failed parse or an empty result.
 */
package com.velrito.qchat.common.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object GsonParser {
  private val gson: Gson = GsonBuilder()
      .create()

  fun toJson(src: Any): String {
    return gson.toJson(src)
  }

  fun toJsonTree(src: Any): JsonElement {
    return gson.toJsonTree(src)
  }

  fun <T> fromJson(string: String, classOfT: Class<T>): T? {
    return try {
      gson.fromJson(string, classOfT)
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

  fun <T> fromJson(string: String, typeOfT: TypeToken<T>): T? {
    return try {
      // typeOfT.type keeps generic arguments such as List<Foo>, which a Class cannot express.
      gson.fromJson(string, typeOfT.type)
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

  fun <T> fromJson(string: String, type: Type): T? {
    return try {
      gson.fromJson(string, type)
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

  fun <T> fromJson(element: JsonElement?, classOfT: Class<T>): T? {
    return try {
      gson.fromJson(element, classOfT)
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

  fun <T> fromJson(element: JsonElement?, typeOfT: TypeToken<T>): T? {
    return try {
      gson.fromJson(element, typeOfT.type)
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

}
