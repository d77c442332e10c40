/*
 * Shows a full-screen, non-cancelable PIN dialog whose four digit fields are checked against the
 * verification code in the stored user profile. The profile is read from a JSON file when the view
 * is created, and the code is also handed to the on-screen keyboard. Edits to the last field are
 * debounced before validateCode runs. A match either opens the main screen and ends the current
 * activity (isFromSplash) or removes just this dialog. A mismatch clears the fields and shows a
 * shaking error.
 */
package com.evtelio.digifarm.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentTransaction

import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityLogin
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.profiles.User
import com.evtelio.digifarm.utils.Keyboard
import com.google.android.material.transition.MaterialContainerTransform
import com.google.android.material.transition.MaterialSharedAxis
import com.google.gson.Gson

class FragmentPin(
        private var isFromSplash: Boolean = false
) : DialogFragment() {

    private lateinit var user: User
    private lateinit var title: TextView
    private lateinit var logoutBtn: Button
    private lateinit var pinField1: EditText
    private lateinit var pinField2: EditText
    private lateinit var pinField3: EditText
    private lateinit var pinField4: EditText
    private lateinit var pinFields: Array<EditText>
    private lateinit var errorTxt: TextView
    private lateinit var keyboard: Keyboard

    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerAlert: HandlerAlert

    companion object {
        /**
         * The flag goes in through the constructor, so onSaveInstanceState and onCreate carry it
         * across recreation; a recreated fragment starts from the default of false.
         */
        fun newInstance(isFromSplash: Boolean): FragmentPin {
            return FragmentPin(isFromSplash)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated PIN screen keeps whether it opens the main screen or only unlocks this one.
        isFromSplash = savedInstanceState?.getBoolean("isFromSplash") ?: isFromSplash

        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Y, true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read back in onCreate.
        outState.putBoolean("isFromSplash", isFromSplash)
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        ctx = requireContext()
        activity = requireActivity()
        handlerFiles = HandlerFiles(ctx, activity)
        handlerAlert = HandlerAlert(ctx, activity)

        val userString = handlerFiles.readFile(getString(R.string.user_file))
        // user is only assigned when the stored user file has content; onViewCreated and
        // validateCode read it later.
        if (userString.isNotEmpty()) {
            user = Gson().fromJson(userString, User::class.java)
        }

        // With this off, back presses and outside taps cannot close the dialog, so only a correct
        // PIN or logout leaves it.
        isCancelable = false

        sharedElementEnterTransition = MaterialContainerTransform()

        return inflater.inflate(R.layout.fragment_pin, container, false)
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogTheme
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = view.findViewById(R.id.title)
        logoutBtn = view.findViewById(R.id.pinLogoutBtn)
        pinField1 = view.findViewById(R.id.pin_1)
        pinField2 = view.findViewById(R.id.pin_2)
        pinField3 = view.findViewById(R.id.pin_3)
        pinField4 = view.findViewById(R.id.pin_4)
        errorTxt = view.findViewById(R.id.pin_error)

        pinFields = arrayOf(pinField1, pinField2, pinField3, pinField4)

        if (isFromSplash) {
            title.text = getString(R.string.pin_text)
        } else {
            title.text = getString(R.string.idle_text)
        }

        logoutBtn.setOnClickListener {
            // If the host is not a BaseActivity or its logout throws, the fallback below deletes
            // the saved user file and the broiler folder itself, then opens the login screen,
            // finishes the host and closes the dialog.
            try {
                (activity as BaseActivity).logout()
            } catch (e: Exception) {
                handlerFiles.deleteFile(getString(R.string.user_file))
                handlerFiles.deleteFile(getString(R.string.broiler_folder))

                val intent = Intent(ctx, ActivityLogin::class.java)
                startActivity(intent)
                activity.finish()
                dialog?.dismiss()
            }
        }

        keyboard = view.findViewById(R.id.keyboard)
        keyboard.verificationCode = user.verifyCode
        // The keyboard is given the fields in display order, starting at index 0.
        keyboard.registerEditText(pinFields, 0)

        // Validate the PIN shortly after the last digit changes
        pinField4.addTextChangedListener(object : TextWatcher {
            var handler: Handler = Handler(Looper.getMainLooper())
            var workRunnable: Runnable = Runnable {}

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Cancelling the pending check before posting a new one means rapid edits yield a
                // single validation: a change at 0 ms and another at 50 ms run validateCode once,
                // at about 150 ms.
                handler.removeCallbacks(workRunnable)

                workRunnable = Runnable { validateCode(editable.toString()) }

                handler.postDelayed(workRunnable, 100)
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun validateCode(s: String) {
        // Clearing the fields after a wrong PIN empties pinField4, which fires the watcher again
        // with an empty string; this guard stops that from counting as another failed attempt.
        if (s != "") {
            val code = StringBuilder()
            for (editText in pinFields) {
                // Digits are joined in field order, so fields holding 1, 2, 3 and 4 give "1234"
                // for the comparison.
                code.append(editText.text.toString())
            }

            if (code.toString() == user.verifyCode) {
                if (isFromSplash) {
                    if (user.isOnline) {
                        handlerAlert.setToast(getString(R.string.welcome_back, user.name))
                    } else {
                        handlerAlert.setToast(getString(R.string.no_network_offline))
                    }

                    // The main screen is started from the host, which is then finished, so going
                    // back does not return to the PIN screen.
                    val intent = Intent(activity, ActivityMain::class.java)
                    activity.startActivity(intent)
                    activity.finish()
                } else {
                    // This branch only unlocks the current screen after an idle lock;
                    // keep-screen-on is set before the dialog is removed by a fragment
                    // transaction.
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                    parentFragmentManager.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                            .remove(this)
                            .commit()
                }
            } else {
                resetEditText()
                // The keyboard index is reset along with the re-registration, so the next digit
                // goes into the first field.
                keyboard.fieldIndex = 0
                keyboard.registerEditText(pinFields, 0)
                errorTxt.visibility = View.VISIBLE
                val vibrate = AnimationUtils.loadAnimation(ctx, R.anim.shake)
                errorTxt.startAnimation(vibrate)
            }
        }
    }

    private fun resetEditText() {
        for (editText in pinFields) {
            editText.setText("")
        }
    }
}
