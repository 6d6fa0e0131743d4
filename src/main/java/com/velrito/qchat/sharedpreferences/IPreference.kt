/*
 * Defines a typed key-value preference store. Writes take generic values, maps or string lists,
 * and reads go through get with a DataType tag or through the per-type getters.
 */
package com.velrito.qchat.sharedpreferences

interface IPreference {

    fun <T> put(key: String, value: T)

    fun <T> putAll(map: Map<String, T>)

    fun putAll(key: String, list: List<String>)

    fun putAll(key: String, list: List<String>, comparator: Comparator<String>)

    /**
     * The caller picks T, while the DataType tag decides which stored type is read.
     */
    operator fun <T> get(key: String, type: DataType): T
    fun getString(key: String): String?
    fun getFloat(key: String): Float
    fun getInteger(key: String): Int
    fun getLong(key: String): Long
    fun getSet(key: String): Set<String>
    fun getBoolean(key: String): Boolean

    fun getAll(): Map<String, *>

    fun getAll(key: String): List<String>?

    fun remove(key: String)

    fun removeAll(keys: List<String>)

    fun removeAll(keys: Array<String>)

    fun contains(key: String): Boolean

    fun clear()

    enum class DataType {
        INTEGER, LONG, BOOLEAN, FLOAT, STRING, STRING_SET
    }
}
