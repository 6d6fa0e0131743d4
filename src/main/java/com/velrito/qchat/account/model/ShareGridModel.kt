/*
 * One share grid entry: a title, a logo number and a type number.
 */
package com.velrito.qchat.account.model

class ShareGridModel constructor(

        var title:String,
        var titleLogo:Int,
        var titleType:Int

)
