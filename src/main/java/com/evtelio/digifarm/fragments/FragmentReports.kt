/*
 * Shows the current user's report charts, a page served by the app's API, inside a
 * JavaScript-enabled WebView with a progress overlay. The URL is made from two server string
 * resources plus the user id taken from ActivityMain. The WebViewClient keeps every navigation
 * inside the view. The loadingFinished and redirect flags decide when a finished page may hide the
 * overlay.
 */
package com.evtelio.digifarm.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.profiles.User

class FragmentReports : Fragment(), MainActivityFragment {

    private lateinit var user: User

    private lateinit var url: String
    /**
     * Set only once a page finishes without a pending redirect; it is cleared again whenever a
     * navigation or page load starts.
     */
    private var loadingFinished: Boolean = false
    /**
     * Marks that a navigation began before the current page finished, so the next onPageFinished
     * must not hide the overlay.
     */
    private var redirect: Boolean = false
    private lateinit var webView: WebView
    private lateinit var progressFrame: FrameLayout

    private lateinit var ctx: Context
    private lateinit var activity: Activity

    override fun getMenuIndex(): Int {
        return 3
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_reports, null)

        ctx = requireContext()
        activity = requireActivity()

        (activity as ActivityMain).supportActionBar?.title = getString(R.string.reports)

        webView = v.findViewById(R.id.web_view)
        progressFrame = v.findViewById(R.id.progress_frame)

        webView.settings.javaScriptEnabled = true
        webView.settings.loadsImagesAutomatically = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // The cast requires the host to be ActivityMain, which holds the logged-in user.
        user = (activity as ActivityMain).user

        // For user id 42 this gives server_url + server_api + "view_chart.php?id=42".
        url =
            resources.getString(R.string.server_url) + resources.getString(R.string.server_api) +
                "view_chart.php?id=" + user.id

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
            ): Boolean {
                // A navigation before the current page finished loading is a redirect
                if (!loadingFinished) {
                    redirect = true
                }

                loadingFinished = false
                webView.loadUrl(request!!.url.toString())
                // Returning true after loading the URL here means this WebView handles every link
                // instead of passing it on.
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadingFinished = false
                progressFrame.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // After a redirect, the first finished page only clears the flag and leaves the
                // overlay up; the next finished page hides it.
                if (!redirect) {
                    loadingFinished = true
                    progressFrame.visibility = View.GONE
                } else {
                    redirect = false
                }
            }
        }

        webView.loadUrl(url)

        return v
    }

    companion object {
        fun newInstance(): FragmentReports {
            return FragmentReports()
        }
    }
}
