package com.evtelio.digifarm.profiles

import java.io.Serializable

/**
 * Nothing here computes accumulative, rate or accumulativeRate, so callers keep them consistent.
 */
data class Culling(
    var day: Int = 0,
    var week: Int = 0,
    var culling: Int = 0,
    var accumulative: Int = 0,
    var rate: Double = 0.0,
    var accumulativeRate: Double = 0.0
) : Serializable
