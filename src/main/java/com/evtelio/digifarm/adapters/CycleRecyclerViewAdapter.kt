/*
 * Lists previous cycles by code and dates, showing stored yyyy-MM-dd dates as dd-MM-yyyy. Tapping
 * a row asks the system, through an app chooser, to open that cycle's report URL as a PDF.
 * addCycle appends to dataSet and notifies only the new last row, so rows already shown are not
 * rebound.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.profiles.Cycle
import java.text.SimpleDateFormat
import java.util.Locale

class CycleRecyclerViewAdapter(val ctx: Context, val activity: Activity, var dataSet: ArrayList<Cycle>) : RecyclerView.Adapter<CycleRecyclerViewAdapter.ViewHolder>() {

    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val cycleCode = view.findViewById(R.id.cycle_code) as TextView
        val intakeDate = view.findViewById(R.id.intake_date) as TextView
        val endDate = view.findViewById(R.id.end_date) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_previous_cycle, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cycle = dataSet[position]
        val ymd = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dmy = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        // SimpleDateFormat.parse throws ParseException for text not in yyyy-MM-dd form, so every
        // cycle needs both dates in that form or binding fails.
        val inDate = dmy.format(ymd.parse(cycle.intakeDate)!!)
        val outDate = dmy.format(ymd.parse(cycle.endDate)!!)
        holder.apply {
            cycleCode.text = cycle.code
            intakeDate.text = inDate
            endDate.text = outDate
        }
        holder.itemView.setOnClickListener{
            // The URL joins the server_url and server_api string resources with the report script
            // name, and passes the cycle id as cid.
            val cycleReportUrl = "${activity.resources.getString(R.string.server_url)}${activity.resources.getString(R.string.server_api)}view_cycle_report.php?cid=${cycle.id}"
            var intent = Intent(Intent.ACTION_VIEW)
            // The PDF type limits the chooser to apps that declare they can view PDFs.
            intent.setDataAndType(Uri.parse(cycleReportUrl), "application/pdf")
            intent = Intent.createChooser(intent, "Open File")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            (activity as BaseActivity).startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return dataSet.count()
    }

    fun addCycle(cycle: Cycle){
        this.dataSet.add(cycle)
        // After add, lastIndex is the new item's position, e.g. 4 when the list grows from 4 to 5
        // items.
        this.notifyItemInserted(this.dataSet.lastIndex)
    }

}
