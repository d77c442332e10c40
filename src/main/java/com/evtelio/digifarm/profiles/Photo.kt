/*
 * Serializable named photo that holds its data as base64 text.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

data class Photo(
    var name: String = "",
    var base64: String = ""
) : Serializable {
    override fun toString(): String {
        // Shows at most ten base64 characters instead of the full payload.
        return ("Photo(name=" + name + ", base64=" + base64.take(10) + ")")
    }
}
