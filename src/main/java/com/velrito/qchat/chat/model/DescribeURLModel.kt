/*
 * Mutable holder for a link's favicon, title and content, each empty by default.
 */
package com.velrito.qchat.chat.model

class DescribeURLModel {

    var link = ""

    var favicon = ""

    var title = ""

    var content = ""

}
