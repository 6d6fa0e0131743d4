/*
 * Stores a string list in ObjectBox as one comma-joined string. Null or empty lists become an
 * empty string, which reads back as an empty list.
 */
package com.velrito.qchat.database.convert

import io.objectbox.converter.PropertyConverter

class StringListConvert : PropertyConverter<ArrayList<String>, String> {

    override fun convertToEntityProperty(databaseValue: String?): ArrayList<String> {
        return if (databaseValue.isNullOrEmpty()) {
            arrayListOf()
        } else {
            val list = arrayListOf<String>()
            // Items must not contain commas to round-trip: ["a,b","c"] is written as "a,b,c" and
            // read back as three items.
            databaseValue.split(",").forEach {
                list.add(it)
            }
            list
        }
    }

    override fun convertToDatabaseValue(entityProperty: ArrayList<String>?): String {
        return if (entityProperty.isNullOrEmpty()) {
            ""
        } else {
            entityProperty.joinToString(",")
        }
    }

}
