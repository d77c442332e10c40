/*
 * Shows and edits the closing section of a broiler record: observation, action plan and
 * prescription text, a medication list and a grid of general photos. On creation it takes the
 * broiler and preview flag from the hosting ActivityBroilerForm, fills the text fields, and hands
 * the broiler's medication and photo lists to two recycler adapters. addMed, editMed, savePhoto
 * and deletePhoto change those lists and keep each section's visibility in step with its contents.
 * save writes the text and both lists back onto the broiler. The host must be an
 * ActivityBroilerForm, since the casts otherwise throw ClassCastException.
 */
package com.evtelio.digifarm.broiler

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.adapters.MedRecyclerViewAdapter
import com.evtelio.digifarm.adapters.PhotoRecyclerViewAdapter
import com.evtelio.digifarm.dialogs.DialogMed
import com.evtelio.digifarm.handlers.HandlerPhoto
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Medication
import com.evtelio.digifarm.profiles.Photo
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.ArrayList

class BroilerFinalize: Fragment() {

    private lateinit var ctx: Context
    private lateinit var broiler: Broiler
    private lateinit var activity: Activity
    private lateinit var fm: FragmentManager
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerPhoto: HandlerPhoto

    private var isPreview = false

    private lateinit var observationInput: TextInputEditText
    private lateinit var actionPlanInput: TextInputEditText
    private lateinit var prescriptionInput: TextInputEditText
    private lateinit var observationLayout: TextInputLayout
    private lateinit var actionPlanLayout: TextInputLayout
    private lateinit var prescriptionLayout: TextInputLayout

    private lateinit var medList: ArrayList<Medication>
    private lateinit var medRecyclerView: RecyclerView
    private lateinit var medRecyclerViewHeader: LinearLayout
    private lateinit var medButton: Button

    private lateinit var photoList: ArrayList<Photo>
    private lateinit var photoLayout: RelativeLayout
    private lateinit var photoRecyclerView: RecyclerView

    companion object {
        /**
         * Passed to PhotoRecyclerViewAdapter as the category label for every photo this fragment
         * shows.
         */
        const val CATEGORY = "General"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.broiler_finalize, null)

        ctx = requireContext()
        activity = requireActivity()
        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerPhoto = HandlerPhoto(ctx, activity)
        fm = childFragmentManager
        // Reads broiler and isPreview from the host activity each time the view is built, so a
        // recreated view reflects the activity's current values.
        broiler = (activity as ActivityBroilerForm).broiler
        isPreview = ((activity as ActivityBroilerForm).isPreview)

        observationInput = view.findViewById(R.id.observation)
        actionPlanInput = view.findViewById(R.id.action_plan)
        prescriptionInput = view.findViewById(R.id.prescription)
        observationLayout = view.findViewById(R.id.observation_layout)
        actionPlanLayout = view.findViewById(R.id.action_plan_layout)
        prescriptionLayout = view.findViewById(R.id.prescription_layout)

        medRecyclerView = view.findViewById(R.id.medication_recycler_view)
        medRecyclerViewHeader = view.findViewById(R.id.med_recycler_header)
        medButton = view.findViewById(R.id.medication_btn)

        photoRecyclerView = view.findViewById(R.id.photo_recycler_view)
        photoLayout = view.findViewById(R.id.photo_layout)


        observationInput.setText(broiler.observation)
        actionPlanInput.setText(broiler.actionPlan)
        prescriptionInput.setText(broiler.prescription)

        // medList and photoList hold what the broiler returned here; save assigns these same
        // references back.
        medList = broiler.medications
        medRecyclerView.layoutManager = LinearLayoutManager(ctx)
        medRecyclerViewAdapter = MedRecyclerViewAdapter(ctx, activity, medList, this)
        medRecyclerView.adapter = medRecyclerViewAdapter

        photoList = broiler.generalPhotos
        photoRecyclerViewAdapter = PhotoRecyclerViewAdapter(ctx, activity, photoList, CATEGORY)
        // Photos appear three per row.
        photoRecyclerView.layoutManager = GridLayoutManager(ctx, 3)
        photoRecyclerView.adapter = photoRecyclerViewAdapter
        // The photo section starts hidden when there are no photos; savePhoto shows it and
        // deletePhoto hides it again when the last photo goes.
        photoLayout.visibility = if(photoList.isEmpty()) View.GONE else View.VISIBLE

