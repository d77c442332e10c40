/*
 * Serializable, mutable record of a vaccine's name, age, administer route and remark.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

data class Vaccine (
        var name:String      ="",
        var age:Int          =0,
        var administerRoute:String="",
        var remark:String        =""
    )
    : Serializable
