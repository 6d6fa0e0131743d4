/*
 * One city in the address tree: its name, its code and its counties.
 */
package com.velrito.qchat.account.model

class CityAddressModel (
        val name:String ,
        val code:String ,
        val child:MutableList<CountyAddressModel>
)
