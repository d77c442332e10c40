/*
 * Shows the farms of ActivityCustomer in a vertical list and filters it with the text typed in
 * that activity's search bar. onCreateView builds the adapter from the list that newInstance set,
 * then adds a TextWatcher to the shared search bar. Each keystroke passes farmFilter and the text
 * to the adapter's filter and stores the text back in ActivityCustomer.search, so a view created
 * later starts with the same query. onDestroyView removes the watcher, so each live view has
 * exactly one listener on the bar.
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
import com.evtelio.digifarm.activities.ActivityCustomer
import com.evtelio.digifarm.adapters.FarmRecyclerViewAdapter
import com.evtelio.digifarm.adapters.FarmRecyclerViewAdapter.FarmArrayList

/**
 * The host must be an ActivityCustomer, because onCreateView and onDestroyView both cast to it and
 * any other activity throws ClassCastException.
 */
class TabFarms: Fragment() {

    private lateinit var farmRecyclerView: RecyclerView
    private lateinit var farmAdapter: FarmRecyclerViewAdapter
    private lateinit var activity: Activity
    private lateinit var ctx: Context
    private lateinit var farmFilter: String
    private var farmArrayList = ArrayList<FarmArrayList>()
    // Kept so that onDestroyView takes it off the activity's search bar again.
    private lateinit var searchWatcher: TextWatcher

    /**
     * Builds a TabFarms with its list. A tab the system recreates starts empty until
     * ActivityCustomer loads the farms again in onResume and replaces it.
     */
    fun newInstance(farmArrayList: ArrayList<FarmArrayList>): TabFarms {
        return TabFarms().also {
            it.farmArrayList = farmArrayList
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with no parent, so the fragment manager attaches the returned view itself.
        val v = inflater.inflate(R.layout.recycler_frame, null)
        ctx = requireContext()
        activity = requireActivity()
        // Reset to the empty string on every view creation, and nothing in this class changes it
        // afterwards.
        farmFilter = ""

        farmRecyclerView = v.findViewById(R.id.recycler_view)

        farmAdapter = FarmRecyclerViewAdapter(farmArrayList, ctx, activity, this)
        val verticalLayoutManager = LinearLayoutManager(ctx)

        farmRecyclerView.layoutManager = verticalLayoutManager
        farmRecyclerView.adapter = farmAdapter

        // Read before the watcher is added, so this is the query left from an earlier view or tab.
        val search = (activity as ActivityCustomer).search
        searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The filter key is copied into the adapter before every search, so the adapter
                // always filters with this tab's key.
                farmAdapter.farmFilter = farmFilter
                farmAdapter.filter.filter(s)
                (activity as ActivityCustomer).search = s.toString()
            }
        }
        (activity as ActivityCustomer).searchBar.addTextChangedListener(searchWatcher)
        // An empty query leaves the full list. Any other query is applied again from a later turn
        // of the main looper, after onCreateView has returned.
        if (search.isNotEmpty()) {
            Handler(Looper.getMainLooper()).post {
                farmAdapter.filter.filter(search)
            }
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as ActivityCustomer).searchBar.removeTextChangedListener(searchWatcher)
    }
}
