/*
 * Serializable, mutable record of a user's identity, contact details, session and verify code;
 * isOnline starts true.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

data class User(
        var id:Int=0,
        var username:String="",
        var verifyCode:String="",
        var session:String="",
        var name:String="",
        var contact:String="",
        var email:String="",
        var isOnline:Boolean=true
    ): Serializable
