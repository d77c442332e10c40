/*
 * Shows farms as list_farm rows in a RecyclerView and narrows them by a case-insensitive name
 * search. The adapter holds two lists: dataSet, the full source, and dataSetCopy, the rows on
 * screen. The filter always builds its result from dataSet, and publishResults swaps that result
 * into dataSetCopy before refreshing. Tapping a row opens ActivityFarm with the farm and the
 * host's customer, but only while the network is connected. The host activity is cast to
 * ActivityCustomer and BaseActivity, so it must be both.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityCustomer
import com.evtelio.digifarm.activities.ActivityFarm
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Farm
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class FarmRecyclerViewAdapter(
    var dataSet: ArrayList<FarmArrayList>,
    var ctx: Context,
    var activity: Activity,
    var fragment: Fragment
) : RecyclerView.Adapter<FarmRecyclerViewAdapter.ViewHolder>(), Filterable {

    /**
     * This starts as the same list object as dataSet, and only publishResults replaces it. Binding
     * and item count read this list, so positions refer to filtered rows.
     */
    private var dataSetCopy = dataSet
    /**
     * When this is not empty, an empty search still builds a new list. Every name contains "", so
     * all rows are copied into it.
     */
    var farmFilter: String = ""

    class FarmArrayList(var farm: Farm)

    class ViewHolder(inflater: LayoutInflater, var parent: ViewGroup?) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.list_farm, parent, false)) {
        var farmName: TextView = itemView.findViewById(R.id.farm_name)
        var farmAddress: TextView = itemView.findViewById(R.id.farm_address)
        var farmHouseCount: TextView = itemView.findViewById(R.id.farm_house_count)
        var visitDayLayout: LinearLayout = itemView.findViewById(R.id.visit_day_layout)
        var visitDay: TextView = itemView.findViewById(R.id.visit_days)
        var visitDate: TextView = itemView.findViewById(R.id.visit_date)
        var visitByLayout: LinearLayout = itemView.findViewById(R.id.visit_by_layout)
        var visitedBy: TextView = itemView.findViewById(R.id.visited_by)
        var farmSiteCode: TextView = itemView.findViewById(R.id.farm_site_code)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val farm = dataSetCopy[position].farm
        val hasVisitDate = farm.lastVisitDate.isNotEmpty()
        val hasVisitVet = farm.lastVisitVet.isNotEmpty()

        holder.farmName.text = farm.name
        holder.farmAddress.text = farm.address
        holder.farmHouseCount.text = farm.totalHouse
        holder.farmSiteCode.text = farm.code
        holder.visitedBy.text = farm.lastVisitVet

        // The stored date must match "yyyy-MM-dd HH:mm:ss", otherwise parse throws.
        if (hasVisitDate) {
            var sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val lvdParsed = sdf.parse(farm.lastVisitDate)!!
            sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val lastVisitDate = sdf.format(lvdParsed)
            val today = Calendar.getInstance().time
            val timeDiff = today.time - lvdParsed.time
            // The conversion truncates whole days. A gap of 23 hours gives 0 and shows the today
            // text, while 47 hours gives 1 and shows "day". A visit date in the future gives a
            // negative gap and falls to the "days" branch.
            val visitDay = TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS).toInt()

            holder.visitDay.text = when (visitDay) {
                0 -> activity.getString(R.string.visit_day_today)
                1 -> activity.getString(R.string.visit_day, visitDay.toString(), "day")
                else -> activity.getString(R.string.visit_day, visitDay.toString(), "days")
            }

            holder.visitDate.text = lastVisitDate
            holder.visitDayLayout.visibility = View.VISIBLE
        } else {
            // Placeholders are written as well as hiding the layout, because recycled holders
            // would otherwise keep an earlier farm's visit text.
            holder.visitDay.text = activity.getString(R.string.visit_day_placeholder)
            holder.visitDate.text = activity.getString(R.string.placeholder_date)
            holder.visitDayLayout.visibility = View.GONE
        }

        // INVISIBLE keeps the row's space reserved when there is no vet, unlike GONE used for the
        // visit-day layout.
        if (hasVisitVet) holder.visitByLayout.visibility = View.VISIBLE
        else holder.visitByLayout.visibility = View.INVISIBLE

        // The listener is set again on every bind, so a recycled holder opens the farm it
        // currently shows.
        holder.itemView.setOnClickListener { v ->
            if (HandlerUtilities(ctx, activity).isNetworkConnected()) {
                val intent = Intent(v.context, ActivityFarm::class.java).apply {
                    putExtra("Farm", farm as Serializable)
                    // The customer comes from the host activity, so this cast fails if the adapter
                    // is used under any other activity.
                    putExtra("Customer", (activity as ActivityCustomer).customer as Serializable)
                }
                (activity as BaseActivity).startActivity(intent)
            } else (activity as BaseActivity).connectionLostDialog()
        }
    }

    override fun getItemCount(): Int {
        return dataSetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charSearch = constraint.toString()
                // With no search text and no farmFilter, the unfiltered dataSet itself is
                // published rather than a copy.
                val filteredList = if (charSearch.isEmpty() && farmFilter == "") {
                    dataSet
                }
                else {
                    val resultList = ArrayList<FarmArrayList>()
                    for (row in dataSet) {
                        if (row.farm.name.lowercase(Locale.ROOT).contains(charSearch.lowercase(Locale.ROOT))) {
                            Log.d("Search", charSearch)
                            resultList.add(row)
                        }
                    }
                    resultList
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // performFiltering always stores an ArrayList of rows in values, which this cast
                // relies on.
                dataSetCopy = results?.values as ArrayList<FarmArrayList>

                // The host's empty-state frame appears only when no farm name matched.
                if (dataSetCopy.size > 0) (activity as ActivityCustomer).noItemFrame.visibility = View.GONE
                else (activity as ActivityCustomer).noItemFrame.visibility = View.VISIBLE

                // The whole list is refreshed, because the filtered list can differ from the
                // previous one in both length and content.
                notifyDataSetChanged()
            }

        }
    }

}
