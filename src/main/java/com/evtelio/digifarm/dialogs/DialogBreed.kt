/*
 * Shows a dialog for adding or editing one breed entry and passes the result to ActivityCycleForm.
 * onCreateDialog builds the views, fills the breed and DOC source lookups through initProfiles,
 * and pre-fills the fields when the Breed it was given has a name. onStart takes over the OK
 * button: it checks the fields, turns the chosen names into ids and codes through breedMap and
 * docMap, writes them onto the Breed, and calls editBreed or addBreed. The button is taken over in
 * onStart because AlertDialog.getButton only returns the button after the dialog has been shown.
 * The host activity is always cast to ActivityCycleForm, so this dialog works only inside that
 * activity.
 */
package com.evtelio.digifarm.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.SingleLineTransformationMethod
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ScrollView
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityCycleForm
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Breed
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/**
 * A default empty Breed puts the dialog in add mode, while a Breed with a name puts it in edit
 * mode.
 */
class DialogBreed(private var breed: Breed = Breed()) : DialogFragment() {

	/**
	 * This is only read in edit mode, where it is passed to editBreed. It stays 0 unless set from
	 * outside.
	 */
	var holderPos: Int = 0

	private lateinit var ctx: Context
	private lateinit var activity: Activity
	private lateinit var handlerUtilities: HandlerUtilities
	private lateinit var handlerFiles: HandlerFiles

	private lateinit var positiveButton: Button

	private lateinit var scrollView: ScrollView
	private lateinit var breedNameLayout: TextInputLayout
	private lateinit var quantityLayout: TextInputLayout
	private lateinit var quantityInput: TextInputEditText
	private lateinit var weightInput: TextInputEditText
	private lateinit var weightLayout: TextInputLayout
	private lateinit var docSourceLayout: TextInputLayout
	private lateinit var sexLayout: TextInputLayout

	private lateinit var breedNameSpinner: AutoCompleteTextView
	private lateinit var docSourceSpinner: AutoCompleteTextView
	private lateinit var sexSpinner: AutoCompleteTextView

	/**
	 * Maps each breed display name to its "id" and "code" strings from the profile file. If two
	 * entries share a name, the later one's values win, but the dropdown still lists the name
	 * twice.
	 */
	private val breedMap = HashMap<String, HashMap<String, String>>()
	/**
	 * The same name-to-id-and-code lookup as breedMap, but for DOC sources.
	 */
	private val docMap = HashMap<String, HashMap<String, String>>()
	private val breedNameList = ArrayList<String>()
	private val docSourceList = ArrayList<String>()
	private val sexList = ArrayList<String>()

