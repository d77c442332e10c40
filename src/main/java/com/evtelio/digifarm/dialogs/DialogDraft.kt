/*
 * Asks for confirmation before saving the broiler form as a draft and takes an optional remark.
 * When the user confirms, the remark goes onto the hosting ActivityBroilerForm's broiler before
 * saveForm is called, so the save includes it.
 */
package com.evtelio.digifarm.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

class DialogDraft: DialogFragment() {
    private lateinit var ctx: Context
    private lateinit var activity: Activity

    private lateinit var positiveButton: Button
    private lateinit var remarkInput: TextInputEditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        activity = requireActivity()

        val view: View =
            activity.layoutInflater.inflate(R.layout.dialog_draft, null)

        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        dialogBuilder.setTitle(getString(R.string.dialog_warning_title))

        remarkInput = view.findViewById(R.id.remark)

        // The listener is null here because the handler set in onStart runs instead.
        dialogBuilder.setPositiveButton(getString(R.string.yes).uppercase(), null)
        // Choosing "not yet" closes the dialog without saving anything.
        dialogBuilder.setNegativeButton(getString(R.string.not_yet).uppercase()) {
                dialogInterface, _ -> dialogInterface.dismiss()
        }

        dialogBuilder.setView(view)

        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        // super.onStart has already shown the dialog, so the positive button can be fetched.
        val dialog: AlertDialog = dialog as AlertDialog
        dialog.setCanceledOnTouchOutside(false)

        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
        // The remark is not checked, so an empty one is stored as it is; the host must be
        // ActivityBroilerForm because both casts below assume it.
        positiveButton.setOnClickListener {
            val remark = remarkInput.text.toString()
            (activity as ActivityBroilerForm).broiler.draftRemark = remark
            (activity as ActivityBroilerForm).saveForm()
            // Dismisses only after saveForm returns.
            dialog.dismiss()
        }
    }
}
