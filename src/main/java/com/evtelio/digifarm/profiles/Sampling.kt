/*
 * Serializable, mutable holder for a single sampling type string.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

data class Sampling (
        var type:String ="")
    : Serializable
