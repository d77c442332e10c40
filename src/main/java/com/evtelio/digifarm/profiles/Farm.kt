/*
 * Holds one farm's profile as mutable text fields that default to empty, so a no-argument Farm can
 * be built and filled later.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

/**
 * Being a data class, equality, hashCode and copy use all twelve fields, and Serializable lets
 * instances travel as byte streams.
 */
data class Farm (
    var id: String = "",
    var code: String = "",
    var name: String = "",
    var address: String = "",
    var location: String = "",
    var contact: String = "",
    var waterSource: String = "",
    var electricSource: String = "",
    var totalHouse: String = "",
    var lastVisitVet: String = "",
    var lastVisitDate: String = "",
    var customerId: String = ""
) : Serializable
