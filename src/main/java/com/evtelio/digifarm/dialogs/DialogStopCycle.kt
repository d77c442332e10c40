/*
 * Collects a stop date and three final figures (body weight, feed intake, FCR) and passes them to
 * the hosting ActivityHouse. onCreateDialog builds the view, sets the date to today and wires a
 * date picker limited to the range from intakeDate to now. onStart, which runs once the
 * AlertDialog exists, attaches the OK handler. The picker listener and the OK handler share
 * stopDate and selectedDate, so the stored yyyy-MM-dd string tracks the date shown in the field.
 */
package com.evtelio.digifarm.dialogs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityHouse
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * intakeDate is parsed with the yyyy-MM-dd pattern each time the date field is tapped, and becomes
 * the earliest date the picker allows.
 */
class DialogStopCycle(private val intakeDate: String = "") : DialogFragment() {

    private lateinit var ctx: Context
    private lateinit var hostActivity: Activity
    private lateinit var handlerUtilities: HandlerUtilities // To hide the Soft Keyboard
    private lateinit var finalBodyWeightLayout: TextInputLayout
    private lateinit var finalFeedIntakeLayout: TextInputLayout
    private lateinit var finalFCRLayout: TextInputLayout
    private lateinit var stopDateInput: TextInputEditText
    private lateinit var finalBodyWeightInput: TextInputEditText
    private lateinit var finalFeedIntakeInput: TextInputEditText
    private lateinit var finalFCRInput: TextInputEditText
    private lateinit var stopDate: Calendar // Stop Cycle Date
    private lateinit var selectedDate: String // Selected Date for Stop Cycle in yyyy-MM-dd format
    private lateinit var positiveButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system cannot give back this dialog's constructor values when it recreates it, so a
        // recreated dialog closes rather than show the defaults.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        ctx = requireContext()
        hostActivity = requireActivity()

        val view =
            hostActivity.layoutInflater.inflate(R.layout.dialog_stop_cycle, null)

        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        dialogBuilder.setTitle(getString(R.string.stop_cycle_dialog_title))

        // Initialize HandlerUtilities
        handlerUtilities = HandlerUtilities(ctx, hostActivity)

        // Set Up Dialog Input Fields
        finalBodyWeightLayout = view.findViewById(R.id.body_weight_layout)
        finalFeedIntakeLayout = view.findViewById(R.id.feed_intake_layout)
        finalFCRLayout = view.findViewById(R.id.fcr_layout)
        stopDateInput = view.findViewById(R.id.stop_date)
        finalBodyWeightInput = view.findViewById(R.id.body_weight)
        finalFeedIntakeInput = view.findViewById(R.id.feed_intake)
        finalFCRInput = view.findViewById(R.id.fcr)

        // Positive button listener is set in onStart
        dialogBuilder.setPositiveButton(getString(R.string.ok).uppercase(Locale.ROOT), null)

        dialogBuilder.setNegativeButton(getString(R.string.cancel).uppercase(Locale.ROOT)) { dialog, _ ->
            dialog.dismiss()
        }

        dialogBuilder.setView(view)

        // Closing Date Formats
        val timeSavedFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val timeShownFormat = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault())

        // Starts at the current moment, so the field shows today until the user picks another
        // date.
        stopDate = Calendar.getInstance()
        selectedDate = timeSavedFormat.format(stopDate.time)
        stopDateInput.setText(timeShownFormat.format(stopDate.time))

        // Date Picker
        val dateSetListener =
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                stopDate[Calendar.YEAR] = year
                // DatePickerDialog and Calendar.MONTH both count months from zero, so the value is
                // copied without adjustment. Only year, month and day change; the time of day
                // stays as set when the dialog was created.
                stopDate[Calendar.MONTH] = month
                stopDate[Calendar.DAY_OF_MONTH] = day
                selectedDate = timeSavedFormat.format(stopDate.time)
                stopDateInput.setText(timeShownFormat.format(stopDate.time))
            }
        stopDateInput.setOnClickListener {
            // The picker opens on the last chosen date rather than always on today.
            val year = stopDate[Calendar.YEAR]
            val month = stopDate[Calendar.MONTH]
            val daySelected = stopDate[Calendar.DAY_OF_MONTH]

            val datePicker = DatePickerDialog(
                ctx,
                android.R.style.Theme_DeviceDefault_Dialog, dateSetListener, year, month, daySelected
            )
            // The earliest selectable day comes from intakeDate, and maxDate blocks any date after
            // now.
            datePicker.datePicker.minDate = timeSavedFormat.parse(intakeDate)!!.time
            datePicker.datePicker.maxDate = System.currentTimeMillis()
            datePicker.show()
        }

        // Soft Keyboard Focus listeners
        finalBodyWeightInput.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                finalBodyWeightLayout.clearFocus()
                handlerUtilities.hideKeyboard(v)
            }
        }

        finalFeedIntakeInput.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                finalFeedIntakeLayout.clearFocus()
                handlerUtilities.hideKeyboard(v)
            }
        }

        finalFCRInput.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                finalFCRLayout.clearFocus()
                handlerUtilities.hideKeyboard(v)
            }
        }

        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()

        // The cast holds because onCreateDialog returns the AlertDialog created by the builder.
        val dialog = dialog as AlertDialog

        // Disable Close on Touch Outside
        dialog.setCanceledOnTouchOutside(false)

        // Stop the cycle with the entered values
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The fields are read at click time and sent as raw text, unparsed. The host must be
        // ActivityHouse, or the cast fails. The dialog closes only after stopCycle returns. If
        // onStart runs again, the new listener replaces the old one.
        positiveButton.setOnClickListener {
            val finalBodyWeight = finalBodyWeightInput.text.toString()
            val finalFeedIntake = finalFeedIntakeInput.text.toString()
            val finalFCR = finalFCRInput.text.toString()
            (hostActivity as ActivityHouse).stopCycle(selectedDate, finalBodyWeight, finalFeedIntake, finalFCR)
            dialog.dismiss()
        }
    }
}
