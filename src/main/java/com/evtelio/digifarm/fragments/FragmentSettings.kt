/*
 * Builds the settings screen shown inside ActivityMain. It inflates the layout and fills the
 * profile fields from the activity's user. It then wires the buttons to the PIN and password
 * dialogs, the crash screen, the activity's mode listener and logout. The user's online state is
 * read once at creation to relabel the mode button, while the PIN and password buttons recheck it
 * on every click.
 */
package com.evtelio.digifarm.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityCrash
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.dialogs.DialogChangePassword
import com.evtelio.digifarm.dialogs.DialogChangePin
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.profiles.User
import com.google.android.material.button.MaterialButton

class FragmentSettings : Fragment(), MainActivityFragment {
    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var handlerAlert: HandlerAlert

    private lateinit var profileName: TextView
    private lateinit var profileMail: TextView
    private lateinit var profilePhone: TextView
    private lateinit var changePinBtn: MaterialButton
    private lateinit var changePassBtn: MaterialButton
    private lateinit var changeModeBtn: MaterialButton
    private lateinit var crashLogBtn: MaterialButton
    private lateinit var logoutBtn: Button
    private lateinit var user: User

    override fun getMenuIndex(): Int {
        // Fixed value reported through MainActivityFragment for this screen.
        return 4
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with no parent, so layout params from the container are not applied to the root
        // view.
        val view: View = inflater.inflate(R.layout.fragment_settings, null)
        ctx = requireContext()
        activity = requireActivity()
        handlerAlert = HandlerAlert(ctx, activity)

        // Precondition: the host must be ActivityMain, otherwise this cast throws
        // ClassCastException. The later casts in the click listeners rely on the same host.
        val parentActivity: ActivityMain = activity as ActivityMain
        val actionBar = parentActivity.supportActionBar
        actionBar?.setTitle(getString(R.string.settings))

        profileName = view.findViewById(R.id.profile_name)
        profileMail = view.findViewById(R.id.profile_email)
        profilePhone = view.findViewById(R.id.profile_contact)
        changePinBtn = view.findViewById(R.id.change_pin_btn)
        changePassBtn = view.findViewById(R.id.change_password_btn)
        changeModeBtn = view.findViewById(R.id.set_mode_btn)
        crashLogBtn = view.findViewById(R.id.show_crash_btn)
        logoutBtn = view.findViewById(R.id.logout_btn)

        // Profile text is copied once here, so later changes to the user's fields are not shown
        // until the view is recreated.
        user = parentActivity.user
        profileName.text = user.name
        profileMail.text = user.email
        profilePhone.text = user.contact

        // When online, the mode button keeps the label and icon from the layout.
        if (!user.isOnline) setOffline()

        changePinBtn.setOnClickListener {
            // The online state is checked on each click, so an offline user gets a toast instead
            // of the dialog.
            if (!user.isOnline) handlerAlert.setToast(getString(R.string.offline_change_pin_error))
            else {
                val dialog = DialogChangePin(user)
                dialog.show(childFragmentManager, "dialog_change_pin")
            }
        }
        changePassBtn.setOnClickListener {
            if (!user.isOnline) handlerAlert.setToast(getString(R.string.offline_change_password_error))
            else {
                val dialog = DialogChangePassword(user)
                dialog.show(childFragmentManager, "dialog_change_password")
            }
        }
        // Mode switching is handled by the activity's shared listener rather than by this
        // fragment.
        changeModeBtn.setOnClickListener(parentActivity.modeOnClickListener)
        crashLogBtn.setOnClickListener {
            val intent: Intent = Intent(ctx, ActivityCrash::class.java)
            (activity as ActivityMain).startActivity(intent)
        }
        logoutBtn.setOnClickListener {
            // logout is reached through the BaseActivity type after casting the host.
            val baseActivity: BaseActivity = activity as ActivityMain
            baseActivity.logout()
        }
        return view
    }

    /**
     * Relabels the mode button to offer switching online and swaps its icon. It is called only
     * when the user is offline.
     */
    private fun setOffline() {
        changeModeBtn.text = getString(R.string.activate_online_mode)
        changeModeBtn.setIconResource(R.drawable.icon_online)
    }

    companion object {
        /**
         * Factory that returns a new instance with no arguments.
         */
        fun newInstance(): FragmentSettings {
            return FragmentSettings()
        }
    }
}
