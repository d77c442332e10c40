package com.evtelio.digifarm.activities

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.evtelio.digifarm.R
import com.evtelio.digifarm.utils.WebViewJavaScriptInterface
import com.google.android.material.appbar.MaterialToolbar

/**
 * Shows the server's sampling document in a WebView, with file upload for the page and hand-off of
 * foreign links to other apps.
 */
class ActivitySampling : BaseActivity() {

    //web view elements
    private lateinit var webView: WebView
    private lateinit var url: String
    /**
     * Pending file chooser callback. It must be answered once and then cleared before another
     * chooser can take its place.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * loadingFinished and redirect let onPageFinished tell a redirect hop from the final page, so
     * the progress frame hides only on the final one.
     */
    private var loadingFinished = false
    private var redirect = false

    private lateinit var progressFrame: FrameLayout
    private lateinit var toolbar: MaterialToolbar

    private var cycleId = 0
    private var broilerId = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sampling)

        //setting toolbar
        toolbar = findViewById(R.id.topAppBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView = findViewById(R.id.web_view)
        progressFrame = findViewById(R.id.progress_frame)

        //getting data from the intent
        cycleId = intent.getIntExtra("CycleId", 0)
        broilerId = intent.getIntExtra("BroilerId", 0)

        //setting up activity result launcher in order to retrieve files or images when a file is currently selected
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (null == uploadMessage) return@registerForActivityResult
            // parseResult yields null when the picker is cancelled, and that still completes the
            // page's request.
            uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
            // Cleared so a later result cannot answer the same request twice.
            uploadMessage = null
        }

        //enable JavaScript
        webView.settings.javaScriptEnabled = true

        //enable images
        webView.settings.loadsImagesAutomatically = true

        //enable the use of Dom Storage API
        webView.settings.domStorageEnabled = true

        //enable content accessing from android device
        webView.settings.allowContentAccess = true

        //enable file from android system
        webView.settings.allowFileAccess = true

        //enable scroll bar
        webView.isVerticalScrollBarEnabled = true

        //allow JavaScript to open windows automatically
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        //draw the scrollbars inside the content area as an overlay
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        //when loading of other web pages starts and finish occurs,handle them here
        webView.webViewClient = object : WebViewClient() {

            // Always returns true, so WebView never navigates by itself. Server pages are loaded
            // explicitly below.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                //pages outside of the server are opened by another app
                if (!isServerUrl(request.url)) {
                    try {
                        // With no app to handle the link, the exception is caught and the link
                        // does nothing.
                        startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    } catch (e: ActivityNotFoundException) {
                        //no app is available to open the link
                    }
                    return true
                }
                // A new load before the previous page finished is treated as a redirect, so that
                // page's onPageFinished keeps the progress frame shown.
                if (!loadingFinished) {
                    redirect = true
                }
                loadingFinished = false
                webView.loadUrl(request.url.toString())
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadingFinished = false

                //visible progressbar
                progressFrame.visibility = View.VISIBLE
            }

            // The redirect flag is consumed by one onPageFinished call.
            override fun onPageFinished(view: WebView?, url: String?) {

                //removing the progressbar
                if (!redirect) {
                    loadingFinished = true
                    progressFrame.visibility = View.GONE
                } else {
                    redirect = false
                }
            }

        }

        //when file chooser or file explorer is opened
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                //check if there is already an instance that exists
                if (uploadMessage != null) {
                    //get the existing instance and set the value to null
                    uploadMessage!!.onReceiveValue(null)
                    uploadMessage = null
                }

                uploadMessage = filePathCallback
                // fileChooserParams is assumed non-null here.
                var intent: Intent? = fileChooserParams!!.createIntent()

                return try {
                    //launch the intent
                    activityResultLauncher.launch(intent)
                    unregisterReceiver()
                    true
                } catch (e: ActivityNotFoundException) {
                    // On failure the callback is dropped, so the result handler cannot fire for
                    // it.
                    uploadMessage = null
                    //provide a toast error
                    handlerAlert.setToast(getString(R.string.file_chooser_error))
                    false
                }
            }
        }

        //setting Javascript interface
        webView.addJavascriptInterface(WebViewJavaScriptInterface(this, this), "app")

        //setting URL
        if (broilerId == 0) {
            // bid is appended only when non-zero, and 0 is also the default for a missing extra.
            // For example, cid 5 gives "...view_sampling_doc.php?uid=<id>&cid=5".
            url = resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "view_sampling_doc.php?uid=" + user.id + "&cid=" + cycleId
        } else {
            url = resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "view_sampling_doc.php?uid=" + user.id + "&cid=" + cycleId + "&bid=" + broilerId
        }


        //loading URL
        webView.loadUrl(url)

    }

    /**
     * Compares only scheme and host, ignoring case. Port and path do not matter, and http against
     * an https server counts as foreign.
     */
    private fun isServerUrl(uri: Uri): Boolean {
        val server = Uri.parse(resources.getString(R.string.server_url))
        return uri.scheme.equals(server.scheme, ignoreCase = true) &&
                uri.host.equals(server.host, ignoreCase = true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //getting the id of the selected menu item
        when (item.itemId) {
            //when back was pressed
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
