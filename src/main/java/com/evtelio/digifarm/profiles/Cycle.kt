/*
 * Holds one cycle's record for a house: headcount, density, two date strings and lists of
 * per-cycle entries. Every field is mutable, and the whole record travels through Java
 * serialization.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

/**
 * Default values give a no-argument constructor. Serializing succeeds only if every list element
 * type is Serializable too. The dates are plain strings with no format checked.
 */
data class Cycle(
    var id: Int = 0,
    var houseId: Int = 0,
    var code: String = "",
    var population: Int = 0,
    var density: Double = 0.0,

    var breedList: ArrayList<Breed> = arrayListOf(),
    var vaccineList: ArrayList<Vaccine> = arrayListOf(),

    var intakeDate: String = "",
    var endDate: String = "",

    var broilerList: ArrayList<Broiler> = arrayListOf(),
    var mortalityList: ArrayList<Mortality> = arrayListOf(),
    var cullingList: ArrayList<Culling> = arrayListOf(),
    var feedList: ArrayList<Feed> = arrayListOf(),
    var medicationList: ArrayList<Medication> = arrayListOf()
) : Serializable
