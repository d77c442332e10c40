package com.evtelio.digifarm.tabs

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.HouseRecyclerViewAdapter
import com.evtelio.digifarm.adapters.HouseRecyclerViewAdapter.HouseArrayList

class TabHouses: Fragment() {

    private lateinit var houseRecyclerView: RecyclerView
    private lateinit var houseAdapter: HouseRecyclerViewAdapter
    private lateinit var activity: Activity
    private lateinit var ctx: Context
    private var houseArrayList = ArrayList<HouseArrayList>()

    /**
     * Builds a TabHouses with its list. A tab the system recreates starts empty until
     * ActivityFarm loads the houses again in onResume and replaces it.
     */
    fun newInstance(houseArrayList: ArrayList<HouseArrayList>): TabHouses {
        return TabHouses().also {
            it.houseArrayList = houseArrayList
        }
    }

    /**
     * Each view creation builds a new adapter over the list held in houseArrayList. The adapter
     * also gets this fragment, the context and the activity, which are read with requireContext
     * and requireActivity and therefore throw if the fragment is detached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.recycler_frame, null)
        ctx = requireContext()
        activity = requireActivity()
        houseRecyclerView = v.findViewById(R.id.recycler_view)
        houseAdapter = HouseRecyclerViewAdapter(houseArrayList, ctx, activity, this)
        val verticalLayoutManager = LinearLayoutManager(ctx)
        houseRecyclerView.layoutManager = verticalLayoutManager
        houseRecyclerView.adapter = houseAdapter
        houseAdapter.notifyDataSetChanged()

        return v
    }
}
