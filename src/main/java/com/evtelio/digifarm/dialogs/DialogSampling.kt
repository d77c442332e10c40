/*
 * Shows a modal dialog for choosing a broiler sampling type. The choices come from the "SAMPLING"
 * array of the general JSON file, which initProfiles reads in onCreateDialog. onStart then takes
 * over the OK button, so an empty choice shows an error and keeps the dialog open. A chosen name
 * is passed as plain text to the parent BroilerSampling fragment.
 */
package com.evtelio.digifarm.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.evtelio.digifarm.R
import com.evtelio.digifarm.broiler.BroilerSampling
import com.evtelio.digifarm.handlers.HandlerFiles
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

import java.util.Locale

import org.json.JSONObject

class DialogSampling : DialogFragment() {
    private lateinit var ctx : Context
    private lateinit var activity : Activity
    private lateinit var positiveButton: Button
    // for data from general file
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var samplingTypeSpinner: AutoCompleteTextView
    private lateinit var samplingTypeLayout: TextInputLayout
    /**
     * Filled by initProfiles in the file's array order and backing the dropdown adapter.
     */
    private val typeList = ArrayList<String>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_sampling, null)
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        dialogBuilder.setTitle(getString(R.string.sampling_dialog_title))

        handlerFiles = HandlerFiles(ctx, activity)
        samplingTypeLayout = view.findViewById(R.id.sampling_type_layout)
        samplingTypeSpinner = view.findViewById(R.id.sampling_type)

        // Must run after handlerFiles is set, because it reads the file through it. It fills
        // typeList before the adapter below is built.
        initProfiles()


        // adapter to spinner
        val dataAdapter = ArrayAdapter(
            ctx,
            R.layout.list_dropdown,
            typeList
        )
        samplingTypeSpinner.setAdapter(dataAdapter)

        // The null listener is replaced in onStart so a failed check does not close the dialog.
        dialogBuilder.setPositiveButton(getString(R.string.ok).uppercase(Locale.ROOT), null)
        dialogBuilder.setNegativeButton(
            getString(R.string.cancel).uppercase(Locale.ROOT),
            DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
        dialogBuilder.setView(view)

        // Picking a type clears the error that an empty OK click left.
        samplingTypeSpinner.setOnItemClickListener { parent, view, position, id ->
            samplingTypeLayout.isErrorEnabled = false
            samplingTypeLayout.clearFocus()
        }



        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        // The button exists only once super.onStart() has shown the dialog, so this lookup has to
        // follow it.
        val dialog = dialog as AlertDialog
        dialog.setCanceledOnTouchOutside(false)
        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener(View.OnClickListener {
            var cancel = false
            val samplingType = samplingTypeSpinner.getText().toString()


            // validation

            //check if sampling type is empty
            if (samplingType == "") {
                samplingTypeLayout.error = getString(R.string.sampling_validation)
                cancel = true
            }

            // if pass all validation
            if (!cancel) {

                (parentFragment as BroilerSampling).addSampling(samplingType)
                // Closes only after addSampling has run on the parent, which must be a
                // BroilerSampling or the cast throws.
                dialog.dismiss()
            }
        })
    }

    private fun initProfiles(){
        // collect data from general file in sampling
        val profileStr = handlerFiles.readFile(getString(R.string.general_file))
        // JSONObject and getJSONArray throw JSONException if the text is not a JSON object or
        // lacks a SAMPLING array, which would abort onCreateDialog.
        val json = JSONObject(profileStr)
        val samplingArray = json.getJSONArray("SAMPLING")
        // For example, {"SAMPLING":[{"name":"A"},{"name":"B"}]} yields typeList ["A","B"]. An
        // object without "name" makes getString throw.
        for (i in 0 until samplingArray.length()) {
            val samplingObj = samplingArray.getJSONObject(i)
            val samplingName = samplingObj.getString("name")
            typeList.add(samplingName)
        }
    }
}
