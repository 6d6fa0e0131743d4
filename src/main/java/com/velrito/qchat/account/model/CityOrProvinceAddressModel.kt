/*
 * Top level of the address tree: a name, a numeric code and its cities.
 */
package com.velrito.qchat.account.model

class CityOrProvinceAddressModel(
        val name: String ,
        val code:Int ,
        val child: MutableList<CityAddressModel>
)
