/*
 * Shows and edits the samplings of the broiler held by the host ActivityBroilerForm. onCreateView
 * reads the broiler and preview flag from the host, binds the views and gives the broiler's
 * samplings list to a recycler adapter along with this fragment. The one button either opens a
 * DialogSampling for editing or, in preview, starts ActivitySampling for the broiler. setEditable
 * switches the button's label, its listener and the adapter's mode together. addSampling and
 * deleteSampling keep the card's visibility in step with the list, and save writes the list back
 * to the broiler.
 */
package com.evtelio.digifarm.broiler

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
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.activities.ActivitySampling
import com.evtelio.digifarm.adapters.SamplingRecyclerViewAdapter
import com.evtelio.digifarm.dialogs.DialogSampling
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Sampling
import com.google.android.material.card.MaterialCardView

class BroilerSampling : Fragment() {

    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var fm: FragmentManager
    private lateinit var broiler: Broiler
    private lateinit var handlerAlert: HandlerAlert
    private lateinit var samplingList: ArrayList<Sampling>
    private lateinit var noItemText: TextView
    private lateinit var samplingButton: Button
    private lateinit var cardView: MaterialCardView
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: SamplingRecyclerViewAdapter
    private lateinit var samplingDialogListener: View.OnClickListener
    private lateinit var samplingActivityListener: View.OnClickListener

    private var isPreview = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.broiler_sampling, null)

        ctx = requireContext()
        activity = requireActivity()
        fm = childFragmentManager
        handlerAlert = HandlerAlert(ctx, activity)
        // Both casts throw ClassCastException if this fragment is hosted by any activity other
        // than ActivityBroilerForm.
        broiler = (activity as ActivityBroilerForm).broiler
        isPreview = (activity as ActivityBroilerForm).isPreview

        noItemText = view.findViewById(R.id.no_item_text)
        samplingButton = view.findViewById(R.id.sampling_btn)
        cardView = view.findViewById(R.id.sampling_layout)
        recyclerView = view.findViewById(R.id.recycler_view)

        // The adapter and save both use this same list reference, so save writes back the list
        // object the adapter was given.
        samplingList = broiler.samplings

        // Edit mode: the button opens the sampling dialog
        samplingDialogListener = View.OnClickListener {
            val samplingDialog = DialogSampling()
            samplingDialog.show(fm, "sampling_dialog")
        }

        // Preview mode: the button opens the sampling activity for this broiler
        samplingActivityListener = View.OnClickListener {
            val intent = Intent(ctx, ActivitySampling::class.java)
            intent.putExtra("CycleId", broiler.cycleId)
            intent.putExtra("BroilerId", broiler.id)
            activity.startActivity(intent)
        }

        // The edit listener is the default; setEditable(false) below replaces it when the form is
        // in preview.
        samplingButton.setOnClickListener(samplingDialogListener)

        recyclerViewAdapter = SamplingRecyclerViewAdapter(ctx, activity, samplingList, this)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // This must run after the adapter is assigned, because setEditable sets
        // recyclerViewAdapter.isEditable and would throw UninitializedPropertyAccessException
        // earlier.
        if (isPreview) setEditable(false)

        // With no samplings, the card keeps the visibility it was inflated with.
        if (samplingList.isNotEmpty()) cardView.visibility = View.VISIBLE

        (activity as ActivityBroilerForm).load()

        return view
    }

    fun addSampling(samplingType: String) {
        val samplingObj = Sampling(samplingType)

        // The first added sampling shows the card and hides the empty-state text before the item
        // reaches the adapter.
        if (cardView.visibility == View.GONE) cardView.visibility = View.VISIBLE

        if (noItemText.visibility == View.VISIBLE) noItemText.visibility = View.GONE

        recyclerViewAdapter.updateData(samplingObj)
    }

    fun deleteSampling() {
        // Removes nothing itself; it only hides the card once the adapter reports zero items.
        if (recyclerViewAdapter.itemCount == 0) cardView.visibility = View.GONE
    }

    fun setEditable(isEditable: Boolean) {
        if (isEditable) {
            samplingButton.text = getString(R.string.add_sampling_button)
            recyclerViewAdapter.isEditable = true
            samplingButton.setOnClickListener(samplingDialogListener)

            if (noItemText.visibility == View.VISIBLE) noItemText.visibility = View.GONE
            if (samplingButton.visibility == View.GONE) samplingButton.visibility = View.VISIBLE
        } else {
            samplingButton.text = getString(R.string.documents_button)
            recyclerViewAdapter.isEditable = false
            // In preview with an empty list, the button is hidden and the empty text is shown, so
            // ActivitySampling cannot be opened from here.
            if (samplingList.isEmpty()) {
                noItemText.visibility = View.VISIBLE
                samplingButton.visibility = View.GONE
            }
            samplingButton.setOnClickListener(samplingActivityListener)
        }

        // Full refresh so that every visible row is redrawn with the new isEditable value.
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Reassigns the list that the adapter was given, with any samplings added or removed through
     * it.
     */
    fun save() {
        //Save data
        broiler.samplings = samplingList
    }
}
