/*
 * Shows a remote file in a WebView, with a toolbar titled by the passed name and a button that
 * downloads the same URL. onCreate reads the "url" and "name" extras and picks a MIME type from
 * the URL's extension. Images load directly, while other files load through the Google Docs
 * viewer. A WebViewClient uses the shared loadingFinished and redirect flags to keep the progress
 * overlay up until a page that is not a redirect finishes. Toolbar presses step back through the
 * WebView history before leaving the activity.
 */
package com.evtelio.digifarm.activities

import android.app.DownloadManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.evtelio.digifarm.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class ActivityViewer : BaseActivity() {

    /**
     * Becomes true only when a page finishes with a title and no pending redirect; a navigation
     * that arrives while it is false counts as a redirect.
     */
    private var loadingFinished = false
    private var redirect = false
    private lateinit var toolbar: MaterialToolbar
    private lateinit var webView: WebView
    private lateinit var downloadButton: MaterialButton
    private lateinit var progressFrame: FrameLayout

    private lateinit var url: String
    private lateinit var name: String
    private lateinit var mimeType: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewer)

        toolbar = findViewById(R.id.topAppBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView = findViewById(R.id.web_view)
        downloadButton = findViewById(R.id.download_button)
        progressFrame = findViewById(R.id.progress_frame)
        progressFrame.visibility = View.VISIBLE

        webView.settings.javaScriptEnabled = true
        webView.settings.loadsImagesAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A new URL requested before the current page finished marks a redirect, so the
                // next onPageFinished clears the flag instead of hiding the overlay.
                if (!loadingFinished) {
                    redirect = true
                }
                loadingFinished = false
                // Every navigation loads inside this WebView, and returning true keeps the system
                // from handling it elsewhere.
                webView.loadUrl(request!!.url.toString())
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadingFinished = false
                progressFrame.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // An empty title means the page did not render yet, so load it again
                if (view!!.title == "") {
                    view.loadUrl(url!!)
                } else if (!redirect) {
                    loadingFinished = true
                    progressFrame.visibility = View.GONE
                } else {
                    redirect = false
                }
            }

        }

        // Both extras must be present, since a missing one throws here.
        url = intent.getStringExtra("url")!!
        name = intent.getStringExtra("name")!!

        supportActionBar!!.title = name

        // For example, ".../report.pdf" gives "pdf" and "application/pdf", which goes through the
        // viewer; an unknown extension gives "" and also goes through the viewer.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        mimeType = if (extension.isNullOrEmpty()) ""
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""

        // Non-image files are shown through the Google Docs viewer
        if (!mimeType.startsWith("image"))
            webView.loadUrl("https://docs.google.com/gview?embedded=true&url=$url")
        else
            webView.loadUrl(url)

        downloadButton.setOnClickListener {
            val imageUrl = Uri.parse(url)
            val request = DownloadManager.Request(imageUrl)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The display name is used as the saved file name exactly as given, with no extension
            // added.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)

            // Enqueue the download.
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // When the WebView has history, any menu item, not only Up, steps back one page and then
        // falls through to the superclass.
        if (webView.canGoBack())
            webView.goBack()
        else if(item.itemId == android.R.id.home){
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
