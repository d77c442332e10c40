/*
 * Shows customers in a RecyclerView and narrows them by search text and an optional mill code. The
 * full list stays in dataSet. The filter builds a new list from dataSet, and publishResults swaps
 * it into dataSetCopy, which binding and item count read from. Each publish also shows or hides
 * the parent fragment's empty-list frame, then redraws every row. Tapping a row opens the customer
 * screen only when the network check passes; otherwise it shows the connection-lost dialog.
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
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityCustomer
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.fragments.FragmentCustomers
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Customer
import java.io.Serializable
import java.util.Locale

class CustomerRecyclerViewAdapter(var dataSet: ArrayList<Customer>, var ctx: Context, var activity: Activity, var parentFragment: FragmentCustomers) :
    RecyclerView.Adapter<CustomerRecyclerViewAdapter.ViewHolder>(), Filterable {

    private var dataSetCopy: ArrayList<Customer> = arrayListOf()
    init{
        // This assigns the same list object, not a copy, so the adapter shows dataSet itself until
        // a filter result is published.
        dataSetCopy = dataSet
    }

    /**
     * This is a substring matched against each customer's companyCode, and empty means no mill
     * restriction. Set it before calling filter() so the next pass uses it.
     */
    var millFilter: String = ""


    class ViewHolder(inflater: LayoutInflater, var parent: ViewGroup?) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_customer, parent, false)){
        var name = itemView.findViewById(R.id.cust_name) as TextView
        var location = itemView.findViewById(R.id.cust_location) as TextView
        var companyCode = itemView.findViewById(R.id.cust_company_code) as TextView
        var farmCount = itemView.findViewById(R.id.cust_farm_count) as TextView
        var houseCount = itemView.findViewById(R.id.cust_house_count) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions index the filtered list, so they only match dataSet before any filter result
        // is published.
        val customer = dataSetCopy[position]
        holder.apply {
            name.text = customer.name
            location.text = customer.location
            companyCode.text = activity.getString(R.string.company_code, customer.companyCode)
            // An empty count string is shown as "0" rather than left blank.
            farmCount.text = customer.farmCount.ifEmpty { "0" }
            houseCount.text = customer.houseCount.ifEmpty { "0" }
        }
        holder.itemView.setOnClickListener{
            val handler =
                HandlerUtilities(
                    ctx,
                    activity
                )
            // Only a result equal to true opens the customer screen; any other result shows the
            // connection-lost dialog.
            if(handler.isNetworkConnected() == true){
                val intent = Intent(it.context, ActivityCustomer::class.java).apply{
                    // The customer travels under the key "Customer", so the receiving screen must
                    // read it with that key.
                    putExtra("Customer", customer as Serializable)
                }
                (activity as BaseActivity).startActivity(intent)

            }
            else{
                (activity as BaseActivity).connectionLostDialog()
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter(){
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charSearch = constraint.toString()
                // With no search text and no mill set, the unfiltered dataSet object itself is
                // returned.
                val filteredList = if(charSearch.isEmpty() && millFilter.isEmpty()) dataSet
                else{
                    val resultList = arrayListOf<Customer>()
                    Log.d("Customer", "millFilter: $millFilter")
                    Log.d("Customer", "charsearch: $charSearch")
                    // A customer matches when one of its farms or its name contains the search text,
                    // restricted to the selected mill when a mill filter is set
                    for(customer in dataSet){
                        var accept = false
                        if(millFilter.isNotEmpty()){
                            // Customers whose code does not contain the mill text are rejected
                            // whatever the search text is. The match is a substring, so mill "M1"
                            // also accepts code "M12".
                            if(customer.companyCode.contains(millFilter)){
                                for(farmName in customer.farms){
                                    // Lowercasing both sides with Locale.ROOT makes the farm match
                                    // case-insensitive. For example, search "oak" matches farm
                                    // "Oakridge".
                                    if(farmName.lowercase(Locale.ROOT).contains(charSearch.lowercase(
                                            Locale.ROOT
                                        ))){
                                        accept = true
                                    }
                                }
                                // The name is tested only when no farm matched. With empty search
                                // text, contains("") is true, so a mill filter alone keeps every
                                // customer of that mill.
                                if(accept == false){
                                    if(customer.name.lowercase(Locale.ROOT).contains(charSearch.lowercase(
                                            Locale.ROOT
                                        ))) accept = true
                                }

                            }else{
                                accept = false
                            }
                        }else{
                            // Without a mill filter, the same farm-then-name test applies to every
                            // customer.
                            for(farmName in customer.farms){
                                if(farmName.lowercase(Locale.ROOT).contains(charSearch.lowercase(
                                        Locale.ROOT
                                    ))){
                                    accept = true
                                }
                            }
                            if(accept == false){
                                if(customer.name.lowercase(Locale.ROOT).contains(charSearch.lowercase(
                                        Locale.ROOT
                                    ))) accept = true
                            }
                        }
                        if(accept){
                            Log.d("Customer", "${customer.name} with ${customer.farms} Found")
                            resultList.add(customer)
                        }

                    }
                    resultList
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The result replaces the displayed list, and becomes dataSet again when the
                // filter was cleared.
                dataSetCopy = results?.values as ArrayList<Customer>
                // The fragment's empty-list frame is visible exactly when the filtered list has no
                // customers.
                if(dataSetCopy.size > 0){
                    parentFragment.noItemFrame.visibility = View.GONE
                }
                else{
                    parentFragment.noItemFrame.visibility = View.VISIBLE
                }
                // The whole list is refreshed because the filter can change any number of rows.
                notifyDataSetChanged()
            }

        }
    }


}
