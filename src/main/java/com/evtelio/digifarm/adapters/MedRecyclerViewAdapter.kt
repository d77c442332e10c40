/*
 * Lists medications in a RecyclerView, binding each Medication's name and its from and to period
 * into a list_med row. A tap opens a DialogMed for that entry, shown through the BroilerFinalize
 * fragment's child fragment manager. While the adapter is editable, a long press asks for
 * confirmation, then removes the entry, shows a toast and calls checkRecyclerHeader on the
 * fragment. updateData appends to, and editData replaces entries in, the dataSet list passed in,
 * which the adapter changes in place.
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
import com.evtelio.digifarm.broiler.BroilerFinalize
import com.evtelio.digifarm.dialogs.DialogMed
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.profiles.Medication
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.ArrayList

class MedRecyclerViewAdapter(
    val ctx: Context, val activity: Activity,
    val dataSet: ArrayList<Medication>,
    val parentFragment: BroilerFinalize
) : RecyclerView.Adapter<MedRecyclerViewAdapter.ViewHolder>() {

    /**
     * Starts true and is read only at bind time, so a change reaches rows only when they are
     * rebound, which setEditable forces.
     */
    private var isEditable = true
    private var handlerAlert = HandlerAlert(ctx, activity)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var linearLayout: LinearLayout = view.findViewById(R.id.linear_layout)
        var medType: TextView = view.findViewById(R.id.medication)
        var medFrom: TextView = view.findViewById(R.id.med_from)
        var medTo: TextView = view.findViewById(R.id.med_to)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MedRecyclerViewAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_med, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val med = dataSet[position]

        holder.medType.text = med.medication
        holder.medFrom.text = med.periodFrom.toString()
        holder.medTo.text = med.periodTo.toString()

        // Passes the dialog the position captured when this row was bound, as holderPos, together
        // with the current editable flag.
        holder.linearLayout.setOnClickListener { it ->

            val medDialog = DialogMed(med, isEditable)
            medDialog.holderPos = position
            medDialog.show(parentFragment.childFragmentManager, "med_dialog")

        }

        // Long press asks for confirmation before deleting, only while editable
        if (isEditable) {
            holder.linearLayout.setOnLongClickListener {
                val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog).run {

                    setTitle(activity.getString(R.string.dialog_warning_title))
                    setMessage(activity.getString(R.string.delete_med_confirmation))
                    setBackground(ContextCompat.getDrawable(ctx, R.drawable.dark_blue))
                    setPositiveButton(activity.getString(R.string.yes)) { dialog, _ ->

                        dataSet.removeAt(position)
                        handlerAlert.setToast(activity.getString(R.string.med_delete_success))

                        this@MedRecyclerViewAdapter.notifyDataSetChanged()
                        parentFragment.checkRecyclerHeader()

                        dialog.dismiss()
                    }
                    setNegativeButton(activity.getString(R.string.no)) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
                dialogBuilder.create().apply {
                    // Touching outside the dialog does not close it.
                    setCanceledOnTouchOutside(false)
                }.show()
                // Returning true consumes the long press so that it is not also handled as a
                // normal click.
                return@setOnLongClickListener true
            }
        } else {
            // Clears any listener left from an earlier bind, since a recycled row keeps the
            // long-press listener it got while the adapter was editable.
            holder.linearLayout.setOnLongClickListener(null)
        }
    }

    override fun getItemCount(): Int { return dataSet.size }

    fun updateData(med: Medication) {
        this.dataSet.add(med)
        // Appending changes only the last index, so one insert notification is enough and existing
        // rows keep their positions.
        this.notifyItemInserted(this.dataSet.lastIndex)
    }

    fun editData(med: Medication, position: Int) {
        // position must lie within 0..lastIndex, otherwise the assignment throws
        // IndexOutOfBoundsException.
        this.dataSet[position] = med
        this.notifyItemChanged(position)
    }

    fun setEditable(editable: Boolean) {
        this.isEditable = editable
        // Rebinds every row so that each one adds or clears its long-press delete listener and
        // gives new dialogs the new flag.
        this.notifyDataSetChanged()
    }

}
