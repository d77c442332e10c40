/*
 * Shows vaccine rows with name, age, administration route and remark. A tap opens a DialogVaccine
 * for that row on the activity's fm, so the activity must be an ActivityCycleForm or the cast
 * throws. A long press asks for confirmation and then deletes the row by position. The list is
 * redrawn and checkRecyclerHeader() is called on the activity. updateData appends to the end, and
 * editData replaces an entry in place.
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
import com.evtelio.digifarm.activities.ActivityCycleForm
import com.evtelio.digifarm.dialogs.DialogVaccine
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.profiles.Vaccine
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class VaccineRecyclerViewAdapter(
    val ctx: Context,
    val activity: Activity,
    var dataSet: ArrayList<Vaccine>
) :
    RecyclerView.Adapter<VaccineRecyclerViewAdapter.ViewHolder>() {

    private var handlerAlert: HandlerAlert = HandlerAlert(ctx, activity)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var linearLayout: LinearLayout = view.findViewById(R.id.linear_layout)
        var vaccineName: TextView = view.findViewById(R.id.vaccine_name)
        var administerAge: TextView = view.findViewById(R.id.administer_age)
        var administerRoute: TextView = view.findViewById(R.id.administer_route)
        var remark: TextView = view.findViewById(R.id.remark)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.list_vaccine, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val vaccine: Vaccine = dataSet[position]

        holder.vaccineName.text = vaccine.name
        holder.administerAge.text = vaccine.age.toString()
        holder.administerRoute.text = vaccine.administerRoute
        holder.remark.text = vaccine.remark

        holder.linearLayout.setOnClickListener {
            val vaccineDialog: DialogVaccine = DialogVaccine(vaccine)
            // Holds the index captured when this row was bound, which is the same kind of index
            // editData takes.
            vaccineDialog.holderPos = position

            vaccineDialog.show((activity as ActivityCycleForm).fm, "med_dialog")
        }

        holder.linearLayout.setOnLongClickListener {
            val dialog : MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog)

            dialog.setTitle(activity.getString(R.string.dialog_warning_title))
            dialog.setMessage(activity.getString(R.string.delete_vaccine_confirmation))
            dialog.setBackground(ContextCompat.getDrawable(ctx, R.drawable.dark_blue))

            dialog.setPositiveButton(activity.getString(R.string.yes)) { dialogBox, _ ->
                dataSet.removeAt(position)
                handlerAlert.setToast(activity.getString(R.string.vaccine_delete_success))

                notifyDataSetChanged()
                (activity as ActivityCycleForm).checkRecyclerHeader()
                dialogBox.dismiss()
            }

            dialog.setNegativeButton(activity.getString(R.string.no)) { dialogBox, _ ->
                dialogBox.dismiss()
            }

            val displayDialog: AlertDialog = dialog.create()
            displayDialog.setCanceledOnTouchOutside(false)
            displayDialog.show()
            return@setOnLongClickListener true
        }
    }

    override fun getItemCount(): Int = dataSet.size

    fun updateData(vaccine: Vaccine) {
        // The new item always goes last. With 3 items it lands at index 3, which is the index
        // passed to notifyItemInserted.
        dataSet.add(vaccine)
        notifyItemInserted(dataSet.lastIndex)
    }

    fun editData(vaccine: Vaccine, position: Int) {
        // The position must lie between 0 and lastIndex, or the assignment throws
        // IndexOutOfBoundsException.
        dataSet[position] = vaccine
        notifyItemChanged(position)
    }
}
