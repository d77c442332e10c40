/*
 * Lists Broiler visit forms as cards, each showing the broiler folder label, the visit date and
 * the name of the visitor. The name is looked up in the "users" array of the general JSON file
 * read through HandlerFiles. Cards whose userId matches the current ActivityCycle user are green,
 * and all others use a lighter colour. Tapping a card opens a dialog with two actions. viewReport
 * sends a PDF URL for the activity's cycle to an app chooser. openForm saves the tapped Broiler as
 * JSON, starts ActivityBroilerForm through the activity's launcher, and then unregisters the
 * activity's receiver.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.activities.ActivityCycle
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.profiles.Broiler
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class FormRecyclerViewAdapter(var dataSet: ArrayList<Broiler>, var ctx: Context,
                              var activity: Activity):
        RecyclerView.Adapter<FormRecyclerViewAdapter.ViewHolder>(){

    /**
     * One HandlerFiles is shared by the adapter. It reads the general file on each bind and writes
     * the selected broiler file.
     */
    private val handlerFiles: HandlerFiles = HandlerFiles(ctx, activity)

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var cardView: MaterialCardView = itemView.findViewById(R.id.card_view)
        var formName: TextView = itemView.findViewById(R.id.form_name)
        var timeStamp: TextView = itemView.findViewById(R.id.timestamp)
        var visitedBy: TextView = itemView.findViewById(R.id.visited_by)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view, which defines the UI of the list item
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_form, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // get element from dataset at this position
        // replace the contents of the view with that element
        val dataItem: Broiler = dataSet[position]
        var isUser = false
        // The adapter only works inside ActivityCycle; any other host throws ClassCastException
        // here. isUser marks forms whose userId equals user's id.
        if ((activity as ActivityCycle).user.id == dataItem.userId){
            isUser = true
        }
        // The stored date is in year-month-day order. It is parsed with the first pattern and
        // printed day-month-year with the second. A value that does not match the first pattern
        // makes parse throw ParseException.
        var sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val d = sdf.parse(dataItem.dateOfVisit)
        sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val date = sdf.format(d as Date).toString()

        holder.formName.text = activity.getString(R.string.broiler_folder)
        holder.timeStamp.text = date
        // The general file is read and parsed again on every bind. Text that is not valid JSON, or
        // a missing "users" key, throws JSONException.
        val generalStr = handlerFiles.readFile(activity.getString(R.string.general_file))
        val generalObj = JSONObject(generalStr)
        val usersArray = generalObj.getJSONArray("users")

        for (i in 0 until usersArray.length()) {
            val userObj = usersArray.getJSONObject(i)
            // Ids are stored as strings and converted with toInt, so a non-numeric id throws
            // NumberFormatException.
            val id = userObj.getString("id").toInt()
            val name = userObj.getString("name")

            // The loop does not stop at a match, so with duplicate ids the last matching name is
            // shown.
            if (id == dataItem.userId) {
                holder.visitedBy.text = name
            }
        }

        if (isUser) {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.green))
        } else {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.colorPrimaryLight04))
        }

        // The listener keeps the dataItem and isUser of this bind.
        holder.itemView.setOnClickListener {
            openDialog(dataItem, isUser)
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    private fun openDialog(dataItem: Broiler, isUser: Boolean) {
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        val inflater = activity.layoutInflater
        // The view is inflated with no parent because the dialog supplies its own container
        // through setView.
        val dialogView: View = inflater.inflate(R.layout.view_form_layout, null)
        val viewReportBtn: Button = dialogView.findViewById(R.id.view_report_btn)
        val openFormBtn: Button = dialogView.findViewById(R.id.open_form_btn)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setNegativeButton(activity.getString(R.string.cancel).uppercase(Locale.ROOT)) { dialog, _ ->
            dialog.dismiss()
        }

        //create dialog
        val dialog: AlertDialog = dialogBuilder.create()
        dialog.setCanceledOnTouchOutside(false)
        // The button listeners are attached after create so that each one can dismiss the dialog
        // it belongs to.
        viewReportBtn.setOnClickListener {
            viewReport()
            dialog.dismiss()
        }
        openFormBtn.setOnClickListener {
            openForm(dataItem, isUser)
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun viewReport() {
        // The URL is server_url, then server_api, then the PHP path with the cycle id as cid. The
        // !! throws NullPointerException when the activity has no cycle.
        val fileUrl = activity.resources.getString(R.string.server_url) +
                activity.resources.getString(R.string.server_api) +
                "view_cycle_report.php?cid=" +
                (activity as ActivityCycle).cycle!!.id
        val pdfIntent = Intent(Intent.ACTION_VIEW)
        pdfIntent.setDataAndType(Uri.parse(fileUrl), "application/pdf")
        // The chooser lets the user pick which app opens the PDF. FLAG_ACTIVITY_NEW_TASK is added
        // to the chooser intent.
        val intent = Intent.createChooser(pdfIntent, "Open File")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        (activity as BaseActivity).startActivity(intent)
    }

    private fun openForm(dataItem: Broiler, isUser: Boolean) {
        (activity as ActivityCycle).progressFrame.visibility = View.VISIBLE
        // The tapped Broiler is written to the selected broiler file as Gson JSON before
        // ActivityBroilerForm is started.
        handlerFiles.writeFile(activity.getString(R.string.selected_broiler_file), Gson().toJson(dataItem))
        val intent = Intent(ctx, ActivityBroilerForm::class.java)
        // The form activity receives four extras: the Broiler flag, the cycle, whether the form
        // belongs to the current user, and the fact that it was opened from the cycle screen.
        intent.putExtra("Broiler", true)
        intent.putExtra("Cycle", (activity as ActivityCycle).cycle as Serializable)
        intent.putExtra("IsUser", isUser)
        intent.putExtra("FromCycle", true)
        (activity as ActivityCycle).activityLauncher.launch(intent)
        (activity as BaseActivity).unregisterReceiver()
    }
}
