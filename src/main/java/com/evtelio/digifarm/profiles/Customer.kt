/*
 * Holds one customer's profile, company link and farm list as mutable values, and is Serializable
 * so the whole object, farm list included, can go through Java serialization.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

/**
 * Every property has an empty default, so a no-argument constructor exists; counts and coordinates
 * are kept as strings, so callers must parse them.
 */
@Suppress("PropertyName")
data class Customer (

    var id: String = "",
    var name: String = "",
    var nameBlock: String = "",
    var address: String = "",
    var country: String = "",
    var location: String = "",
    var latitude: String = "",
    var longitude: String = "",
    var contact: String = "",
    var contactAlt: String = "",
    var contactFax: String = "",
    var companyId: String = "",
    var companyCode: String = "",
    var companyName: String = "",
    var farmCount: String = "",
    var houseCount: String = "",
    var farms: ArrayList<String> = ArrayList()

): Serializable
