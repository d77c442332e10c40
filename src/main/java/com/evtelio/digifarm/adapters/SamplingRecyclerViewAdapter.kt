/*
 * Lists Sampling entries by type and lets the user delete them or add new ones. The adapter
 * changes the same ArrayList it was given, so the caller's list reflects every add and delete.
 * When isEditable is true, a long press opens a confirmation dialog. Confirming removes the entry,
 * calls parentFragment.deleteSampling(), shows a toast and redraws the list. updateData adds an
 * entry only if no existing entry has the same type.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.broiler.BroilerSampling
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.profiles.Sampling
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SamplingRecyclerViewAdapter(
    var ctx: Context,
    var activity: Activity,
    var dataSet: ArrayList<Sampling>,
    var parentFragment: BroilerSampling
) :
    RecyclerView.Adapter<SamplingRecyclerViewAdapter.ViewHolder>() {

    /**
     * Read only inside onBindViewHolder, so changing it affects rows only when they are next
     * bound, for example after a notify call.
     */
    var isEditable: Boolean = true

    val handlerAlert: HandlerAlert = HandlerAlert(ctx, activity)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var samplingType: TextView = view.findViewById(R.id.sampling_type)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.list_sampling, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sampling: Sampling = dataSet[position]
        holder.samplingType.text = sampling.type

        val onLongClickListener: View.OnLongClickListener = View.OnLongClickListener {
            val dialog: MaterialAlertDialogBuilder =
                MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog)

            dialog.setTitle(activity.getString(R.string.dialog_warning_title))
            dialog.setMessage(activity.getString(R.string.delete_sampling_confirmation, sampling.type))
            dialog.setBackground(ContextCompat.getDrawable(ctx, R.drawable.dark_blue))

            dialog.setPositiveButton(activity.getString(R.string.yes)) { dialogBox, _ ->
                dataSet.remove(sampling)
                // Called with no argument after the entry is already gone from dataSet.
                parentFragment.deleteSampling()

                HandlerAlert(ctx, activity).setToast(
                    activity.getString(R.string.sampling_delete_success, sampling.type)
                )

                // A full refresh, because the removed row's index is not tracked here.
                notifyDataSetChanged()
                dialogBox.dismiss()
            }

            dialog.setNegativeButton(activity.getString(R.string.no)) { dialogBox, _ ->
                dialogBox.dismiss()
            }

            val displayDialog: AlertDialog = dialog.create()
            displayDialog.setCanceledOnTouchOutside(false)
            displayDialog.show()
            return@OnLongClickListener true
        }

        if (isEditable) {
            holder.itemView.setOnLongClickListener(onLongClickListener)
        } else {
            // Holders are recycled, so a holder bound while editable would otherwise keep its old
            // delete listener.
            holder.itemView.setOnLongClickListener(null)
        }
    }

    override fun getItemCount(): Int = dataSet.size

    fun updateData(sampling: Sampling) {
        // With an empty list there is nothing to compare against, so the else branch appends at
        // index 0 directly.
        if (itemCount > 0) {
            // Only add the sampling when no entry of the same type exists yet
            var isExist: Boolean = false
            for (item in dataSet) {
                // The loop does not break. For types [A, B], adding A shows one toast and adds
                // nothing. Adding C appends at index 2 and calls notifyItemInserted(2).
                if (sampling.type == item.type) {
                    handlerAlert.setToast(activity.getString(R.string.sampling_exist_message, sampling.type))
                    isExist = true
                }
            }

            if (!isExist) {
                dataSet.add(sampling)
                notifyItemInserted(dataSet.lastIndex)
            }
        } else {
            dataSet.add(sampling)
            notifyItemInserted(0)
        }
    }
}
