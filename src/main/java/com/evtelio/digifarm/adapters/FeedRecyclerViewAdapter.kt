/*
 * Shows a list of Feed entries, one row per entry, with source, phase, form and the from/to
 * period. Tapping a row opens a DialogFeed in the parent fragment's child fragment manager. A long
 * press, allowed only while editing is on, asks for confirmation and then removes the entry.
 * updateData, editData and setEditable change the shared list or the flag and then notify the
 * RecyclerView so that rows rebind. dataSet is the same ArrayList object the caller passed in, so
 * every add, replace or remove here also changes the caller's list.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.broiler.BroilerGeneral
import com.evtelio.digifarm.dialogs.DialogFeed
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.profiles.Feed
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class FeedRecyclerViewAdapter(val ctx: Context, val activity: Activity, val dataSet: ArrayList<Feed>,
                              val parentFragment: BroilerGeneral):
    RecyclerView.Adapter<FeedRecyclerViewAdapter.ViewHolder>() {

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var linearLayout: LinearLayout = view.findViewById(R.id.linear_layout)
        var feedSource: TextView = view.findViewById(R.id.feed_source)
        var feedPhase: TextView = view.findViewById(R.id.feed_phase)
        var feedForm: TextView = view.findViewById(R.id.feed_form)
        var feedFrom: TextView = view.findViewById(R.id.feed_from)
        var feedTo: TextView = view.findViewById(R.id.feed_to)
    }

    /**
     * The flag is read only while binding, so a change shows only after setEditable's
     * notifyDataSetChanged rebinds the rows. It starts as true.
     */
    private var isEditable: Boolean = true
    private var handlerAlert: HandlerAlert = HandlerAlert(ctx, activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_feed, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get element from your data set at this position
        // Replace the contents of the view with that element
        val dataItem: Feed = dataSet[position]

        holder.feedSource.text = dataItem.source
        holder.feedPhase.text = dataItem.phase
        holder.feedForm.text = dataItem.form
        // The period bounds are shown as their toString form.
        holder.feedFrom.text = dataItem.periodFrom.toString()
        holder.feedTo.text = dataItem.periodTo.toString()

        holder.linearLayout.setOnClickListener {
            // The dialog gets the flag as it is when the row is tapped, so a dialog opened while
            // read-only receives false.
            val feedDialog = (DialogFeed(dataItem, isEditable))
            // The dialog is told which row it came from through holderPos.
            feedDialog.holderPos = position
            feedDialog.show(parentFragment.childFragmentManager, "feed_dialog")
        }

        // Holders are recycled, so the else branch must clear the listener. Otherwise a holder
        // first bound while editable would keep its delete action.
        if (isEditable) {
            holder.linearLayout.setOnLongClickListener {

                val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog).apply {
                    //set dialog properties
                    setTitle(activity.getString(R.string.dialog_warning_title))
                    setMessage(activity.getString(R.string.delete_feed_confirmation))
                    background = ContextCompat.getDrawable(ctx, R.drawable.dark_blue)
                    setPositiveButton(activity.getString(R.string.yes)) { dialog, _ ->
                        dataSet.removeAt(position)
                        handlerAlert.setToast(activity.getString(R.string.feed_delete_success))
                        // A full rebind also refreshes the positions captured by the other rows'
                        // listeners. For example, after index 1 of 3 is removed, the former index
                        // 2 is rebound as index 1.
                        notifyDataSetChanged()
                        // The fragment is called only after the list has already changed.
                        parentFragment.checkRecyclerHeader()
                        dialog.dismiss()
                    }
                    setNegativeButton(activity.getString(R.string.no)) { dialog, _ ->
                        dialog.dismiss()
                    }
                }

                //create dialog
                val dialog: AlertDialog = dialogBuilder.create()
                // Touches outside do not close the dialog, so it ends through the yes or no
                // button.
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()

                // Returning true consumes the long press, so no click follows it.
                true
            }
        } else {
            holder.linearLayout.setOnLongClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
     * Appends to the end. For example, a list of 2 grows to 3 and index 2 is reported as inserted.
     */
    fun updateData(newData: Feed) {
        dataSet.add(newData)
        notifyItemInserted(dataSet.lastIndex)
    }

    /**
     * The position must lie in 0 until size, or ArrayList.set throws IndexOutOfBoundsException.
     */
    fun editData(newData: Feed, position: Int) {
        dataSet[position] = newData
        notifyItemChanged(position)
    }

    /**
     * Every row is rebound so that each one picks up the new listeners and the new dialog flag.
     */
    fun setEditable(isEditable: Boolean) {
        this.isEditable = isEditable
        notifyDataSetChanged()
    }
}
