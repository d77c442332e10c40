/*
 * Shows one stored error as a plain-text crash report and lets the user copy it to the clipboard.
 * The report is the error's time, the device's brand, manufacturer, model and Android release, and
 * then the error message. It is built once in onCreateView and kept in errorLog, and the copy
 * button reads that same field, so the copied text matches what is on screen. The host must be an
 * ActivityCrash, because the copy handler casts the activity to show a toast.
 */
package com.evtelio.digifarm.fragments

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityCrash
import com.evtelio.digifarm.profiles.Error
import com.google.android.material.button.MaterialButton

/**
 * The default Error() gives the framework the no-argument constructor it uses when it recreates
 * the fragment, and such an instance carries no real error.
 */
class FragmentCrash(private val error: Error = Error()) : Fragment() {

    private lateinit var crashReport: TextView
    private lateinit var ctx: Context
    private lateinit var activity: Activity
    /**
     * Set in onCreateView before the copy listener is attached, so a click never copies this empty
     * default.
     */
    private var errorLog: String = ""
    private lateinit var copyButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated detail cannot get its error back, so it goes back to the list of logs.
        if (savedInstanceState != null) parentFragmentManager.popBackStack()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_crash, null)

        ctx = requireContext()
        // Kept so the click handler can later cast it to ActivityCrash and reach handlerAlert.
        activity = requireActivity()
        crashReport = view.findViewById(R.id.crash_report)
        copyButton = view.findViewById(R.id.copy_btn)

        val deviceInfo: String = StringBuilder()
            .append("Time: ").append(error.time).append('\n')
            .append("Brand: ").append(Build.BRAND).append('\n')
            .append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
            .append('\n')
            .append("Android Version: ").append(Build.VERSION.RELEASE).append('\n')
            .append('\n')
            .append(error.message).append('\n').toString()

        errorLog = deviceInfo
        crashReport.text = errorLog

        copyButton.setOnClickListener {
            val clipboardManager =
                ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Builds a plain-text clip labelled "Error Log" whose content is the whole report,
            // device lines included.
            val clipData: ClipData = ClipData.newPlainText("Error Log", errorLog)
            clipboardManager.setPrimaryClip(clipData)
            (activity as ActivityCrash).handlerAlert.setToast(getString(R.string.error_log_clipboard))
        }

        return view
    }
}
