/*
 * Shows customers inside a FragmentCustomers parent and narrows them by the parent's chips and
 * search bar. onCreateView builds the adapter over this tab's list. onViewCreated then hooks the
 * parent's chip group and search bar, and each change sets the adapter's mill filter before
 * running its text filter. The watcher writes typed text back to the parent's search, which the
 * next view of this tab reads to reapply the query.
 */
package com.evtelio.digifarm.tabs

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.CustomerRecyclerViewAdapter
import com.evtelio.digifarm.fragments.FragmentCustomers
import com.evtelio.digifarm.profiles.Customer
import com.google.android.material.chip.Chip

class TabCustomers: Fragment() {

    /**
     * Builds a separate fragment with its list. A tab the system recreates starts empty until
     * FragmentCustomers loads the customers again and replaces it.
     */
    fun newInstance(customerArrayList: ArrayList<Customer>) = TabCustomers().apply {
        this.customerArrayList=customerArrayList
    }

    private lateinit var customerAdapter    : CustomerRecyclerViewAdapter
    private var customerArrayList  : ArrayList<Customer> = ArrayList()
    private lateinit var  customerRecyclerView  : RecyclerView
    private lateinit var  ctx : Context
    private lateinit var hostActivity: Activity
    /**
     * Holds the mill picked from the parent's chips. The chip listener writes it, and both
     * listeners copy it into the adapter before filtering.
     */
    private lateinit var millFilter:String
    // Kept so that onDestroyView takes it off the parent's search bar again.
    private lateinit var searchWatcher: TextWatcher

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v:View=inflater.inflate(R.layout.recycler_frame, null)
        ctx= requireContext()
        hostActivity=requireActivity()
        // Each new view starts with no mill filter, even if a chip is still checked in the parent,
        // until the checked chip changes.
        millFilter=""

        customerRecyclerView                        =v.findViewById(
                R.id.recycler_view
        )
        // The cast requires this tab to be hosted inside FragmentCustomers. The adapter receives
        // that parent directly.
        customerAdapter=CustomerRecyclerViewAdapter(
                customerArrayList,ctx, hostActivity, parentFragment as FragmentCustomers
        )
        val verticalLayoutManager             = LinearLayoutManager(ctx)
        customerRecyclerView.layoutManager          =verticalLayoutManager
        customerRecyclerView.adapter              =customerAdapter
        return v
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var search:String=(parentFragment as FragmentCustomers).search
        (parentFragment as FragmentCustomers).chipGroup.setOnCheckedChangeListener { group, checkedId ->
            val chip = group.findViewById<Chip>(checkedId)
            // When no chip is found for checkedId, the mill filter is empty.
            millFilter=chip?.text?.toString() ?: ""

            // Re-reads the query so a chip change reapplies the current text. For example,
            // checking a chip labelled North while the bar holds abc sets millFilter to North and
            // filters by abc.
            search = (parentFragment as? FragmentCustomers)?.searchBar?.text.toString()
            // The All chip, like no checked chip, maps to an empty mill filter.
            if(millFilter=="All"){
                millFilter=""
            }
            customerAdapter.millFilter = millFilter
            customerAdapter.filter.filter(search)
        }
        searchWatcher = object:
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?,
                                       start: Int,
                                       before: Int,
                                       count: Int) {
                // Sets the mill filter again so each text filter runs with the latest chip choice.
                customerAdapter.millFilter = millFilter
                customerAdapter.filter.filter(s)

                (parentFragment as? FragmentCustomers)?.search = s.toString()
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        (parentFragment as FragmentCustomers).searchBar.addTextChangedListener(searchWatcher)
        // Reapplies a query kept from an earlier view. Posting defers it to a later main-thread
        // message, after this method returns.
        if (search.isNotEmpty()){
            Handler(Looper.getMainLooper()).post {
                customerAdapter.filter.filter(search)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (parentFragment as? FragmentCustomers)?.searchBar?.removeTextChangedListener(searchWatcher)
    }
}
