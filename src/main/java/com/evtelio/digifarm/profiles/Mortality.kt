/*
 * Serializable mortality row; count, rate, acc and accRate are stored here, never computed.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

data class Mortality(
    var day: Int = 0,
    var week: Int = 0,
    var mortality: Int = 0,
    var acc: Int = 0,
    var rate: Double = 0.0,
    var accRate: Double = 0.0
) : Serializable
