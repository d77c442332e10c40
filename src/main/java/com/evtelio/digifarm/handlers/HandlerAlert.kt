/*
 * Shows short toast messages and styled snackbars that stay on screen until their action is
 * pressed, using the context to build them and the activity to look up theme colours.
 */
package com.evtelio.digifarm.handlers

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.evtelio.digifarm.R
import com.google.android.material.snackbar.Snackbar

// handles all the alerts
class HandlerAlert(var ctx: Context, var activity: Activity) {

    // show toast
    fun setToast(textToDisplay:String){
        val toast = Toast.makeText(ctx,textToDisplay, Toast.LENGTH_SHORT)
        toast.show()
    }

    // show snackbar
    fun setSnackbar(parentView: View, anchorView: View, textToDisplay: String, listener: View.OnClickListener? = null){
        // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed, so the action set below
        // is how it normally closes.
        val snackbar = Snackbar.make(ctx, parentView, textToDisplay, Snackbar.LENGTH_INDEFINITE)
        snackbar.setBackgroundTint(activity.getColor(R.color.colorPrimary))
        snackbar.setActionTextColor(activity.getColor(R.color.colorAccent))
        snackbar.setTextColor(activity.getColor(R.color.white))
        // Anchoring places the snackbar above anchorView instead of at the bottom edge of
        // parentView.
        snackbar.setAnchorView(anchorView)

        val snackbarTextId = com.google.android.material.R.id.snackbar_text
        val textView = snackbar.view.findViewById<TextView>(snackbarTextId)
        // A high line limit lets long messages wrap fully instead of being cut short.
        textView.maxLines = 100
        textView.textSize= 18f

        // without a listener, the action just closes the snackbar
        snackbar.setAction("CLOSE",
            listener ?: View.OnClickListener { snackbar.dismiss() }
        )
        snackbar.show()
    }

}
