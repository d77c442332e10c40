/*
 * Collects one culling entry and hands it to the parent BroilerCulling fragment: a day from 0 to
 * 50 and a free-text culling value. onCreateDialog inflates the form, fills the day dropdown and
 * sets listeners that clear error states. onStart replaces the OK button's click handler so the
 * input can be checked before the dialog closes. The dialog stays open until both fields are
 * non-empty; then the pair goes to addCulling and the dialog dismisses itself.
 */
package com.evtelio.digifarm.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.SingleLineTransformationMethod
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evtelio.digifarm.R
import com.evtelio.digifarm.broiler.BroilerCulling
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class DialogCulling: DialogFragment() {
    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var handlerUtilities: HandlerUtilities

    private lateinit var positiveButton: Button

    private lateinit var daySpinner: AutoCompleteTextView
    private lateinit var dayLayout: TextInputLayout
    /**
     * Day labels for the dropdown, filled in onCreateDialog.
     */
    private val dayList: ArrayList<String> = ArrayList()

    private lateinit var cullingInput: TextInputEditText
    private lateinit var cullingLayout: TextInputLayout

    /**
     * Set only after both fields pass the check, as (day number, culling text).
     */
    private lateinit var cullingPair: Pair<Int,String>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        activity = requireActivity()

        val view: View =
            activity.layoutInflater.inflate(R.layout.dialog_culling, null)

        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        dialogBuilder.setTitle(getString(R.string.culling_dialog_title))

        handlerUtilities = HandlerUtilities(ctx, activity)

        dayLayout = view.findViewById(R.id.day_layout)
        daySpinner = view.findViewById(R.id.day)

        cullingLayout = view.findViewById(R.id.culling_layout)
        cullingInput = view.findViewById(R.id.culling)
        // Shows the culling text on a single line.
        cullingInput.transformationMethod = SingleLineTransformationMethod.getInstance()

        //preparing the data for the day input
        var i = 0
        // Adds i before incrementing it, so the list runs from "0" to "50", which is 51 entries.
        do {
            dayList.add("${i++}")
        } while (i < 51)
        val dataAdapter= ArrayAdapter(ctx,R.layout.list_dropdown,dayList)
        daySpinner.setAdapter(dataAdapter)

        // The listener is null here because the real handler is attached in onStart, so a failed
        // check does not close the dialog.
        dialogBuilder.setPositiveButton(getString(R.string.ok).uppercase(), null)
        dialogBuilder.setNegativeButton(getString(R.string.cancel).uppercase()) {
                dialogInterface, _ -> dialogInterface.dismiss()
        }

        dialogBuilder.setView(view)

        // Gaining focus clears an earlier validation error, and losing focus hides the soft
        // keyboard.
        cullingInput.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) { //has focus
            cullingLayout.isErrorEnabled = false
        } else {
            cullingLayout.clearFocus()
            handlerUtilities.hideKeyboard(v)
        }
        }

        // Picking a day clears the day error set by the OK handler.
        daySpinner.setOnItemClickListener { adapterView, view, i, l ->
            dayLayout.isErrorEnabled = false
            dayLayout.clearFocus()
        }

        return dialogBuilder.create()
    }

    override fun onStart() {
        // super.onStart shows the dialog, so the buttons exist when getButton runs below.
        super.onStart()
        val dialog: AlertDialog = dialog as AlertDialog
        dialog.setCanceledOnTouchOutside(false)

        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener { var hasInputs = true
            val day = daySpinner.text.toString()
            val culling = cullingInput.text.toString()

            // Only the first empty field is flagged: if both are empty, only the day error appears
            // until a day is filled in.
            when {
                day == "" -> { hasInputs = false
                    dayLayout.error = getString(R.string.day_validation)
                }
                culling == "" -> { hasInputs = false
                    cullingLayout.error = getString(R.string.culling_validation)
                }
            }

            if (hasInputs) {
                // Converts the day label to its number, for example "12" becomes 12.
                cullingPair = Pair(day.toInt(), culling)
                // The dialog must be shown from a BroilerCulling fragment's child fragment
                // manager, otherwise this cast throws.
                val fragment: BroilerCulling = parentFragment as BroilerCulling
                fragment.addCulling(cullingPair)
                dialog.dismiss()
            }
        }
    }
}
