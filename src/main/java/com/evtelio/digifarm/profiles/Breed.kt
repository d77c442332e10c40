package com.evtelio.digifarm.profiles

import java.io.Serializable

/**
 * A breed placed in a cycle, with the doc (source) it came from. Every field has a default, so a
 * no-argument constructor exists for Gson and for filling it in later.
 */
data class Breed(
    var id: Int = 0,
    var docId: Int = 0,
    var code: String = "",
    var docCode: String = "",
    var name: String = "",
    var docName: String = "",
    var quantity: Int = 0,
    var sex: String = "",
    var weight: Int = 0
) : Serializable
