/*
 * Shows a Material alert dialog for adding or editing one vaccine entry: a name, an administering
 * age, a route of administration and a remark. onCreateDialog inflates the form, loads the route
 * names through initProfiles, fills the fields when the given Vaccine already has a name, and
 * builds the dialog. onStart then gives the OK button a handler that checks the inputs. On valid
 * input it writes the values into that same Vaccine object and passes it to the host
 * ActivityCycleForm, through editVaccine with holderPos when editing or through addVaccine
 * otherwise.
 */
package com.evtelio.digifarm.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityCycleForm
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Vaccine
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import java.util.ArrayList

@Suppress("DEPRECATION")
class DialogVaccine(
    private var vaccine: Vaccine = Vaccine()
) : DialogFragment() {
    private lateinit var ctx: Context
    /**
     * Set in onCreateDialog and later cast to ActivityCycleForm when OK succeeds, so the dialog
     * must be hosted by that activity.
     */
    private lateinit var activity: Activity
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles
    /**
     * Used only when editing, as the position passed to editVaccine; it stays 0 unless set from
     * outside.
     */
    var holderPos = 0
    /**
     * Set in onCreateDialog and read when OK succeeds, to choose between editVaccine and
     * addVaccine.
     */
    private var isEdit = false

    private lateinit var scrollView: ScrollView
    private lateinit var vaccineNameLayout: TextInputLayout
    private lateinit var vaccineNameInput: TextInputEditText
    private lateinit var administerAgeLayout: TextInputLayout
    private lateinit var administerAgeSpinner: AutoCompleteTextView
    private lateinit var administerRouteLayout: TextInputLayout
    private lateinit var administerRouteSpinner: AutoCompleteTextView
    private lateinit var remarkLayout: TextInputLayout
    private lateinit var remarkInput: TextInputEditText

    private lateinit var positiveButton: Button
    private lateinit var negativeButton: Button

    /**
     * Filled in onCreateDialog with the age choices, which are strings so they can back a
     * dropdown.
     */
    private val administerAgeList: ArrayList<String> = arrayListOf()
    /**
     * Filled by initProfiles with the route names from the general file.
     */
    private val routeList: ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system cannot give back this dialog's constructor values when it recreates it, so a
        // recreated dialog closes rather than show the defaults.
        if (savedInstanceState != null) dismiss()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        /*INFLATE VIEW*/
        ctx = requireContext()
        activity = requireActivity()
        val inflater: LayoutInflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_vaccine, null)
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        dialogBuilder.setTitle(getString(R.string.vaccine_dialog_title))
        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerFiles = HandlerFiles(ctx, activity)

        /*========================================*/

        /*INIT UI*/
        scrollView = view.findViewById(R.id.scroll_view)
        vaccineNameLayout = view.findViewById(R.id.vac_name_layout)
        vaccineNameInput = view.findViewById(R.id.vaccine_name)
        administerAgeLayout = view.findViewById(R.id.administer_age_layout)
        administerRouteLayout = view.findViewById(R.id.administer_route_layout)
        remarkLayout = view.findViewById(R.id.remark_layout)
        remarkInput = view.findViewById(R.id.remark)

        administerAgeSpinner = view.findViewById(R.id.administer_age)
        administerRouteSpinner = view.findViewById(R.id.administer_route)

        // Adds 51 entries, "0" through "50".
        for (i in 0 until 51) administerAgeList.add(i.toString())

        // Fills routeList, which the route adapter below is built from.
        initProfiles()

        // A non-empty name marks an existing entry to edit; an empty name leaves the form blank
        // for adding.
        if (vaccine.name.isNotEmpty()) {
            isEdit = true
            vaccineNameInput.setText(vaccine.name)
            // The age is shown as text, for example 12 becomes "12", which matches an entry in the
            // age dropdown.
            administerAgeSpinner.setText(vaccine.age.toString())
            administerRouteSpinner.setText(vaccine.administerRoute)
            remarkInput.setText(vaccine.remark)
        }

        val dataAdapter = ArrayAdapter(ctx, R.layout.list_dropdown, administerAgeList)
        administerAgeSpinner.setAdapter(dataAdapter)

        val routeAdapter = ArrayAdapter(ctx, R.layout.list_dropdown, routeList)
        administerRouteSpinner.setAdapter(routeAdapter)

        /*========================================*/

        /*CREATE DIALOG*/
        val okString = getString(R.string.ok).uppercase()
        // Any click listener given through the builder is followed by the dialog closing itself.
        // The button therefore starts with no listener, and onStart attaches the handler to the
        // button directly.
        dialogBuilder.setPositiveButton(okString,null)
        val cancelString = getString(R.string.cancel).uppercase()
        dialogBuilder.setNegativeButton(cancelString) { dialog, _ ->
            dialog.dismiss()
        }

        dialogBuilder.setView(view)

        /*Edit focus event*/
        vaccineNameInput.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) vaccineNameLayout.isErrorEnabled = false
            else {
                // Hides the keyboard when the name field loses focus.
                handlerUtilities.hideKeyboard(v)
                vaccineNameLayout.clearFocus()
            }
        }
        // Picking an age clears any error left by a failed OK press.
        administerAgeSpinner.setOnItemClickListener { _, _, _, _ ->
            administerAgeLayout.isErrorEnabled = false
            administerAgeLayout.clearFocus()
        }
        // Picking a route clears its validation error in the same way.
        administerRouteSpinner.setOnItemClickListener { _, _, _, _ ->
            administerRouteLayout.isErrorEnabled = false
            administerRouteLayout.clearFocus()
        }
        remarkInput.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                handlerUtilities.hideKeyboard(v)
                remarkInput.clearFocus()
            }
        }

        /*========================================*/
        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        // The dialog has been shown by the time onStart runs, so its buttons exist and can be
        // fetched.
        val dialog = dialog as AlertDialog
        // Touching outside the dialog does not close it, so typed input is not lost that way.
        dialog.setCanceledOnTouchOutside(false)
        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
        negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE)
        val okListener = View.OnClickListener {
            var hasInputs = true
            val vaccineName= vaccineNameInput.text.toString()
            val administerAge= administerAgeSpinner.text.toString()
            val administerRoute= administerRouteSpinner.text.toString()
            val remark = remarkInput.text.toString()

            // Only the first empty field is flagged. For example, with a name entered and the age
            // empty, only the age error is shown, and the route is not checked until an age is
            // given.
            if (vaccineName == "") {
                hasInputs = false
                vaccineNameLayout.error = getString(R.string.vaccine_name_validation)
                // The scroll is posted so it runs after the error text has been laid out.
                scrollView.post{scrollView.smoothScrollTo(0, vaccineNameLayout.top)}
            } else if (administerAge == "") {
                hasInputs = false
                administerAgeLayout.error = getString(R.string.vaccine_age_validation)
                scrollView.post{scrollView.smoothScrollTo(0, administerAgeLayout.top)}
            } else if (administerRoute == "") {
                hasInputs = false
                administerRouteLayout.error = getString(R.string.vaccine_route_validation)
                scrollView.post{scrollView.smoothScrollTo(0, administerRouteLayout.top)}
            }
            if (hasInputs) {
                // Writes into the Vaccine passed to the constructor, so the object handed to the
                // activity is that same instance.
                vaccine.name = vaccineName
                // Converts the age text to a number, for example "7" becomes 7.
                vaccine.age = administerAge.toInt()
                vaccine.administerRoute = administerRoute
                vaccine.remark = remark
                if (isEdit) (activity as ActivityCycleForm).editVaccine(vaccine, holderPos)
                else (activity as ActivityCycleForm).addVaccine(vaccine)
                // The dialog closes only on this path. A failed check leaves it open with the
                // error showing.
                dialog.dismiss()
            }
        }

        //Set the click handler directly so the dialog only closes on valid input
        positiveButton.setOnClickListener(okListener)
    }

    //Initialize vaccine profiles
    private fun initProfiles() {
        // Reads the general file as a JSON object. It must hold a ROUTE_OF_ADMINISTRATION array of
        // objects, each with a "name" field.
        val profileJson = handlerFiles.readFile(getString(R.string.general_file))
        val profiles = JSONObject(profileJson)

        // The org.json getters throw JSONException when the key is missing or has the wrong type.
        val administeringRouteArray = profiles.getJSONArray("ROUTE_OF_ADMINISTRATION")
        for (i in 0 until administeringRouteArray.length())
            routeList.add(administeringRouteArray.getJSONObject(i).getString("name"))
    }
}
