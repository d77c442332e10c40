/*
 * Checks five permissions and requests only the missing ones together in a single system dialog,
 * reporting through its return value whether everything was already granted.
 */
package com.evtelio.digifarm.handlers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat

class HandlerPermission (var ctx: Context) {

    private fun useRunTimePermissions(): Boolean {
        // True from API 23 on, where permissions are granted at runtime. On older versions nothing
        // is checked and getAllNeededPermission returns true.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    fun getAllNeededPermission(acPermission: Activity, requestCode: Int): Boolean{
        var listPermissionNeeded =  ArrayList<String>()

        var basePermission = true

        if(useRunTimePermissions()){
            if(acPermission.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                listPermissionNeeded.add(Manifest.permission.CAMERA)
            }
            if(acPermission.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED){
                listPermissionNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE)
            }
            if(acPermission.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
                // INTERNET and ACCESS_NETWORK_STATE are normal permissions granted at install, so
                // these checks normally pass and add nothing.
                listPermissionNeeded.add(Manifest.permission.INTERNET)
            }
            if(acPermission.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                listPermissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if(acPermission.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                listPermissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

        }

        // The request is asynchronous, so false means a dialog was launched and the outcome
        // arrives in the activity's onRequestPermissionsResult under requestCode.
        if(listPermissionNeeded.isNotEmpty()){
            //Ask for the permission
            ActivityCompat.requestPermissions(acPermission, listPermissionNeeded.toTypedArray(), requestCode)
            basePermission = false
        }

        return basePermission
    }
}
