/*
 * Leaf of the address tree: a county's name and its code.
 */
package com.velrito.qchat.account.model

class CountyAddressModel (
        val name: String ,
        val code:String
)
