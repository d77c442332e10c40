/*
 * Shows a dialog where the user types a new password twice, checks the two entries on the device,
 * and sends an MD5 digest of the password with the user's session and id to the server's
 * change_password.php. onCreateDialog builds the view, the handlers and the focus listeners.
 * onStart wires the OK button and the Enter key, since the buttons can be looked up only once the
 * dialog exists. changePasswordAPI posts on an IO coroutine and reports the outcome through toasts
 * or a logout. The lateinit fields are filled in onCreateDialog and onStart, so the later
 * callbacks depend on that lifecycle order.
 */
package com.evtelio.digifarm.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerApi
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.User
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/** Class for the Dialog for changing User's password */
class DialogChangePassword(private val user: User = User()) : DialogFragment() {
    /**
     * These fields are assigned in onCreateDialog or onStart; reading one before then throws an
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    private lateinit var ctx: Context
    private lateinit var positiveButton: Button
    private lateinit var negativeButton: Button
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerAlert: HandlerAlert
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var confirmPasswordLayout: TextInputLayout
    private lateinit var passwordInput: TextInputEditText
    private lateinit var confirmPasswordInput: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system cannot give back this dialog's constructor values when it recreates it, so a
        // recreated dialog closes rather than show the defaults.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        activity = requireActivity()

        // Initializing the dialog
        val view = activity.layoutInflater.inflate(R.layout.dialog_change_password, null)
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        dialogBuilder.setTitle(getString(R.string.password_dialog_title))

        // Initializing handlers
        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerApi = HandlerApi(ctx, activity)
        handlerAlert = HandlerAlert(ctx, activity)

        // Initializing and setting of UI elements
        passwordLayout = view.findViewById(R.id.new_password_layout)
        passwordInput = view.findViewById(R.id.new_password)
        confirmPasswordLayout = view.findViewById(R.id.confirm_password_layout)
        confirmPasswordInput = view.findViewById(R.id.confirm_password)

        // Setting the Buttons
        dialogBuilder.setPositiveButton(getString(R.string.ok).uppercase(), null)
        dialogBuilder.setNegativeButton(getString(R.string.cancel).uppercase()) { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.setView(view)

        // Setting functionalities for focus in input fields
        passwordInput.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Focusing a field after a failed check clears both entries, so the user retypes
                // both, and then the error state is switched off on both layouts.
                if (passwordLayout.isErrorEnabled) {
                    passwordInput.setText("")
                    confirmPasswordInput.setText("")
                }
                passwordLayout.isErrorEnabled = false
                confirmPasswordLayout.isErrorEnabled = false
            } else {
                handlerUtilities.hideKeyboard(v)
                passwordLayout.clearFocus()
            }
        }
        // This mirrors the listener above, but it tests the confirmation layout's error state
        // before clearing both fields.
        confirmPasswordInput.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                if (confirmPasswordLayout.isErrorEnabled) {
                    passwordInput.setText("")
                    confirmPasswordInput.setText("")
                }
                passwordLayout.isErrorEnabled = false
                confirmPasswordLayout.isErrorEnabled = false
            } else {
                handlerUtilities.hideKeyboard(v)
                passwordLayout.clearFocus()
            }
        }
        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        // The buttons are fetched here because AlertDialog creates them only when the dialog is
        // shown.
        val dialog = dialog as AlertDialog

        // Setting functionalities for the enter key and the positive button
        dialog.setCanceledOnTouchOutside(false)
        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
        negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE)

        // Enter on key-down only, so one press gives one click, runs the same checks as OK;
        // returning false lets the key event continue to other handlers.
        confirmPasswordInput.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                positiveButton.performClick()
            false
        }
        // Replacing the button's click listener overrides AlertDialog's close-on-click, so the
        // dialog stays open while validation errors are shown.
        positiveButton.setOnClickListener {
            var hasInputs = true
            val password = passwordInput.text.toString()
            val confirmPassword = confirmPasswordInput.text.toString()

            // Resetting the current focus
            passwordLayout.clearFocus()
            confirmPasswordLayout.clearFocus()

            // The checks stop at the first failure: empty password, then empty confirmation, then
            // mismatch. For example, "abc" and "abd" reach the third branch.
            if (password == "") {
                hasInputs = false
                passwordLayout.error = getString(R.string.password_validation)
            } else if (confirmPassword == "") {
                hasInputs = false
                confirmPasswordLayout.error = getString(R.string.retype_password_validation)
            } else if (confirmPassword != password) {
                hasInputs = false
                // A single space puts the first field into its error state without a message, so
                // both fields are marked and only the second one explains why.
                passwordLayout.error = " "
                confirmPasswordLayout.error = getString(R.string.retype_password_error)
            }

            if (hasInputs) {
                changePasswordAPI(password, dialog)
            }
        }
    }

    /** Function for processing the change password API */
    private fun changePasswordAPI(password: String, dialog: AlertDialog) {
        val urlStr = resources.getString(R.string.server_url) +
                resources.getString(R.string.server_api) + "change_password.php"
        val postData = JSONObject()
        postData.put("session", user.session)
        postData.put("user_id", user.id)
        // Only the MD5 digest of the password is put in the request body.
        postData.put("password", handlerUtilities.md5(password))

        // Processing the API on a coroutine
        lifecycleScope.launch(Dispatchers.IO) {
            // Judging by the use below, result[0] holds a status code and result[1] holds the
            // response body.
            val result = handlerApi.httpPost(urlStr, postData)
            activity.runOnUiThread {
                // "NO" reports a connection timeout, "EXPIRED" logs the user out, and any other
                // status is read as a JSON reply.
                when (result[0]) {
                    "NO" -> handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    "EXPIRED" -> {
                        // An expired session calls logout(true) on the hosting activity, cast to
                        // BaseActivity.
                        activity.runOnUiThread {
                            (activity as BaseActivity).logout(true)
                        }
                    }
                    else -> {
                        // Logging the response for debugging purposes
                        val contentStr = result[1]
                        Log.d("Post Response", contentStr)
                        try {
                            // A body that is not JSON, or one without password_change or status,
                            // throws JSONException and falls to the generic error toast; a status
                            // other than "YES" shows the server's message.
                            val verifyJSON = JSONObject(contentStr).getJSONObject("password_change")
                            if (verifyJSON.getString("status") == "YES") {
                                handlerAlert.setToast(getString(R.string.password_change_success))
                            } else handlerAlert.setToast(verifyJSON.getString("message"))
                        } catch (e: JSONException) {
                            handlerAlert.setToast(getString(R.string.password_change_error))
                            e.printStackTrace()
                        }
                    }
                }
            }
            // This line follows the UI block for every status, so the dialog closes whatever the
            // outcome of the request.
            dialog.dismiss()
        }
    }
}
