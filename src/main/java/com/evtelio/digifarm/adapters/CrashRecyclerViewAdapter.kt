/*
 * Lists recorded errors by time and label. Tapping a row opens that error in a FragmentCrash
 * inside ActivityCrash's fragment container, with slide animations. The list stays on the back
 * stack under it.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityCrash
import com.evtelio.digifarm.fragments.FragmentCrash
import com.evtelio.digifarm.profiles.Error

class CrashRecyclerViewAdapter(
    var context: Context,
    var activity: Activity,
    var dataSet: ArrayList<Error>
) : androidx.recyclerview.widget.RecyclerView.Adapter<CrashRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Inflates list_crash without attaching it, because RecyclerView adds the row itself.
        val view = inflater.inflate(R.layout.list_crash, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val error = dataSet[position]

        holder.timeStampView.text = error.time
        holder.labelView.text = error.label

        // The cast means this adapter only works inside ActivityCrash. addToBackStack lets Back
        // pop the detail fragment and show the list again.
        holder.itemView.setOnClickListener {
            // Code here executes on main thread after user presses button
            (activity as ActivityCrash).fm.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_up,
                    R.anim.slide_down, R.anim.slide_up, R.anim.slide_down
                ).replace(R.id.fragment_container, FragmentCrash(error))
                .addToBackStack("crash_fragment").commit()
        }

    }

    override fun getItemCount() = dataSet.size

    /**
     * Looks up the timestamp and label views once for each inflated row.
     */
    class ViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        var timeStampView: TextView
        var labelView: TextView

        init {
            timeStampView = view.findViewById(R.id.timestamp)
            labelView = view.findViewById(R.id.label)
        }
    }


}
