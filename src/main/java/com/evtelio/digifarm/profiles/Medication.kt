/*
 * Serializable medication entry whose period bounds periodFrom and periodTo default to zero.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

data class Medication(
    var id: Int = 0,
    var medication: String = "",
    var periodFrom: Int = 0,
    var periodTo: Int = 0
) : Serializable
