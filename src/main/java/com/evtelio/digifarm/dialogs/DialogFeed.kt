/*
 * Lets the user pick a feed's source, phase, form and a from-to period, then hands the feed to the
 * parent BroilerGeneral fragment to add or edit. onCreateDialog builds the view and fills the
 * dropdown lists: the period lists with 0 to 50, and the other three from the JSON that
 * initProfiles reads. It also prefills the fields when the feed already has a source. onStart runs
 * once the dialog exists, so it can reach the buttons; it either wires OK to onSubmitFeed or makes
 * every field read-only with a single close button. onSubmitFeed validates the texts and writes
 * them into the same Feed object it was given before calling the parent.
 */
package com.evtelio.digifarm.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evtelio.digifarm.R
import com.evtelio.digifarm.broiler.BroilerGeneral
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.profiles.Feed
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/**
 * feed supplies the prefilled values and is also the object onSubmitFeed changes and passes on.
 * When editable is false, the values are shown read-only and cannot be submitted.
 */
class DialogFeed(
    private val feed: Feed = Feed(),
    private val editable: Boolean = true
) : DialogFragment() {

    /**
     * All lateinit fields are assigned in onCreateDialog or onStart, so any code that reads them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx: Context
    private lateinit var hostActivity: Activity
    private lateinit var handlerFiles: HandlerFiles

    /**
     * These AutoCompleteTextViews act as dropdowns. Their current text, whether picked or
     * prefilled, is what onSubmitFeed reads.
     */
    private lateinit var feedSourceSpinner: AutoCompleteTextView
    private lateinit var feedPhaseSpinner: AutoCompleteTextView
    private lateinit var feedFormSpinner: AutoCompleteTextView
    private lateinit var feedFromSpinner: AutoCompleteTextView
    private lateinit var feedToSpinner: AutoCompleteTextView

    private lateinit var feedSourceLayout: TextInputLayout
    private lateinit var feedPhaseLayout: TextInputLayout
    private lateinit var feedFormLayout: TextInputLayout
    private lateinit var feedFromLayout: TextInputLayout
    private lateinit var feedToLayout: TextInputLayout

    private lateinit var scrollView: ScrollView

    private lateinit var positiveButton: Button
    private lateinit var negativeButton: Button

    /**
     * These lists back the dropdown adapters. They are filled in onCreateDialog and never cleared.
     */
    private val sourceList = ArrayList<String>()
    private val phaseList = ArrayList<String>()
    private val formList = ArrayList<String>()
    private val fromList = ArrayList<String>()
    private val toList = ArrayList<String>()

    /**
     * Set only when the feed arrives with a source. It decides whether onSubmitFeed calls editFeed
     * or addFeed.
     */
    private var isEdit: Boolean = false
    /**
     * Position passed to editFeed. The caller must set it before showing the dialog, otherwise 0
     * is used.
     */
    var holderPos: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system cannot give back this dialog's constructor values when it recreates it, so a
        // recreated dialog closes rather than show the defaults.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        hostActivity = requireActivity()
        val dialogLayout = hostActivity.layoutInflater.inflate(R.layout.dialog_feed, null)
        val builder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        builder.setTitle(getString(R.string.feed_dialog_title))
        handlerFiles = HandlerFiles(ctx, hostActivity)

        scrollView = dialogLayout.findViewById(R.id.scroll_view)
        feedSourceLayout = dialogLayout.findViewById(R.id.feed_source_layout)
        feedPhaseLayout = dialogLayout.findViewById(R.id.feed_phase_layout)
        feedFormLayout = dialogLayout.findViewById(R.id.feed_form_layout)
        feedFromLayout = dialogLayout.findViewById(R.id.feed_period_from_layout)
        feedToLayout = dialogLayout.findViewById(R.id.feed_period_to_layout)
        feedSourceSpinner = dialogLayout.findViewById(R.id.feed_source)
        feedPhaseSpinner = dialogLayout.findViewById(R.id.feed_phase)
        feedFormSpinner = dialogLayout.findViewById(R.id.feed_form)
        feedFromSpinner = dialogLayout.findViewById(R.id.feed_period_from)
        feedToSpinner = dialogLayout.findViewById(R.id.feed_period_to)

        // The range is inclusive, giving 51 entries "0" through "50" in each period list.
        for (num in 0..50) {
            fromList.add(num.toString())
            toList.add(num.toString())
        }

        // A feed that already has a source is being edited rather than added
        if (feed.source.isNotEmpty()) {
            isEdit = true
            feedSourceSpinner.setText(feed.source)
            feedPhaseSpinner.setText(feed.phase)
            feedFormSpinner.setText(feed.form)
            // Periods are shown as text so they match the list entries, for example periodFrom 7
            // becomes "7".
            feedFromSpinner.setText(feed.periodFrom.toString())
            feedToSpinner.setText(feed.periodTo.toString())
        }

        // Fills the source, phase and form lists before the adapters below wrap them.
        initProfiles()
        val sourceAdapter = ArrayAdapter(
            ctx,
            R.layout.list_dropdown,
            sourceList
        )
        val phaseAdapter = ArrayAdapter(
            ctx,
            R.layout.list_dropdown,
            phaseList
        )
        val formAdapter = ArrayAdapter(
            ctx,
            R.layout.list_dropdown,
            formList
        )
        val fromAdapter = ArrayAdapter(
            ctx,
            R.layout.list_dropdown,
            fromList
        )
        val toAdapter = ArrayAdapter(
            ctx,
            R.layout.list_dropdown,
            toList
        )
        feedSourceSpinner.setAdapter(sourceAdapter)
        feedPhaseSpinner.setAdapter(phaseAdapter)
        feedFormSpinner.setAdapter(formAdapter)
        feedFromSpinner.setAdapter(fromAdapter)
        feedToSpinner.setAdapter(toAdapter)

        // A null listener stops AlertDialog from closing on its own. The real handler is attached
        // in onStart, so a failed validation leaves the dialog open.
        builder.setPositiveButton(getString(R.string.ok).uppercase(), null)
        builder.setNegativeButton(getString(R.string.cancel).uppercase()) { dialog, _ -> dialog.dismiss() }
        builder.setView(dialogLayout)
        // Picking an item removes any error that onSubmitFeed set on this field and drops the
        // focus.
        feedSourceSpinner.setOnItemClickListener { _, _, _, _ ->
            feedSourceLayout.isErrorEnabled = false
            feedSourceLayout.clearFocus()
        }
        feedPhaseSpinner.setOnItemClickListener { _, _, _, _ ->
            feedPhaseLayout.isErrorEnabled = false
            feedPhaseLayout.clearFocus()
        }
        feedFormSpinner.setOnItemClickListener { _, _, _, _ ->
            feedFormLayout.isErrorEnabled = false
            feedFormLayout.clearFocus()
        }
        // Both period errors are cleared because the from-greater-than-to check marks both fields
        // at once.
        feedFromSpinner.setOnItemClickListener { _, _, _, _ ->
            feedFromLayout.isErrorEnabled = false
            feedToLayout.isErrorEnabled = false
            feedFromLayout.clearFocus()
        }
        feedToSpinner.setOnItemClickListener { _, _, _, _ ->
            feedFromLayout.isErrorEnabled = false
            feedToLayout.isErrorEnabled = false
            feedToLayout.clearFocus()
        }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Buttons exist only once the dialog is shown, which is why they are fetched here and not
        // in onCreateDialog.
        val dialog = dialog as AlertDialog
        dialog.setCanceledOnTouchOutside(false)
        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
        negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE)

        // This runs on every onStart, so every field and button is set back to match editable each
        // time the dialog becomes visible again.
        if (editable) {
            feedSourceSpinner.isEnabled = true
            feedSourceLayout.isEndIconVisible = true
            feedPhaseSpinner.isEnabled = true
            feedPhaseLayout.isEndIconVisible = true
            feedFormSpinner.isEnabled = true
            feedFormLayout.isEndIconVisible = true
            feedFromSpinner.isEnabled = true
            feedFromLayout.isEndIconVisible = true
            feedToSpinner.isEnabled = true
            feedToLayout.isEndIconVisible = true
            positiveButton.setOnClickListener { onSubmitFeed(dialog) }
            negativeButton.visibility = View.VISIBLE
        } else {
            feedSourceSpinner.isEnabled = false
            feedSourceLayout.isEndIconVisible = false
            feedPhaseSpinner.isEnabled = false
            feedPhaseLayout.isEndIconVisible = false
            feedFormSpinner.isEnabled = false
            feedFormLayout.isEndIconVisible = false
            feedFromSpinner.isEnabled = false
            feedFromLayout.isEndIconVisible = false
            feedToSpinner.isEnabled = false
            feedToLayout.isEndIconVisible = false
            // The positive button becomes a close button and the negative one is hidden, leaving
            // one way out.
            positiveButton.text = getString(R.string.close)
            positiveButton.setOnClickListener { dialog.dismiss() }
            negativeButton.visibility = View.GONE

            // Read-only mode writes the feed's values here too, even when the source is empty and
            // onCreateDialog skipped prefilling.
            feedSourceSpinner.setText(feed.source)
            feedPhaseSpinner.setText(feed.phase)
            feedFormSpinner.setText(feed.form)
            feedFromSpinner.setText(feed.periodFrom.toString())
            feedToSpinner.setText(feed.periodTo.toString())
        }
    }

    /**
     * when stops at the first empty field, checking source, phase, form, from, then to. If source
     * and form are both empty, only source is flagged; form is flagged on the next press.
     */
    private fun onSubmitFeed(dialog: AlertDialog) {
        var valid = true
        val source = feedSourceSpinner.text.toString()
        val phase = feedPhaseSpinner.text.toString()
        val form = feedFormSpinner.text.toString()
        val from = feedFromSpinner.text.toString()
        val to = feedToSpinner.text.toString()

        when {
            source == "" -> {
                valid = false
                feedSourceLayout.error = getString(R.string.feed_source_validation)
                // post waits until the error has been laid out, so the scroll target's top
                // includes it.
                scrollView.post { scrollView.smoothScrollTo(0, feedSourceLayout.top) }
            }
            phase == "" -> {
                valid = false
                feedPhaseLayout.error = getString(R.string.feed_phase_validation)
                scrollView.post { scrollView.smoothScrollTo(0, feedPhaseLayout.top) }
            }
            form == "" -> {
                valid = false
                feedFormLayout.error = getString(R.string.feed_form_validation)
                scrollView.post { scrollView.smoothScrollTo(0, feedFormLayout.top) }
            }
            from == "" -> {
                valid = false
                // A single space marks the field as an error without showing a message.
                feedFromLayout.error = " "
                scrollView.post { scrollView.smoothScrollTo(0, feedFromLayout.top) }
            }
            to == "" -> {
                valid = false
                feedToLayout.error = " "
                scrollView.post { scrollView.smoothScrollTo(0, feedToLayout.top) }
            }
        }

        // This check runs on its own, after the empty-field checks. For from "10" and to "5", 10 >
        // 5, so both fields are flagged and nothing is saved; equal values pass.
        if ((from != "" && to != "") && (from.toInt() > to.toInt())) {
            valid = false
            feedFromLayout.error = " "
            feedToLayout.error = " "
        }

        if (valid) {
            // The fields are written into the same Feed instance the dialog received, so the
            // parent gets that object, not a copy.
            feed.source = source
            feed.phase = phase
            feed.form = form
            feed.periodFrom = from.toInt()
            feed.periodTo = to.toInt()

            // parentFragment must be a BroilerGeneral, meaning the dialog must be shown from that
            // fragment's child fragment manager. Otherwise the cast throws.
            if (isEdit) {
                (parentFragment as BroilerGeneral).editFeed(feed, holderPos)
            } else {
                (parentFragment as BroilerGeneral).addFeed(feed)
            }
            // The dialog is dismissed only after the parent has been told, and only when every
            // check passed.
            dialog.dismiss()
        }
    }

    /**
     * Reads the general file through HandlerFiles and parses it as JSON. The file must hold the
     * arrays FEED_SOURCE, FEED_PHASE and FEED_FORM of objects with a "name" string; JSONObject
     * throws if any of these is missing.
     */
    private fun initProfiles() {
        val data = handlerFiles.readFile(getString(R.string.general_file))
        val json = JSONObject(data)

        val tempSource = json.getJSONArray("FEED_SOURCE")
        // Names are added in file order, which becomes the order of the dropdown.
        for (i in 0 until tempSource.length()) {
            sourceList.add(tempSource.getJSONObject(i).getString("name"))
        }
        val tempPhase = json.getJSONArray("FEED_PHASE")
        for (i in 0 until tempPhase.length()) {
            phaseList.add(tempPhase.getJSONObject(i).getString("name"))
        }
        val tempForm = json.getJSONArray("FEED_FORM")
        for (i in 0 until tempForm.length()) {
            formList.add(tempForm.getJSONObject(i).getString("name"))
        }
    }
}
