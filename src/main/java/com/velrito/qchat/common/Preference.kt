/*
 * Property delegate that keeps one value under the key name in the private SharedPreferences file
 * pref. Reads and writes dispatch on the runtime type of the default or new value to the matching
 * typed getter or putter. Only Long, String, Float, Int and Boolean work; anything else throws
 * IllegalArgumentException.
 */
package com.velrito.qchat.common

import android.content.Context
import android.content.SharedPreferences
import com.velrito.qchat.QChatApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class Preference<T>(private val pref: String, val name: String, private val defaultValue: T) : ReadWriteProperty<Any?, T> {

    /**
     * Opened lazily on first access, so QChatApplication.INSTANCE must exist by then.
     */
    private val prefs: SharedPreferences by lazy {
        QChatApplication.INSTANCE.getSharedPreferences(pref, Context.MODE_PRIVATE)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = find(name, defaultValue)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        save(name, value)
    }

    private fun save(name: String, value: T) {
        prefs.edit().apply {
            when (value) {
                is Long -> putLong(name, value)
                is String -> putString(name, value)
                is Float -> putFloat(name, value)
                is Int -> putInt(name, value)
                is Boolean -> putBoolean(name, value)
                else -> throw IllegalArgumentException("This type can't be saved into Preferences")
            }
        }.apply()
    }

    @Suppress("UNCHECKED_CAST")
    private fun find(name: String, o: T): T {
        return with(prefs) {
            // The type comes from the default, so a default of 0 reads with getInt. A key saved
            // with another type makes that getter throw ClassCastException.
            when (o) {
                is Long -> getLong(name, o)
                is String -> getString(name, o)
                is Float -> getFloat(name, o)
                is Int -> getInt(name, o)
                is Boolean -> getBoolean(name, o)
                else -> throw IllegalArgumentException("This type can't be saved into Preferences")
            }
        } as T
    }
}
