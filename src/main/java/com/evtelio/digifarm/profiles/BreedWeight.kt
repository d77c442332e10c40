package com.evtelio.digifarm.profiles

import java.io.Serializable

/**
 * The body weight entered on a visit for one breed and sex; weight 0 means not filled in.
 */
data class BreedWeight(
    var docSource: String = "",
    var breedName: String = "",
    var sex: String = "",
    var weight: Int = 0
) : Serializable
