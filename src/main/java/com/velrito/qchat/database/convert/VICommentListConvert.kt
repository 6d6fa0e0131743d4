/*
 * Stores a nullable VICommentModel list in ObjectBox as a JSON string through GsonParser. Null and
 * empty lists are both written as an empty string, and that reads back as null.
 */
package com.velrito.qchat.database.convert

import com.google.gson.reflect.TypeToken
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.voiceimg.model.VICommentModel
import io.objectbox.converter.PropertyConverter

class VICommentListConvert : PropertyConverter<ArrayList<VICommentModel>?, String> {

    override fun convertToEntityProperty(databaseValue: String?): ArrayList<VICommentModel>? {
        return if (databaseValue.isNullOrEmpty()) {
            null
        } else {
            // The anonymous TypeToken subclass keeps the generic element type, so each element is
            // parsed as a VICommentModel.
            val type = object : TypeToken<ArrayList<VICommentModel>>() {}
            GsonParser.fromJson<ArrayList<VICommentModel>>(databaseValue, type)
        }
    }

    override fun convertToDatabaseValue(entityProperty: ArrayList<VICommentModel>?): String {
        return if (entityProperty.isNullOrEmpty()) {
            ""
        } else {
            GsonParser.toJson(entityProperty)
        }
    }

}
