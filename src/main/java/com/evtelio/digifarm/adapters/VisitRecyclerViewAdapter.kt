/*
 * Lists broiler visits in a RecyclerView and lets the user act on one. Each row looks up its
 * customer, farm, house and cycle in the parent fragment's maps, keyed by the broiler id, and
 * shows the visit date in day-first form. Tapping a row opens a dialog with two buttons. One opens
 * the cycle's PDF report through a chooser. The other saves the broiler as JSON to a file and then
 * starts the broiler form in visit mode.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.fragments.FragmentVisits
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Customer
import com.evtelio.digifarm.profiles.Cycle
import com.evtelio.digifarm.profiles.Farm
import com.evtelio.digifarm.profiles.House
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The adapter reads dataSet directly, so any change to the list must be followed by a RecyclerView
 * notify call before the rows refresh.
 */
class VisitRecyclerViewAdapter(
    var dataSet : ArrayList<Broiler>,
    var ctx: Context,
    var activity: Activity,
    var parentFragment: FragmentVisits
) : RecyclerView.Adapter<VisitRecyclerViewAdapter.ViewHolder>() {

    /**
     * Only openForm uses this, to store the selected broiler before the form starts.
     */
    private val handlerFiles = HandlerFiles(ctx, activity)

    /**
     * Caches the row views once per inflated list_entry layout; binding only sets their text and
     * visibility.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var custName: TextView = itemView.findViewById(R.id.customer_name)
        var farmName: TextView = itemView.findViewById(R.id.farm_name)
        var houseName: TextView = itemView.findViewById(R.id.house_name)
        var cycleLayout: LinearLayout = itemView.findViewById(R.id.cycle_layout)
        var cycleCode: TextView = itemView.findViewById(R.id.cycle_code)
        var entryDateLayout: LinearLayout = itemView.findViewById(R.id.entry_date_layout)
        var visitDate: TextView = itemView.findViewById(R.id.visit_date)
        var checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_entry, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val broiler = dataSet[position]
        // Each of the four fragment maps must hold an entry for broiler.id; if one is missing, the
        // cast of null to a non-null type throws while binding.
        val customer = parentFragment.custMap[broiler.id] as Customer
        val farm = parentFragment.farmMap[broiler.id] as Farm
        val house = parentFragment.houseMap[broiler.id] as House
        val cycle = parentFragment.cycleMap[broiler.id] as Cycle
        holder.custName.text = customer.name
        holder.farmName.text = farm.name
        holder.houseName.text = house.name
        holder.cycleCode.text = cycle.code
        // The list_entry layout is shared, so each bind hides the entry-date section and shows the
        // cycle section. The checkbox is hidden further down for the same reason.
        holder.entryDateLayout.visibility = View.GONE
        holder.cycleLayout.visibility = View.VISIBLE

        // The stored date must be in yyyy-MM-dd form and is rewritten day-month-year; a value that
        // does not match makes parse throw a ParseException.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val visitParsedDate : Date = sdf.parse(broiler.dateOfVisit)!!
        val dmyFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val visitDate = dmyFormat.format(visitParsedDate)
        holder.visitDate.text = visitDate

        holder.checkBox.visibility = View.GONE

        // The listener captures this row's broiler and cycle, so a recycled holder always acts on
        // the item last bound to it.
        holder.itemView.setOnClickListener {
            openDialog(broiler, cycle)
        }
    }

    override fun getItemCount() : Int { return dataSet.size }

    private fun openDialog(broiler: Broiler, cycle: Cycle) {
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        val dialogLayout: View = activity.layoutInflater.inflate(R.layout.view_form_layout, null)
        val viewReportBtn = dialogLayout.findViewById<Button>(R.id.view_report_btn)
        val openFormBtn = dialogLayout.findViewById<Button>(R.id.open_form_btn)
        dialogBuilder.setView(dialogLayout)
            .setNegativeButton(activity.getString(R.string.cancel).uppercase(Locale.ROOT)) { dialog, _ -> dialog.dismiss() }

        val dialog = dialogBuilder.create()
        // Touches outside the dialog do not close it; the Cancel button and both action buttons
        // do.
        dialog.setCanceledOnTouchOutside(false)

        viewReportBtn.setOnClickListener {
            viewReport(cycle)
            dialog.dismiss()
        }

        openFormBtn.setOnClickListener {
            openForm(broiler, cycle)
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun viewReport(cycle: Cycle) {
        // The URL joins two string resources and the report script, passing the cycle id as the
        // cid query parameter.
        val pdfUrl = activity.resources.getString(R.string.server_url) +
                activity.resources.getString(R.string.server_api) + "view_cycle_report.php?cid=" + cycle.id.toString()
        val objIntent = Intent(Intent.ACTION_VIEW)
        objIntent.setDataAndType(Uri.parse(pdfUrl),"application/pdf")
        val objIntentPDF = Intent.createChooser(objIntent, "Open File")
        // The flag starts the chooser in a new task. The cast below requires the host activity to
        // be a BaseActivity.
        objIntentPDF.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        (activity as BaseActivity).startActivity(objIntentPDF)
    }

    private fun openForm(broiler: Broiler, cycle: Cycle) {
        // The broiler goes to the form through this file rather than an intent extra; the cycle
        // travels as a Serializable extra.
        handlerFiles.writeFile(activity.getString(R.string.selected_broiler_file), Gson().toJson(broiler))
        val intent = Intent(ctx, ActivityBroilerForm::class.java)
        intent.putExtra("Broiler", true)
        intent.putExtra("Cycle", cycle as Serializable)
        intent.putExtra("IsVisit", true)
        (activity as ActivityMain).launchActivity(intent, activity.getString(R.string.loading_form))
    }
}
