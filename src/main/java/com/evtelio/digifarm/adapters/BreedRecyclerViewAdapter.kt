/*
 * Shows a list of Breed records in a RecyclerView and lets the user edit or delete them.
 * onCreateViewHolder inflates each row, and ViewHolder keeps its views. onBindViewHolder fills a
 * row from dataSet, opens DialogBreed on a tap and asks to confirm a delete on a long press. A
 * delete changes dataSet and then calls methods on the hosting ActivityCycleForm, so the activity
 * passed in must be one. updateData and editData let other code append or replace entries.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityCycleForm
import com.evtelio.digifarm.dialogs.DialogBreed
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.profiles.Breed
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class BreedRecyclerViewAdapter(
    val ctx: Context,
    val activity: Activity,
    var dataSet: ArrayList<Breed>
    ) : RecyclerView.Adapter<BreedRecyclerViewAdapter.ViewHolder>() {
    private var handlerAlert: HandlerAlert

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_breed, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val breed = dataSet[position]

        holder.breedName.text = breed.name
        holder.docSource.text = breed.docName
        // Only the first character of sex is shown.
        holder.sex.text = breed.sex.first().toString()
        // A weight of 0 is shown as "-" rather than a number.
        holder.weight.text = if (breed.weight == 0) "-" else breed.weight.toString()
        holder.quantity.text = breed.quantity.toString()

        holder.linearLayout.setOnClickListener {
            val breedDialog = DialogBreed(breed)
            // The position is captured when the row is bound, so the dialog knows which entry it
            // came from.
            breedDialog.holderPos = position
            breedDialog.show((activity as ActivityCycleForm).fm, "breed_dialog")
        }

        holder.linearLayout.setOnLongClickListener {
            val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog)
            dialogBuilder.apply {
            setTitle(activity.getString(R.string.dialog_warning_title))
            setMessage(activity.getString(R.string.delete_breed_confirmation))
            background = ContextCompat.getDrawable(ctx, R.drawable.dark_blue)
            setPositiveButton(activity.getString(R.string.yes)) {dialog,_->
                dataSet.removeAt(position)
                handlerAlert.setToast(activity.getString(R.string.breed_delete_success))
                // Every row is rebound, so the listeners on the remaining rows pick up their new
                // positions.
                notifyDataSetChanged()
                (activity as ActivityCycleForm).checkRecyclerHeader()
                (activity as ActivityCycleForm).calculatePopulationAndDensity()
                dialog.dismiss()
            }
            setNegativeButton(activity.getString(R.string.no)) {dialog,_->
                dialog.dismiss()
            }
            }
            val dialog = dialogBuilder.create()
            // Tapping outside the dialog does not close it, so the user has to answer yes or no.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            true // Consume the event
        }
    }

    override fun getItemCount() : Int {
        return dataSet.size
    }

    fun updateData(breed: Breed) {
        dataSet.add(breed)
        // After the add, lastIndex is the new entry's index: a list of 3 grows to 4 and index 3 is
        // reported.
        notifyItemInserted(dataSet.lastIndex)

    }

    fun editData(breed: Breed, position: Int) {
        dataSet[position] = breed
        // Only this row is rebound, and the entry must already exist at this position.
        notifyItemChanged(position)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var linearLayout: LinearLayout = view.findViewById(R.id.linear_layout)
        var breedName: TextView = view.findViewById(R.id.breed_name)
        var docSource: TextView = view.findViewById(R.id.doc_source)
        var sex: TextView = view.findViewById(R.id.sex)
        var weight: TextView = view.findViewById(R.id.weight)
        var quantity: TextView = view.findViewById(R.id.quantity)

    }

    /**
     * handlerAlert has no initializer where it is declared, so it is set here from ctx and
     * activity.
     */
    init {
        handlerAlert = HandlerAlert(ctx,activity)
    }
}
