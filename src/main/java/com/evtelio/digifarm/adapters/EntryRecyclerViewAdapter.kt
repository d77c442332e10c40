/*
 * Shows broiler visit entries, each kept as a JSON file named in dataSet, as cards in a
 * RecyclerView. Binding a row reads its file, looks up house, farm and customer through the
 * hosting ActivityEntries, reformats both dates and attaches click handlers that depend on the
 * current mode. The flags isSelecting and isLinkingMode and the list checkedEntries are shared by
 * every row, and each mode change calls notifyDataSetChanged so all visible rows rebind with the
 * matching handlers. onCreateViewHolder must run before any bind, because it creates the file,
 * utility and alert handlers that binding uses.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.activities.ActivityEntries
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Broiler
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The activity is cast to ActivityEntries and BaseActivity while binding and clicking, so it must
 * be both. category adds behaviour: with "Unupload" a long press starts selection, and with
 * "Draft" rows can be linked or deleted.
 */
class EntryRecyclerViewAdapter(var category: String, var dataSet: ArrayList<String>, var ctx: Context, var activity: Activity) : RecyclerView.Adapter<EntryRecyclerViewAdapter.ViewHolder>() {
    /**
     * One Animation instance serves every row, so cancelling it while binding a non-linking draft
     * row stops it on all rows that run it.
     */
    private var animation: Animation = AnimationUtils.loadAnimation(ctx, R.anim.unlimited_shake)
    /**
     * The three handlers are created again each time a view holder is created, not once per
     * adapter.
     */
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerAlert: HandlerAlert
    /**
     * Each bind overwrites these five fields with new listeners that capture that bind's holder
     * and entry. A view keeps the listener it was given, so only the fields themselves hold just
     * the last bound row.
     */
    private lateinit var openFileClickListener: View.OnClickListener
    private lateinit var selectFileClickListener: View.OnClickListener
    private lateinit var bindingClickListener: View.OnClickListener
    private lateinit var longCLickListener: View.OnLongClickListener
    private lateinit var deleteLongClickListener: View.OnLongClickListener
    var isLinkingMode = false
    /**
     * Holds the file names of checked rows while isSelecting is true. Any bind outside selection
     * mode clears it.
     */
    val checkedEntries = ArrayList<String>()
    var isSelecting = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var cardView: MaterialCardView = itemView.findViewById(R.id.cardView)
        var custName: TextView = itemView.findViewById(R.id.customer_name)
        var farmLayout: LinearLayout = itemView.findViewById(R.id.farm_layout)
        var farmName: TextView = itemView.findViewById(R.id.farm_name)
        var houseLayout: LinearLayout = itemView.findViewById(R.id.house_layout)
        var houseName: TextView = itemView.findViewById(R.id.house_name)
        var entryDate: TextView = itemView.findViewById(R.id.entry_date)
        var visitDate: TextView = itemView.findViewById(R.id.visit_date)
        var checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        handlerFiles = HandlerFiles(ctx, activity)
        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerAlert = HandlerAlert(ctx, activity)
        val view = inflater.inflate(R.layout.list_entry, parent, false)
        return ViewHolder(view)
    }

    /**
     * Work per row: read and parse the entry's JSON, resolve house, then farm, then customer by
     * id, format the dates, attach listeners for the current mode, then restyle the card to match
     * its checkbox.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = dataSet[position]
        val json = handlerFiles.readFile(activity.getString(R.string.broiler_folder), entry)
        val broilerProfile = Gson().fromJson(json, Broiler::class.java)
        val house = (activity as ActivityEntries).getHouse(broilerProfile.houseId)
        val farm = (activity as ActivityEntries).getFarm(house.farmId.toString())
        val custName = (activity as ActivityEntries).getCust(farm.customerId).name

        // The entry file name starts with the entry date as yyyyMMdd
        var parts = entry.split("-")
        // The prefix before the first dash is read as yyyyMMdd and shown as dd-MM-yyyy. If that
        // prefix is not such a date, parse throws and binding fails.
        var oldFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        var newFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val entryDate = newFormat.format(oldFormat.parse(parts[0]))

        // The profile stores the visit date as yyyy-MM-dd, and it is shown in the same dd-MM-yyyy
        // form as the entry date.
        oldFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val visitDate = newFormat.format(oldFormat.parse(broilerProfile.dateOfVisit))


        holder.custName.text = custName
        holder.farmName.text = farm.name
        holder.houseName.text = house.name
        holder.entryDate.text = entryDate
        holder.visitDate.text = visitDate

        // Writes the profile into the selected-broiler file before launching ActivityBroilerForm,
        // so the form can read it there, and passes the file name as an extra. It then unregisters
        // the activity's receiver.
        openFileClickListener = View.OnClickListener {
            handlerFiles.writeFile(activity.getString(R.string.selected_broiler_file), Gson().toJson(broilerProfile))
            (activity as ActivityEntries).launchActivity(Intent(it.context, ActivityBroilerForm::class.java).apply {
                putExtra("Broiler", true)
                putExtra("FileName", entry)
                putExtra("FromEntryList", true)
                Log.d("Files", "$entry\t\t${handlerFiles.checkFileSize("${activity.getString(R.string.broiler_folder)}/$entry")}")
            }, activity.getString(R.string.loading_form))
            (activity as BaseActivity).unregisterReceiver()
        }

        // Toggles the row's checkbox, applies the selected or plain border and keeps
        // checkedEntries in step. Any manual toggle clears the host's select-all checkbox and its
        // flag, since the selection may no longer cover every entry.
        selectFileClickListener = View.OnClickListener {
            holder.checkBox.isChecked = !holder.checkBox.isChecked
            if (holder.checkBox.isChecked) {
                holder.cardView.cardElevation = 20F
                holder.cardView.strokeWidth = 2
                holder.cardView.strokeColor = ContextCompat.getColor(ctx, R.color.teal_200)
                checkedEntries.add(entry)
            } else {
                holder.cardView.cardElevation = 0F
                holder.cardView.strokeWidth = 0
                holder.cardView.strokeColor = ContextCompat.getColor(ctx, R.color.colorPrimaryLight03)
                checkedEntries.remove(entry)
            }
            if ((activity as ActivityEntries).selectAllCheckBox.isChecked) {
                (activity as ActivityEntries).selectAllCheckBoxSelected = false
                (activity as ActivityEntries).selectAllCheckBox.isChecked = false
            }
        }

        // Leaves linking mode first, which rebinds every row and stops the shake, then lets the
        // host show the bind dialog for this entry.
        bindingClickListener = View.OnClickListener {
            setLinking(false)
            (activity as ActivityEntries).apply {
                bindDialog(entry, broilerProfile)
            }
        }

        // A long press switches the adapter into selection mode with this row already checked.
        // notifyDataSetChanged then rebinds every row, giving rows the select listener and no
        // long-press listener.
        longCLickListener = View.OnLongClickListener {
            isSelecting = true
            holder.checkBox.isChecked = true

            holder.cardView.cardElevation = 20F
            holder.cardView.strokeWidth = 2
            holder.cardView.strokeColor = ContextCompat.getColor(ctx, R.color.teal_200)
            checkedEntries.add(entry)
            notifyDataSetChanged()
            true
        }

        // Asks for confirmation. On yes it deletes the file, removes the name from dataSet and
        // refreshes, and when the list becomes empty the host shows its no-item frame.
        deleteLongClickListener = View.OnLongClickListener {
            val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog)
            dialogBuilder.apply {
                setTitle(activity.getString(R.string.dialog_warning_title))
                setMessage(activity.getString(R.string.delete_draft_confirmation))
                setBackground(ContextCompat.getDrawable(ctx, R.drawable.dark_blue))
                setPositiveButton(activity.getString(R.string.yes)) { dialog, _ ->
                    handlerFiles.deleteFile("${activity.getString(R.string.broiler_folder)}/$entry")
                    dataSet.remove(entry)
                    notifyDataSetChanged()
                    handlerAlert.setToast(activity.getString(R.string.entry_delete_success, "Entry"))
                    if (dataSet.size == 0) (activity as ActivityEntries).setNoItemFrame(true)
                    dialog.dismiss()
                }
                setNegativeButton(activity.getString(R.string.no)) { dialog, _ ->
                    dialog.dismiss()
                }
            }

            val dialog = dialogBuilder.create()
            // Only the yes and no buttons close the dialog, not a touch outside it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            true
        }

        // In selection mode a tap toggles the row and the checkbox shows the saved state, so the
        // rows' checks survive rebinding and scrolling.
        if (isSelecting) {
            holder.itemView.setOnLongClickListener(null)
            holder.itemView.setOnClickListener(selectFileClickListener)
            holder.checkBox.visibility = View.VISIBLE
            holder.checkBox.isChecked = checkedEntries.contains(entry)
        } else {
            // The long-press listener is only set here and is never removed in this branch. A
            // reused view from another category path can keep an earlier one unless the draft
            // branch below replaces it.
            if (category == "Unupload") holder.itemView.setOnLongClickListener(longCLickListener)
            holder.itemView.setOnClickListener(openFileClickListener)
            holder.checkBox.visibility = View.GONE
            holder.checkBox.isChecked = false
            // Every normal-mode bind empties checkedEntries, so returning to normal mode drops the
            // whole selection.
            checkedEntries.clear()
        }
        // A reused row view takes the checkbox and border of this entry, selected or not.
        holder.cardView.cardElevation = if (holder.checkBox.isChecked) 20F else 0F
        holder.cardView.strokeWidth = if (holder.checkBox.isChecked) 2 else 0
        holder.cardView.strokeColor = ContextCompat.getColor(ctx, if (holder.checkBox.isChecked) R.color.teal_200 else R.color.colorPrimaryLight03)

        // Draft rows override the listeners set above. In linking mode they shake and a tap binds
        // the entry; otherwise a tap opens the entry and a long press offers deletion.
        if (category == "Draft") {
            if (isLinkingMode) {
                holder.itemView.startAnimation(animation)
                holder.itemView.setOnClickListener(bindingClickListener)
                holder.itemView.setOnLongClickListener(null)
            } else {
                holder.itemView.setOnClickListener(openFileClickListener)
                holder.itemView.setOnLongClickListener(deleteLongClickListener)
                animation.cancel()
                animation.reset()
            }
        }
        // A file name ending in "Draft" hides farm and house and shows the draft remark in place
        // of the customer name, or "DRAFT" when the remark is empty.
        if (entry.endsWith("Draft")) {
            holder.farmLayout.visibility = View.GONE
            holder.houseLayout.visibility = View.GONE
            holder.custName.text = broilerProfile.draftRemark.ifEmpty { "DRAFT" }
            holder.custName.setTextColor(ContextCompat.getColor(ctx, R.color.colorSecondaryDark02))
        } else {
            holder.farmLayout.visibility = View.VISIBLE
            holder.houseLayout.visibility = View.VISIBLE
            // The name takes back the colour the row's other texts keep.
            holder.custName.setTextColor(holder.farmName.textColors)
        }
    }

    /**
     * Changing the flag alone would not update visible rows, so every row is rebound to pick up
     * the new animation and listeners.
     */
    fun setLinking(isLink: Boolean) {
        isLinkingMode = isLink
        notifyDataSetChanged()
    }

    override fun getItemCount() = dataSet.size

}