        medButton.setOnClickListener {
            val medDialog = DialogMed()
            medDialog.show(fm, "med_dialog")
            handlerUtilities.hideKeyboard()
        }
        // checkRecyclerHeader reads medRecyclerViewAdapter, so it must run after the adapter is
        // assigned above.
        setFocusChange()
        checkRecyclerHeader()

        // In preview mode everything is locked; this must follow adapter setup because setEditable
        // touches both adapters.
        if(isPreview) setEditable(false)
        (activity as ActivityBroilerForm).load()
        return view
    }

    private lateinit var medRecyclerViewAdapter: MedRecyclerViewAdapter
    /**
     * Shows or hides the medication header and list together from the adapter's item count; with 0
     * items both are GONE, with 1 or more both are VISIBLE.
     */
    fun  checkRecyclerHeader() {
        if(medRecyclerViewAdapter.itemCount == 0){
            medRecyclerViewHeader.visibility = View.GONE
            medRecyclerView.visibility = View.GONE
        } else {
            medRecyclerViewHeader.visibility = View.VISIBLE
            medRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Only ever turns the medication section on, so adding the first item to an empty list reveals
     * it; it never hides anything.
     */
    fun addMed(med: Medication) {
        medRecyclerViewAdapter.updateData(med)
        if(medRecyclerViewHeader.visibility == View.GONE) {
            medRecyclerViewHeader.visibility = View.VISIBLE
            medRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Replaces the entry at pos through the adapter; section visibility is left as it is.
     */
    fun editMed(med: Medication, pos: Int) {
        medRecyclerViewAdapter.editData(med, pos)
    }

    private fun setFocusChange() {
        // On focus loss each field hides the keyboard for its own view and clears focus on its
        // surrounding layout; gaining focus does nothing.
        observationInput.setOnFocusChangeListener { v, b ->
            if(!b) {
                handlerUtilities.hideKeyboard(v)
                observationLayout.clearFocus()
            }
        }
        actionPlanInput.setOnFocusChangeListener { v, b ->
            if(!b) {
                handlerUtilities.hideKeyboard(v)
                actionPlanLayout.clearFocus()
            }
        }
        prescriptionInput.setOnFocusChangeListener { v, b ->
            if(!b) {
                handlerUtilities.hideKeyboard(v)
                prescriptionLayout.clearFocus()
            }
        }
    }

    /**
     * Locks or unlocks every input; the medication button uses INVISIBLE, so it keeps its space in
     * the layout when hidden.
     */
    fun setEditable(isEditable: Boolean) {
        medRecyclerViewAdapter.setEditable(isEditable)
        if(!isEditable){
            medButton.visibility = View.INVISIBLE
            observationInput.isEnabled = false
            actionPlanInput.isEnabled = false
            prescriptionInput.isEnabled = false
            photoRecyclerViewAdapter.isEditable = false
        } else {
            medButton.visibility = View.VISIBLE
            observationInput.isEnabled = true
            actionPlanInput.isEnabled = true
            prescriptionInput.isEnabled = true
            photoRecyclerViewAdapter.isEditable = true
        }
        // Rebinds all photo rows so they pick up the new isEditable flag.
        photoRecyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Appends to the end of the list and redraws the whole grid, revealing the photo section if it
     * was hidden.
     */
    fun savePhoto(photo: Photo) {
        if(photoLayout.visibility == View.GONE) photoLayout.visibility = View.VISIBLE
        photoList.add(photo)
        photoRecyclerViewAdapter.notifyDataSetChanged()
    }

    private lateinit var photoRecyclerViewAdapter: PhotoRecyclerViewAdapter
    /**
     * remove matches by Photo equality; if nothing matches the list is unchanged, but the empty
     * check and redraw still run.
     */
    fun deletePhoto(photo: Photo) {
        photoList.remove(photo)
        if(photoList.isEmpty()) photoLayout.visibility = View.GONE
        photoRecyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Copies the current field text onto the broiler, so an empty field stores an empty string,
     * and reassigns both lists.
     */
    fun save() {
        broiler.observation = observationInput.text.toString()
        broiler.actionPlan = actionPlanInput.text.toString()
        broiler.prescription = prescriptionInput.text.toString()
        broiler.medications = medList
        broiler.generalPhotos = photoList
    }
}
