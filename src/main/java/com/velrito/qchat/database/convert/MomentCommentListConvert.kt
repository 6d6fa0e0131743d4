/*
 * Stores a nullable MomentCommentModel list in ObjectBox as a JSON string through GsonParser. Null
 * and empty lists are both written as an empty string, and that reads back as null.
 */
package com.velrito.qchat.database.convert

import com.google.gson.reflect.TypeToken
import com.velrito.qchat.circle.MomentCommentModel
import com.velrito.qchat.common.util.GsonParser
import io.objectbox.converter.PropertyConverter

class MomentCommentListConvert : PropertyConverter<ArrayList<MomentCommentModel>?, String> {

    override fun convertToEntityProperty(databaseValue: String?): ArrayList<MomentCommentModel>? {
        return if (databaseValue.isNullOrEmpty()) {
            null
        } else {
            // The anonymous TypeToken subclass keeps the generic element type, so each element is
            // parsed as a MomentCommentModel.
            val type = object : TypeToken<ArrayList<MomentCommentModel>>() {}
            GsonParser.fromJson<ArrayList<MomentCommentModel>>(databaseValue, type)
        }
    }

    override fun convertToDatabaseValue(entityProperty: ArrayList<MomentCommentModel>?): String {
        return if (entityProperty.isNullOrEmpty()) {
            ""
        } else {
            GsonParser.toJson(entityProperty)
        }
    }

}
