/*
 * Stores and reads typed values in one private SharedPreferences file, reached through a lazily
 * created singleton. Writes pass each value to the private put helper, which picks the editor
 * method from the runtime type. Reads go through getValue, which picks the getter from a DataType
 * tag and supplies a fixed default for absent keys. The typed getters build on the generic get.
 * Every write ends with apply.
 */
package com.velrito.qchat.sharedpreferences

import android.content.Context
import android.content.SharedPreferences

import com.velrito.qchat.QChatApplication

import java.util.ArrayList
import java.util.TreeSet

/**
 * The constructor is private, so instances come only from getInstance.
 */
class PreferenceImpl private constructor(context: Context,
                                         fileName: String) : IPreference {

    private val preferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    /**
     * Null keys or values are dropped. A value of any other type, such as a Double or a List,
     * matches no branch and is skipped without error.
     */
    private fun put(editor: SharedPreferences.Editor, key: String?, obj: Any?) {
        if (key == null || obj == null) {
            return
        }
        when(obj) {
            is Int -> editor.putInt(key, obj)
            is Long -> editor.putLong(key, obj)
            is Boolean -> editor.putBoolean(key, obj)
            is Float -> editor.putFloat(key, obj)
            is Set<*> -> editor.putStringSet(key, (obj as Set<String?>))
            is String -> editor.putString(key, obj)
        }
    }

    /**
     * Defaults for an absent key: -1 for INTEGER and LONG, -1.0f for FLOAT, false for BOOLEAN, and
     * null for STRING and STRING_SET.
     */
    private fun getValue(key: String, type: IPreference.DataType): Any? {
        return when(type) {
            IPreference.DataType.INTEGER -> preferences.getInt(key, -1)
            IPreference.DataType.FLOAT -> preferences.getFloat(key, -1.0f)
            IPreference.DataType.BOOLEAN -> preferences.getBoolean(key, false)
            IPreference.DataType.LONG -> preferences.getLong(key, -1)
            IPreference.DataType.STRING -> preferences.getString(key, null)
            IPreference.DataType.STRING_SET -> preferences.getStringSet(key, null)
        }
    }

    override fun <T> put(key: String, value: T) {
        val editor = preferences.edit()
        put(editor, key, value)
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply()
    }

    override fun <T> putAll(map: Map<String, T>) {
        val editor = preferences.edit()
        // All entries share one editor, so the whole map is applied in a single apply.
        map.forEach { (t, u) -> put(editor, t, u) }
        editor.apply()
    }

    override fun putAll(key: String, list: List<String>) {
        putAll(key, list, ComparatorImpl())
    }

    override fun putAll(key: String, list: List<String>, comparator: Comparator<String>) {
        // The TreeSet drops entries that the comparator judges equal. For example, ["b", "a", "b"]
        // becomes the set {a, b}.
        val set = TreeSet<String>(comparator)
        list.forEach {
            set.add(it)
        }
        preferences.edit().putStringSet(key, set).apply()
    }

    override fun <T> get(key: String, type: IPreference.DataType): T {
        // The cast is unchecked. If T does not match the stored type, a ClassCastException appears
        // where the caller uses the value.
        return getValue(key, type) as T
    }

    override fun getAll(): Map<String, *> {
        return preferences.all
    }

    /**
     * Copies the stored set into a list. It returns null when the key is absent, so that case
     * stays distinct from a stored empty set.
     */
    override fun getAll(key: String): List<String>? {
        val list = ArrayList<String>()
        val set = get(key, IPreference.DataType.STRING_SET) as Set<String>?
        if (set != null) {
            set.forEach { list.add(it) }
        } else {
            return null
        }
        return list
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    override fun removeAll(keys: List<String>) {
        val editor = preferences.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }

    override fun removeAll(keys: Array<String>) {
        removeAll(keys.toList())
    }

    override fun contains(key: String): Boolean {
        return preferences.contains(key)
    }

    override fun clear() {
        preferences.edit().clear().apply()
    }

    override fun getString(key: String): String? = get(key, IPreference.DataType.STRING)

    /**
     * Reads through Number and then converts. An absent key yields -1.0f.
     */
    override fun getFloat(key: String): Float = get<Number>(key, IPreference.DataType.FLOAT).toFloat()

    override fun getInteger(key: String): Int = get<Number>(key, IPreference.DataType.INTEGER).toInt()

    override fun getLong(key: String): Long = get<Number>(key, IPreference.DataType.LONG).toLong()

    /**
     * Returns an empty set when the key is absent.
     */
    override fun getSet(key: String): Set<String> = get<Set<String>?>(key, IPreference.DataType.STRING_SET) ?: emptySet()

    /**
     * An absent key yields false.
     */
    override fun getBoolean(key: String): Boolean = get(key, IPreference.DataType.BOOLEAN)

    class ComparatorImpl : Comparator<String> {
        // Natural String order, comparing UTF-16 code units, so "B" sorts before "a".
        override fun compare(lhs: String, rhs: String): Int {
            return lhs.compareTo(rhs)
        }
    }

    companion object {

        /**
         * Created on the first getInstance call and reused after that.
         */
        private var iPreference: IPreference? = null

        private var PREFERENCE_NAME = "com.velrito.qchat"

        @Synchronized
        fun getInstance(): IPreference {
            if (iPreference == null) {
                iPreference = PreferenceImpl(QChatApplication.INSTANCE, PREFERENCE_NAME)
            }
            return iPreference!!
        }
    }
}
