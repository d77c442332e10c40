/*
 * Holds a serializable feed record whose text fields default to empty and whose numeric fields
 * default to zero.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

data class Feed (
    var id: Int = 0,
    var source: String = "",
    var phase: String = "",
    var form: String = "",
    var periodFrom: Int = 0,
    var periodTo: Int = 0
) : Serializable
