/*
 * Shows a list of houses in a RecyclerView, with one list_house row for each HouseArrayList entry.
 * onBindViewHolder copies the house's name, type and floor type into the row and shows exactly one
 * of the two cycle labels. Tapping a row first checks the network through HandlerUtilities. When
 * connected, it opens ActivityHouse with the house plus the farm and customer read from the
 * hosting activity as serializable extras; otherwise it asks the activity for its connection-lost
 * dialog.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityFarm
import com.evtelio.digifarm.activities.ActivityHouse
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.House
import java.io.Serializable
import java.util.ArrayList

class HouseRecyclerViewAdapter(
    var dataSet: ArrayList<HouseArrayList>,
    var ctx: Context,
    var activity: Activity,
    var fragment: Fragment

) : RecyclerView.Adapter<HouseRecyclerViewAdapter.ViewHolder>() {

    /**
     * Holds the row's text views, looked up once when the row is inflated; attachToRoot is false
     * because RecyclerView adds the row to its parent itself.
     */
    class ViewHolder(inflater: LayoutInflater, var parent: ViewGroup?) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.list_house, parent, false)) {

        var houseName: TextView = itemView.findViewById(R.id.house_name)
        var houseType: TextView = itemView.findViewById(R.id.house_type)
        var houseFloorType: TextView = itemView.findViewById(R.id.house_floor_type)
        var houseOnCycle: TextView = itemView.findViewById(R.id.house_cycle_true)
        var houseOffCycle: TextView = itemView.findViewById(R.id.house_cycle_false)
    }



    /**
     * Wraps a single House; the adapter reads only its house field.
     */
    class HouseArrayList(var house: House)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HouseRecyclerViewAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val house: House = dataSet[position].house

        holder.houseName.text = house.name
        holder.houseType.text = house.type
        holder.houseFloorType.text = house.floorType

        // Both labels are set on every bind because rows are recycled; setting only one would let
        // a reused row keep showing the previous house's cycle state.
        if (house.onGoingCycle) {
            holder.houseOnCycle.visibility = View.VISIBLE
            holder.houseOffCycle.visibility = View.GONE
        } else {
            holder.houseOnCycle.visibility = View.GONE
            holder.houseOffCycle.visibility = View.VISIBLE
        }

        // The listener captures this bind's house, so a recycled row opens whichever house it was
        // most recently bound to.
        holder.itemView.setOnClickListener { v ->

            if (HandlerUtilities(ctx, activity).isNetworkConnected()) {

                val intent = Intent(v.context, ActivityHouse::class.java)
                intent.putExtra("House", house as Serializable)
                // Farm and customer come from the hosting activity rather than from the house, so
                // the activity must be an ActivityFarm or this cast throws ClassCastException when
                // the row is tapped.
                intent.putExtra("Farm", (activity as ActivityFarm).farm as Serializable)
                intent.putExtra("Customer", (activity as ActivityFarm).customer as Serializable)
                (activity as BaseActivity).startActivity(intent)
            }
            else {
                (activity as BaseActivity).connectionLostDialog()
            }
        }


    }

    override fun getItemCount(): Int { return dataSet.size }

}
