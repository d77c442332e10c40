/*
 * Serializable post-mortem entry with a fixed name and a replaceable list of child strings.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable
import java.util.ArrayList

data class PostMortem(
    val name: String = "",
    var child: ArrayList<String> = arrayListOf()
) : Serializable
