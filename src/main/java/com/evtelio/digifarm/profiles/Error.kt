/*
 * Pairs an error label and message with the moment the object is built.
 */
package com.evtelio.digifarm.profiles

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

data class Error(
    var label: String = "Unknown Error",
    var message: String = ""
) {
    /**
     * Body properties are left out of equals, hashCode, copy and toString.
     */
    var time = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(
        Calendar.getInstance().time
    )
    /**
     * Epoch milliseconds plus ".txt", read separately from time; errors made in the same
     * millisecond share a name.
     */
    var fileName = "${Calendar.getInstance().time.time}.txt"
}
