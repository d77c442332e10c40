/*
 * Shows a modal dialog for recording broiler mortality, where the user picks a day from a dropdown
 * and types a mortality value. onCreateDialog builds the views, the dropdown adapter and the focus
 * and item listeners. onStart runs after the dialog is shown and takes over the OK button, so
 * invalid input leaves the dialog open. On success, the day as an Int and the typed text go as a
 * Pair to the parent BroilerMortality fragment.
 */
package com.evtelio.digifarm.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.method.SingleLineTransformationMethod
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.evtelio.digifarm.R
import com.evtelio.digifarm.broiler.BroilerMortality
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.Locale

class DialogMortality : DialogFragment() {

    private lateinit var ctx : Context
    private lateinit var activity : Activity
    private lateinit var positiveButton: Button
    private lateinit var daySpinner: AutoCompleteTextView
    private lateinit var mortalityInput: TextInputEditText
    private lateinit var dayLayout: TextInputLayout
    private lateinit var mortalityLayout: TextInputLayout
    /**
     * Backs the day dropdown. It is filled in onCreateDialog, so each entry's index equals its day
     * number.
     */
    private val dayList = ArrayList<String>()

    private lateinit var handlerUtilities: HandlerUtilities

    /**
     * Assigned only when OK passes validation.
     */
    private lateinit var mortalityPair: Pair<Int, String>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        activity = requireActivity()
        // Inflated with a null parent because the dialog builder, not a container, hosts this
        // view.
        val view = activity.layoutInflater.inflate(R.layout.dialog_mortality, null)
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        dialogBuilder.setTitle(getString(R.string.mortality_dialog_title))

        handlerUtilities = HandlerUtilities(ctx, activity)
        dayLayout = view.findViewById(R.id.day_layout)
        daySpinner = view.findViewById(R.id.day)



        mortalityLayout = view.findViewById(R.id.mortality_layout)
        mortalityInput = view.findViewById(R.id.mortality)
        // Displays any line breaks in the entry as spaces, so the field stays visually on one
        // line.
        mortalityInput.transformationMethod = SingleLineTransformationMethod.getInstance()

        // days 0 to 50 for the dropdown
        var k = 0
        // Stops once k reaches 51, giving 51 strings, "0" at position 0 through "50" at position
        // 50.
        do {
            dayList.add("$k")
            k++
        } while (k < 51)

        val dataAdapter = ArrayAdapter(
            ctx,
            R.layout.list_dropdown,
            dayList
        )
        daySpinner.setAdapter(dataAdapter)



        // The listener is null here and the real handler is attached in onStart. A listener set
        // through the builder would close the dialog on every click, even when validation fails.
        dialogBuilder.setPositiveButton(getString(R.string.ok).uppercase(Locale.ROOT), null)
        dialogBuilder.setNegativeButton(
            getString(R.string.cancel).uppercase(Locale.ROOT),
            DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })



        dialogBuilder.setView(view)
        // Gaining focus clears any mortality error from a failed OK. Losing focus hides the
        // keyboard and drops focus from the layout.
        mortalityInput.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                mortalityLayout.isErrorEnabled = false
            } else {
                handlerUtilities.hideKeyboard(v)
                mortalityLayout.clearFocus()
            }
        }

        // Picking any day clears the error that the OK handler set for an empty day.
        daySpinner.setOnItemClickListener { parent, view, position, id ->
            dayLayout.isErrorEnabled = false
            dayLayout.clearFocus()
        }
        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        // getButton returns the button only after the dialog has been shown, which super.onStart()
        // does, so this cast and lookup must come after it.
        val dialog = dialog as AlertDialog
        dialog.setCanceledOnTouchOutside(false)
        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener(View.OnClickListener {
            var cancel = false
            val day: String = daySpinner.getText().toString()
            val mortality = mortalityInput.getText().toString()

            // validation

            //check if day is empty
            if (day == "") {
                dayLayout.error = getString(R.string.day_validation)
                cancel = true
            } else if (mortality == "") {
                mortalityLayout.error = getString(R.string.mortality_validation)
                cancel = true
            }




            // if pass all validation
            if (!cancel) {
                // For example, picking "12" and typing "3" gives Pair(12, "3"), and the mortality
                // stays unparsed text. The parent must be a BroilerMortality, meaning the dialog
                // was shown through its child fragment manager, or the cast below throws.
                mortalityPair = Pair(day.toInt(), mortality)

                (parentFragment as BroilerMortality).addMortality(mortalityPair)
                // Closes only after the parent has received the entry.
                dialog.dismiss()
            }
        })
    }
}
