package com.evtelio.digifarm.profiles

import java.io.Serializable
import java.util.ArrayList

/**
 * A disease/issue group and the sub-items chosen under it.
 */
data class Case(
    var name: String = "",
    var child: ArrayList<String> = arrayListOf()
) : Serializable
