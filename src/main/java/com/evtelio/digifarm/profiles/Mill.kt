/*
 * Read-only Serializable mill record whose fields can be set only at construction.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

data class Mill(
    val id: Int = 0,
    val code: String = "",
    val name: String = ""
) : Serializable
