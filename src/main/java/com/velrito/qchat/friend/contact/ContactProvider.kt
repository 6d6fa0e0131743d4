/*
 * Reads every phone entry from the device contacts and strips spaces and hyphens from each number.
 * It keeps only the numbers that pass isMobile and returns them as ContactModel objects ordered by
 * phonebook label.
 */
package com.velrito.qchat.friend.contact

import android.net.Uri
import android.provider.ContactsContract

import com.velrito.qchat.QChatApplication
import com.velrito.qchat.common.isMobile

class ContactProvider {

    companion object {
        /**
         * The contacts provider's index-letter column; the SDK 35 platform has no public constant
         * for it.
         */
        private const val PHONEBOOK_LABEL = "phonebook_label"
    }

    /**
     * 加载联系人列表，该列表手机号已做过去除空格与‘-’处理
     */
    fun loadContacts(): List<ContactModel> {

        val uri: Uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI // 图像uri
                , ContactsContract.Contacts.DISPLAY_NAME // 姓名
                , ContactsContract.CommonDataKinds.Phone.NUMBER // 电话号码
                , PHONEBOOK_LABEL // 字母标签

        )

        val result = mutableListOf<ContactModel>()
        // Sorting by PHONEBOOK_LABEL ascending groups entries by index letter; a null cursor
        // yields an empty list.
        val cursor = QChatApplication.INSTANCE.contentResolver.query(uri, projection, null, null, "${PHONEBOOK_LABEL} ASC")
        if (cursor != null) {
            try {
            while (cursor.moveToNext()) {
                // Column indices follow the projection order: 0 photo, 1 name, 2 number, 3 label.
                // For example "123 45-67" becomes "1234567" before the mobile check.
                val number = cursor.getString(2)
                        .replace(" ", "")
                        .replace("-", "")

                // 过滤非法手机号
                if (!number.isMobile()) {
                    continue
                }
                val displayName = cursor.getString(1) ?: continue
                val avatar = cursor.getString(0)
                // Only the first character of the label is kept, and registered stays at its
                // default of false.
                val label = cursor.getString(3)?.firstOrNull() ?: continue
                result.add(ContactModel(displayName, number, avatar, label))
            }
            } finally {
                cursor.close()
            }
        }

        return result
    }

}
