/*
 * Shows a dialog for entering or viewing one medication entry: a name plus a from and to period,
 * each picked from the values 0 to 50. onCreateDialog inflates the layout, fills both dropdowns,
 * prefills the fields when the medication already has a name, and adds listeners that clear field
 * errors. onStart, which runs once the dialog exists, sets up the buttons. In editable mode OK
 * checks the fields, writes them into the same Medication object and hands it to the parent
 * BroilerFinalize through editMed or addMed. Otherwise the fields are disabled and OK only closes
 * the dialog.
 */
package com.evtelio.digifarm.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evtelio.digifarm.R
import com.evtelio.digifarm.broiler.BroilerFinalize
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Medication
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.ArrayList
import java.util.Locale

/**
 * The Medication passed in is changed in place when OK succeeds, so any holder of that object sees
 * the new values. editable set to false gives a read-only view.
 */
class DialogMed(private val med: Medication = Medication(),
                private val editable: Boolean = true): DialogFragment() {
    private lateinit var activity: Activity
    private lateinit var ctx: Context
    private val fromList = ArrayList<String>()
    private val toList = ArrayList<String>()
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var medLayout: TextInputLayout
    private lateinit var medFromLayout: TextInputLayout
    private lateinit var medToLayout: TextInputLayout
    private lateinit var medFromSpinner: AutoCompleteTextView
    private lateinit var medToSpinner: AutoCompleteTextView
    private lateinit var medInput: TextInputEditText
    private lateinit var positiveButton: Button
    private lateinit var negativeButton: Button
    /**
     * Passed to editMed only when an existing entry is edited, so the caller must set it before
     * the dialog is shown. It is ignored when adding.
     */
    var holderPos = 0
    /**
     * Set in onCreateDialog when the medication already has a name. onStart reads it to choose
     * between editMed and addMed.
     */
    private var isEdit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system cannot give back this dialog's constructor values when it recreates it, so a
        // recreated dialog closes rather than show the defaults.
        if (savedInstanceState != null) dismiss()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_med, null)
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)

        dialogBuilder.setTitle(getString(R.string.med_dialog_title))
        handlerUtilities = HandlerUtilities(ctx, activity)
        medLayout = view.findViewById(R.id.medication_layout)
        medInput = view.findViewById(R.id.medication)
        medFromLayout = view.findViewById(R.id.med_period_from_layout)
        medToLayout = view.findViewById(R.id.med_period_to_layout)
        medFromSpinner = view.findViewById(R.id.med_period_from)
        medToSpinner = view.findViewById(R.id.med_period_to)

        // Period choices 0..50
        var i = 0
        // Runs 51 times (i = 0 through 50), so each list holds the strings "0" to "50".
        do {
            fromList.add("$i")
            toList.add("$i")
            i++
        } while (i < 51)
        // A non-empty name marks an existing entry, whose values are prefilled into the fields.
        if (med.medication.isNotEmpty()) {
            isEdit = true
            medInput.setText(med.medication)
            medFromSpinner.setText("${med.periodFrom}")
            medToSpinner.setText("${med.periodTo}")
        }
        val fromAdapter = ArrayAdapter(ctx, R.layout.list_dropdown, fromList)
        medFromSpinner.setAdapter(fromAdapter)
        val toAdapter = ArrayAdapter(ctx, R.layout.list_dropdown, toList)
        medToSpinner.setAdapter(toAdapter)

        // The listener is null here so that the button does not close the dialog on its own.
        // onStart attaches the real handler, which keeps the dialog open when a check fails.
        dialogBuilder.setPositiveButton(getString(R.string.ok).uppercase(Locale.ROOT), null)
        dialogBuilder.setNegativeButton(getString(R.string.cancel).uppercase(Locale.ROOT)) { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.setView(view)

        // Gaining focus clears an error left by a failed OK. Losing focus hides the keyboard.
        medInput.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                medLayout.isErrorEnabled = false
            } else {
                handlerUtilities.hideKeyboard(v)
                medLayout.clearFocus()
            }
        }
        // Picking a value clears the error that a failed OK set on this field.
        medFromSpinner.setOnItemClickListener { _, _, _, _ ->
            medFromLayout.isErrorEnabled = false
            medFromLayout.clearFocus()
        }
        medToSpinner.setOnItemClickListener { _, _, _, _ ->
            medToLayout.isErrorEnabled = false
            medToLayout.clearFocus()
        }
        return dialogBuilder.create()
    }

    @SuppressLint("SetTextI18n")
    override fun onStart() {
        super.onStart()
        // AlertDialog creates its buttons only when it is shown, which is why the buttons are
        // wired here and not in onCreateDialog.
        val alertDialog = dialog as AlertDialog
        alertDialog.setCanceledOnTouchOutside(false)
        positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        if (editable) {
            medInput.isEnabled = true
            medFromSpinner.isEnabled = true
            medFromLayout.isEndIconVisible = true
            medToSpinner.isEnabled = true
            medToLayout.isEndIconVisible = true

            positiveButton.setOnClickListener {
                var cancel = false
                val medication: String = medInput.text.toString()
                val medFrom: String = medFromSpinner.text.toString()
                val medTo: String = medToSpinner.text.toString()
                // when stops at the first empty field, so each click flags only one field. For
                // example, with both the name and From empty, only the name shows an error.
                when {
                    medication == "" -> {
                        medLayout.error = getString(R.string.med_validation)
                        cancel = true
                    }

                    medFrom == "" -> {
                        // A single space turns on the error state without showing a message.
                        medFromLayout.error = " "
                        cancel = true
                    }

                    medTo == "" -> {
                        medToLayout.error = " "
                        cancel = true
                    }
                }
                if (!cancel) {
                    med.medication = medication
                    med.periodFrom = medFrom.toInt()
                    med.periodTo = medTo.toInt()
                    if (isEdit) {
                        // The dialog must be shown as a child of a BroilerFinalize fragment, or
                        // this cast throws.
                        val broilerFinalize = parentFragment as BroilerFinalize
                        broilerFinalize.editMed(med, holderPos)
                    } else {
                        val broilerFinalize = parentFragment as BroilerFinalize
                        broilerFinalize.addMed(med)
                    }
                    alertDialog.dismiss()
                }
            }
            negativeButton.visibility = View.VISIBLE
        } else {
            medInput.isEnabled = false
            medFromSpinner.isEnabled = false
            medFromLayout.isEndIconVisible = false
            medToSpinner.isEnabled = false
            medToLayout.isEndIconVisible = false

            // In read-only mode OK is relabelled Close and only dismisses the dialog, and Cancel
            // is hidden.
            positiveButton.text = getString(R.string.close)
            positiveButton.setOnClickListener {
                alertDialog.dismiss()
            }
            negativeButton.visibility = View.GONE

            // The fields are filled here even when the name is empty, unlike the prefill in
            // onCreateDialog, so a read-only view always shows the stored period values.
            medInput.setText(med.medication)
            medFromSpinner.setText("${med.periodFrom}")
            medToSpinner.setText("${med.periodTo}")
        }
    }
}
