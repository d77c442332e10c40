package com.evtelio.digifarm.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import com.evtelio.digifarm.activities.ActivityViewer

/**
 * Exposed to the sampling page as window.app. Its methods run on the WebView's bridge thread, so
 * anything touching the activity is posted to the UI thread.
 */
class WebViewJavaScriptInterface(var ctx: Context, var activity: Activity) {

    // opens a document of the page in ActivityViewer, titled and downloaded under name
    @JavascriptInterface
    fun openDocument(url: String, name: String) {
        val intent = Intent(ctx, ActivityViewer::class.java)
        intent.putExtra("url", url)
        intent.putExtra("name", name)
        activity.runOnUiThread { activity.startActivity(intent) }
    }
}