	/**
	 * Set in onCreateDialog and read by the OK handler to choose between editBreed and addBreed.
	 */
	private var isEdit = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The system cannot give back this dialog's constructor values when it recreates it, so a
		// recreated dialog closes rather than show the defaults.
		if (savedInstanceState != null) dismiss()
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        ctx = requireContext()
        activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_breed, null)
        val dialogBuilder =
            MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        dialogBuilder.setTitle(getString(R.string.breed_dialog_title))

        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerFiles = HandlerFiles(ctx, activity)

        scrollView = view.findViewById(R.id.scroll_view)
        breedNameLayout = view.findViewById(R.id.breed_name_layout)
        quantityLayout = view.findViewById(R.id.quantity_layout)
        quantityInput = view.findViewById(R.id.quantity)
        docSourceLayout = view.findViewById(R.id.doc_source_layout)
        sexLayout = view.findViewById(R.id.sex_layout)
        weightLayout = view.findViewById(R.id.weight_layout)
        weightInput = view.findViewById(R.id.weight)
        breedNameSpinner = view.findViewById(R.id.breed_name)
        docSourceSpinner = view.findViewById(R.id.doc_source)
        sexSpinner = view.findViewById(R.id.sex)

        quantityInput.transformationMethod = SingleLineTransformationMethod.getInstance()
        weightInput.transformationMethod = SingleLineTransformationMethod.getInstance()

        // This must run before the adapters below are created, because they are built over the
        // lists it fills.
        initProfiles()

        // A named breed means an existing entry is being edited
        if (breed.name.isNotEmpty()) {
            isEdit = true
            // The edit goes into a copy, so the list's own entry changes only once editBreed accepts it
            breed = breed.copy()
            breedNameSpinner.setText(breed.name)
            docSourceSpinner.setText(breed.docName)
            // Numbers are shown as plain text, so a stored weight of 0 appears as "0" rather than
            // an empty field.
            quantityInput.setText(breed.quantity.toString())
            sexSpinner.setText(breed.sex)
            weightInput.setText(breed.weight.toString())
        }

        breedNameSpinner.setAdapter(
            ArrayAdapter(
                ctx, R.layout.list_dropdown, breedNameList
            )
        )

        docSourceSpinner.setAdapter(
            ArrayAdapter(
                ctx, R.layout.list_dropdown_2, docSourceList
            )
        )

        sexSpinner.setAdapter(
            ArrayAdapter(
                ctx, R.layout.list_dropdown, sexList
            )
        )

        // The null listeners are placeholders, and onStart replaces the OK button's click
        // handling.
        dialogBuilder.setPositiveButton(getString(R.string.ok).uppercase(), null)
        dialogBuilder.setNegativeButton(getString(R.string.cancel).uppercase(), null)
        dialogBuilder.setView(view)

        // Focusing quantity clears any earlier validation error on it, and leaving it hides the
        // keyboard.
        quantityInput.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                quantityLayout.isErrorEnabled = false
            } else {
                handlerUtilities.hideKeyboard(v)
                quantityLayout.clearFocus()
            }
        }

        // Weight is never flagged as an error, so leaving it only hides the keyboard.
        weightInput.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                weightLayout.clearFocus()
                handlerUtilities.hideKeyboard(v)
            }
        }

        // Picking an item clears that field's error. The same applies to the two dropdowns below.
        breedNameSpinner.setOnItemClickListener { _, _, _, _ ->
            breedNameLayout.isErrorEnabled = false
            breedNameLayout.clearFocus()
        }

        docSourceSpinner.setOnItemClickListener { _, _, _, _ ->
            docSourceLayout.isErrorEnabled = false
            docSourceLayout.clearFocus()
        }

        sexSpinner.setOnItemClickListener { _, _, _, _ ->
            sexLayout.isErrorEnabled = false
            sexLayout.clearFocus()
        }

        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        val alertDialog = dialog as AlertDialog?
        alertDialog!!.setCanceledOnTouchOutside(false)

        positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)

        // The fields are enabled again each time the dialog starts.
        breedNameSpinner.isEnabled = true
        breedNameLayout.isEndIconVisible = true
        docSourceSpinner.isEnabled = true
        docSourceLayout.isEndIconVisible = true
        quantityInput.isEnabled = true
        // Own click handler so the dialog stays open when validation fails
        positiveButton.setOnClickListener {

            var hasInputs = true

            val breedName = breedNameSpinner.text.toString()
            val docSource = docSourceSpinner.text.toString()
            val sex = sexSpinner.text.toString()
            val weight = weightInput.text.toString()
            val quantity = quantityInput.text.toString()

            // The checks run in order: name, DOC source, sex, then quantity. Only the first empty
            // field gets an error and is scrolled to. For example, if name and quantity are both
            // empty, only name is flagged, and quantity is flagged on the next press. Weight is
            // optional.
            if (breedName == "") {
                hasInputs = false
                breedNameLayout.error = getString(R.string.breed_name_validation)
                // Posting the scroll lets it run after the view has been laid out again with the
                // new error text.
                scrollView.post {
                    scrollView.smoothScrollTo(0, breedNameLayout.top)
                }
            } else if (docSource == "") {
                hasInputs = false
                docSourceLayout.error = getString(R.string.doc_source_validation)
                scrollView.post {
                    scrollView.smoothScrollTo(0, docSourceLayout.top)
                }
            } else if (sex == "") {
                hasInputs = false
                sexLayout.error = getString(R.string.sex_validation)
                scrollView.post {
                    scrollView.smoothScrollTo(0, sexLayout.top)
                }
            } else if (quantity == "") {
                hasInputs = false
                quantityLayout.error = getString(R.string.quantity_validation)
                scrollView.post {
                    scrollView.smoothScrollTo(0, quantityLayout.top)
                }
            }

            if (hasInputs) {
                // The ids and codes are found by the exact text in each field, which is the
                // display name from the profile file.
                breed.id = breedMap[breedName]!!["id"]!!.toInt()
                breed.docId = docMap[docSource]!!["id"]!!.toInt()
                breed.code = breedMap[breedName]!!["code"]!!
                breed.docCode = docMap[docSource]!!["code"]!!
                breed.name = breedName
                breed.docName = docSource
                breed.sex = sex
                // An empty weight is stored as 0, and "12" is stored as 12.
                breed.weight = if (weight.isEmpty()) 0 else weight.toInt()
                breed.quantity = quantity.toInt()

                // In edit mode the filled copy goes back with holderPos. Otherwise it is added as
                // a new entry.
                if (isEdit) {
                    (activity as ActivityCycleForm).editBreed(breed, this.holderPos)
                } else {
                    (activity as ActivityCycleForm).addBreed(breed)
                }

                // The dialog closes only after every required field passed and the activity was
                // called.
                alertDialog.dismiss()
            }

        }
    }

    // Fills the breed, DOC source and sex choices from the general profile file
    private fun initProfiles() {

        // The file is parsed as one JSON object, and getJSONArray throws if either the BREED_TYPE
        // or DOC_SOURCES key is missing.
        val profileStr = handlerFiles.readFile(getString(R.string.general_file))

        val profileObj = JSONObject(profileStr)

        val breedArray = profileObj.getJSONArray("BREED_TYPE")
        for (i in 0 until breedArray.length()) {
            val breedObject = breedArray.getJSONObject(i)
            val breedId = breedObject.getString("id")
            val breedCode = breedObject.getString("code")
            val breedName = breedObject.getString("name")
            val tempMap = HashMap<String, String>()
            tempMap["id"] = breedId
            tempMap["code"] = breedCode
            // The dropdown shows breeds in the order they appear in the file.
            breedNameList.add(breedName)
            breedMap[breedName] = tempMap
        }

        val docSourceArray = profileObj.getJSONArray("DOC_SOURCES")
        for (i in 0 until docSourceArray.length()) {
            val docSourceObject = docSourceArray.getJSONObject(i)
            val docId = docSourceObject.getString("id")
            val docCode = docSourceObject.getString("code")
            val docSourceName = docSourceObject.getString("name")
            val tempMap = HashMap<String, String>()
            tempMap["id"] = docId
            tempMap["code"] = docCode
            docSourceList.add(docSourceName)
            docMap[docSourceName] = tempMap
        }

        // The sex choices come from string resources, not the profile file, so they have no id or
        // code. The chosen text itself is stored on the Breed.
        sexList.add(getString(R.string.breed_male))
        sexList.add(getString(R.string.breed_female))
        sexList.add(getString(R.string.breed_as_hatch))
    }
}
