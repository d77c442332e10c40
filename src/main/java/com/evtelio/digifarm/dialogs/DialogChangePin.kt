/*
 * A dialog asks for a four-digit PIN twice, checks the two entries, and posts the new PIN with the
 * user's session and id to the server's change_verify_digit.php endpoint. onCreateDialog builds
 * the view and adds focus listeners that clear errors. onStart runs once the dialog exists and
 * takes over the positive button's click, so failed checks leave the dialog open. On success the
 * PIN is written onto the passed-in User, and that whole object is saved to the user file as Gson
 * JSON. The dialog is dismissed once the request returns.
 */
package com.evtelio.digifarm.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerApi
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.User
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class DialogChangePin(private val user: User = User()) : DialogFragment() {
    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerAlert: HandlerAlert
    private lateinit var handlerFiles: HandlerFiles
    /**
     * These buttons are assigned only in onStart, because AlertDialog.getButton returns the
     * buttons only after the dialog has been shown.
     */
    private lateinit var positiveButton: Button
    private lateinit var negativeButton: Button
    private lateinit var pinLayout: TextInputLayout
    private lateinit var pinInput: TextInputEditText
    private lateinit var confirmPinInput: TextInputEditText
    private lateinit var confirmPinLayout: TextInputLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system cannot give back this dialog's constructor values when it recreates it, so a
        // recreated dialog closes rather than show the defaults.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        this.ctx = requireContext()
        this.activity = requireActivity()

        val layoutInflater: LayoutInflater = activity.layoutInflater
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_pin, null)

        val alertDialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        alertDialogBuilder.setTitle(getString(R.string.pin_dialog_title))

        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerApi = HandlerApi(ctx, activity)
        handlerAlert = HandlerAlert(ctx, activity)
        handlerFiles = HandlerFiles(ctx, activity)

        pinLayout = dialogView.findViewById(R.id.new_pin_layout)
        pinInput = dialogView.findViewById(R.id.new_pin)
        confirmPinLayout = dialogView.findViewById(R.id.confirm_pin_layout)
        confirmPinInput = dialogView.findViewById(R.id.confirm_pin)

        val positiveButtonLabel: String = getString(R.string.ok).uppercase(Locale.ROOT)
        // A null listener here only creates the button. Its real listener is set in onStart,
        // replacing the default one, and the default one would close the dialog on every tap, even
        // with bad input.
        alertDialogBuilder.setPositiveButton(positiveButtonLabel, null)

        val negativeButtonLabel: String = getString(R.string.cancel).uppercase(Locale.ROOT)
        alertDialogBuilder.setNegativeButton(
            negativeButtonLabel
        ) { dialog, _ -> dialog.dismiss() }

        alertDialogBuilder.setView(dialogView)

        // Setting an error on a TextInputLayout turns isErrorEnabled on. So when this field gains
        // focus after a failed submit, both fields are wiped and both error states are reset, and
        // the user starts the pair again. Losing focus hides the keyboard.
        pinInput.onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                if (pinLayout.isErrorEnabled) {
                    pinInput.setText("")
                    confirmPinInput.setText("")
                }
                pinLayout.isErrorEnabled = false
                confirmPinLayout.isErrorEnabled = false
            } else {
                handlerUtilities.hideKeyboard(view)
                pinLayout.clearFocus()
            }
        }
        // This mirrors the listener above. An error on the confirm field also wipes both fields,
        // because a mismatch makes the first entry suspect too.
        confirmPinInput.onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                if (confirmPinLayout.isErrorEnabled) {
                    pinInput.setText("")
                    confirmPinInput.setText("")
                }
                pinLayout.isErrorEnabled = false
                confirmPinLayout.isErrorEnabled = false
            } else {
                handlerUtilities.hideKeyboard(view)
                pinLayout.clearFocus()
            }
        }

        return alertDialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        val dialog = this.dialog as AlertDialog
        dialog.setCanceledOnTouchOutside(false)
        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
        negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE)

        // Pressing Enter on the confirm field submits through the same validation path as tapping
        // OK. Returning false lets the key event continue to normal handling.
        confirmPinInput.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                positiveButton.performClick()
            false
        }

        positiveButton.setOnClickListener {
            var hasInputs = true

            val pin: String = pinInput.text.toString()
            val confirmPin: String = confirmPinInput.text.toString()

            pinLayout.clearFocus()
            confirmPinLayout.clearFocus()

            // The checks stop at the first failure. Empty "" or "123" fails the PIN check. "1234"
            // with an empty confirm fails the retype check. "1234" against "1243" reaches the
            // mismatch branch, and only "1234" twice is sent.
            if (pin == "") {
                hasInputs = false
                pinLayout.error = getString(R.string.pin_validation)
            } else if (pin.length != 4) {
                hasInputs = false
                pinLayout.error = getString(R.string.pin_validation)
            } else if (confirmPin == "") {
                hasInputs = false
                confirmPinLayout.error = getString(R.string.retype_pin_validation)
            } else if (confirmPin != pin) {
                hasInputs = false
                // Blank error highlights the first field; the message is shown on the second
                pinLayout.error = " "
                confirmPinLayout.error = getString(R.string.retype_pin_error)
            }

            if (hasInputs) {
                changePinAPI(pin, dialog)
            }
        }
    }

    private fun changePinAPI(pin: String, dialog: AlertDialog) {
        // The endpoint is the configured server URL plus the API path from resources, so the host
        // changes without touching this class.
        val url: String =
            resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "change_verify_digit.php"
        val postData: JSONObject = JSONObject()
        postData.put("session", user.session)
        postData.put("user_id", user.id)
        postData.put("digit", pin)

        // The HTTP call runs on the IO dispatcher, and every toast, logout or file write is sent
        // back to the UI thread. result[0] is a status flag: "NO" shows the timeout toast,
        // "EXPIRED" logs out through BaseActivity, and anything else means result[1] holds the
        // response body.
        lifecycleScope.launch(Dispatchers.IO) {
            val result: Array<String> = handlerApi.httpPost(url, postData)
            activity.runOnUiThread {
                if (result[0] == "NO")
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                else if (result[0] == "EXPIRED")
                    // This assumes the hosting activity is a BaseActivity; another activity type
                    // would throw a ClassCastException on this cast.
                    activity.runOnUiThread { (activity as BaseActivity).logout(true) }
                else {
                    val contentStr: String = result[1]
                    Log.d("Post Response", contentStr)
                    try {
                        // The body must contain a "verify" object with a "status" field, and also
                        // a "message" field when the status is not YES. A missing key or malformed
                        // JSON throws JSONException and shows the generic error toast.
                        val verifyJSON: JSONObject = JSONObject(contentStr).getJSONObject("verify")
                        if (verifyJSON.getString("status") == "YES") {
                            // The in-memory user is updated before serializing, so the saved file
                            // and the object held by the caller both carry the new PIN. A rejected
                            // change leaves both untouched.
                            user.verifyCode = pin
                            val userFileName: String = getString(R.string.user_file)
                            val userData: String = Gson().toJson(user)
                            handlerFiles.writeFile(userFileName, userData)
                            handlerAlert.setToast(getString(R.string.pin_change_success))
                        } else {
                            handlerAlert.setToast(verifyJSON.getString("message"))
                        }
                    } catch (e: JSONException) {
                        handlerAlert.setToast(getString(R.string.pin_change_error))
                        e.printStackTrace()
                    }
                }
            }
            dialog.dismiss()
        }
    }
}
