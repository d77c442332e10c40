/*
 * Mutable, Serializable house profile whose fields all default, so an empty instance can be
 * created and then filled in.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable
import java.util.ArrayList

data class House(
    var id: Int = 0,
    var farmId: Int = 0,
    var code: String = "",
    var name: String = "",
    var type: String = "",
    var floorType: String = "",
    var dimension: Double = 0.0,
    var roofType: String = "",
    var sprinkles: Boolean = false,
    var orientation: String = "",
    var previousCycles: ArrayList<Cycle> = arrayListOf(),
    var onGoingCycle: Boolean = false
) : Serializable
