/*
 * Stores a nullable VIContentModel list in ObjectBox as a JSON string through GsonParser. Null and
 * empty lists are both written as an empty string, and that reads back as null.
 */
package com.velrito.qchat.database.convert

import com.google.gson.reflect.TypeToken
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.voiceimg.model.VIContentModel
import io.objectbox.converter.PropertyConverter

class VIContentListConvert : PropertyConverter<ArrayList<VIContentModel>?, String> {

    override fun convertToEntityProperty(databaseValue: String?): ArrayList<VIContentModel>? {
        return if (databaseValue.isNullOrEmpty()) {
            null
        } else {
            // The anonymous TypeToken subclass keeps the generic element type, so each element is
            // parsed as a VIContentModel.
            val type = object : TypeToken<ArrayList<VIContentModel>>() {}
            GsonParser.fromJson<ArrayList<VIContentModel>>(databaseValue, type)
        }
    }

    override fun convertToDatabaseValue(entityProperty: ArrayList<VIContentModel>?): String {
        return if (entityProperty.isNullOrEmpty()) {
            ""
        } else {
            GsonParser.toJson(entityProperty)
        }
    }

}
