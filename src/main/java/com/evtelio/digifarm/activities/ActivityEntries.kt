/*
 * Lists saved broiler form entries of one category (drafts, entries waiting for upload, uploaded
 * entries or today's entries) and runs the actions that category allows. The intent's "Category"
 * and "Entries" extras choose the buttons, and user actions change entryFiles and the adapter's
 * checkedEntries before the adapter is told to redraw. Drafts are bound to a production cycle:
 * bind renames the draft file, bindToCycle fetches the house's cycle from the server and opens the
 * broiler form with it. Child forms are opened through launchActivity, and on return the
 * activity-result callback hides the progress overlay and, for drafts, picks up new draft files.
 * The final three lookups each read a locally cached JSON array and return one matching record.
 */
package com.evtelio.digifarm.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.EntryRecyclerViewAdapter
import com.evtelio.digifarm.adapters.EntryRecyclerViewAdapter.ViewHolder
import com.evtelio.digifarm.dialogs.DialogBinding
import com.evtelio.digifarm.profiles.Breed
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Culling
import com.evtelio.digifarm.profiles.Customer
import com.evtelio.digifarm.profiles.Cycle
import com.evtelio.digifarm.profiles.Farm
import com.evtelio.digifarm.profiles.Feed
import com.evtelio.digifarm.profiles.House
import com.evtelio.digifarm.profiles.Medication
import com.evtelio.digifarm.profiles.Mortality
import com.evtelio.digifarm.profiles.Vaccine
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivityEntries : BaseActivity() {
    private lateinit var backgroundFrame: FrameLayout
    private lateinit var loadingText: TextView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    lateinit var progressFrame: FrameLayout
    private lateinit var actionButton: Button
    private lateinit var deleteButton: Button
    private lateinit var linkButton: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: EntryRecyclerViewAdapter
    lateinit var selectAllCheckBox: CheckBox
    /**
     * Set only when the select-all box is checked. The box's uncheck branch acts only while this
     * is true, so onBackPressed clears it before unchecking the box, and that programmatic uncheck
     * does nothing more.
     */
    var selectAllCheckBoxSelected = false
    /**
     * Registered in onCreate and used only by launchActivity, so every form opened here reports
     * back through the callback set up below.
     */
    private lateinit var activityLauncher: ActivityResultLauncher<Intent>
    /**
     * File names in the broiler folder, in display order; the adapter is built from this list and
     * every add or remove here is followed by an adapter notify call.
     */
    lateinit var entryFiles: ArrayList<String>
    /**
     * One of "Unupload", "Draft", "Uploaded" or "Today" as handled below; any other value keeps
     * the layout's default buttons and empty-state text.
     */
    private lateinit var category: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entries)
        backgroundFrame = findViewById(R.id.background)
        noItemFrame = findViewById(R.id.no_item_frame)
        noItemText = findViewById(R.id.no_item_text)
        progressFrame = findViewById(R.id.progress_frame)
        linkButton = findViewById(R.id.link_button)
        actionButton = findViewById(R.id.button)
        deleteButton = findViewById(R.id.delete_button)
        loadingText = findViewById(R.id.loading_text)
        selectAllCheckBox = findViewById(R.id.select_all_box)
        recyclerView = findViewById(R.id.recycler_view)
        // Both extras are force-unwrapped, so starting this screen without "Entries" or "Category"
        // throws at once.
        entryFiles = intent.getStringArrayListExtra("Entries")!!
        category = intent.getStringExtra("Category")!!
        val toolbar = findViewById<Toolbar>(R.id.topAppBar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            (supportActionBar as ActionBar).setDisplayHomeAsUpEnabled(true)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter gets the category, the entry list and this activity twice, so it can call
        // back into it (for example bindDialog or bind).
        recyclerViewAdapter = EntryRecyclerViewAdapter(category, entryFiles, this, this)
        recyclerView.adapter = recyclerViewAdapter
        // The empty-state frame shows only when no entries were passed in; later removals and
        // additions update it through setNoItemFrame.
        if (entryFiles.size > 0) {
            setNoItemFrame(false)
        } else {
            setNoItemFrame(true)
        }
        // Only "Unupload" shows the upload button, select-all box and delete button, and only
        // "Draft" shows the new-draft button and the link button; the other two categories only
        // change the empty-state text.
        when (category) {
            "Unupload" -> {
                noItemText.text = getString(R.string.empty_entries_unupload)
                actionButton.visibility = View.VISIBLE
                actionButton.text = getString(R.string.upload_entries_button)
                selectAllCheckBox.visibility = View.VISIBLE
                deleteButton.visibility = View.VISIBLE
            }
            "Draft" -> {
                noItemText.text = getString(R.string.empty_entries_draft)
                actionButton.visibility = View.VISIBLE
                actionButton.text = getString(R.string.draft_entry_button)
                linkButton.visibility = View.VISIBLE
            }
            "Uploaded" -> noItemText.text = getString(R.string.empty_entries_uploaded)
            "Today" -> noItemText.text = getString(R.string.empty_entries_today)
        }
        // One button serves two categories: it uploads checked entries for "Unupload" and opens a
        // new draft form for "Draft". Uploading needs both the user's online flag and a live
        // network; without the flag only a toast is shown, and without a network the
        // connection-lost dialog opens.
        actionButton.setOnClickListener {
            if (category == "Unupload") {
                if (user.isOnline) {
                    if (handlerUtilities.isNetworkConnected()) {
                        uploadEntries()
                    } else {
                        connectionLostDialog()
                    }
                } else {
                    handlerAlert.setToast(getString(R.string.offline_upload_message))
                }
            } else if (category == "Draft") {
                // Linking mode is switched off first so the list is not left in linking state
                // while the form is open.
                recyclerViewAdapter.setLinking(false)
                createDraft()
            }
        }
        deleteButton.setOnClickListener { deleteEntries() }
        // Checking fills the selection with every entry; clearing first keeps a name from being
        // listed twice when some were already checked one by one.
        selectAllCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                recyclerViewAdapter.checkedEntries.clear()
                recyclerViewAdapter.checkedEntries.addAll(entryFiles)
                selectAllCheckBoxSelected = true
                recyclerViewAdapter.isSelecting = true
                // Only attached rows are reached through childCount, so those are restyled here
                // and notifyDataSetChanged covers rows bound later.
                val size = recyclerView.childCount
                if (size > 0) {
                    for (i in 0 until size) {
                        val viewHolder =
                            recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as ViewHolder
                        viewHolder.checkBox.visibility = View.VISIBLE
                        viewHolder.checkBox.isChecked = true
                        viewHolder.cardView.cardElevation = 20f
                        viewHolder.cardView.strokeWidth = 2
                        viewHolder.cardView.strokeColor =
                            ContextCompat.getColor(this, R.color.teal_200)
                    }
                }
                recyclerViewAdapter.notifyDataSetChanged()
            } else {
                // The uncheck branch runs only after a select-all, so an uncheck made by
                // onBackPressed (which resets the flag first) leaves the selection alone.
                if (selectAllCheckBoxSelected) {
                    recyclerViewAdapter.checkedEntries.clear()
                    val size = recyclerView.childCount
                    if (size > 0) {
                        for (i in 0 until size) {
                            val viewHolder =
                                recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as ViewHolder
                            viewHolder.checkBox.visibility = View.GONE
                            viewHolder.checkBox.isChecked = false
                            viewHolder.cardView.cardElevation = 0f
                            viewHolder.cardView.strokeWidth = 0
                            viewHolder.cardView.strokeColor =
                                ContextCompat.getColor(this, R.color.colorPrimaryLight03)
                        }
                    }
                    recyclerViewAdapter.notifyDataSetChanged()
                }
            }
        }
        // Runs when a form opened through launchActivity returns. A result other than RESULT_OK
        // changes nothing here.
        activityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                progressFrame.visibility = View.GONE
                recyclerViewAdapter.notifyDataSetChanged()
                // Draft files are found again by name: any file in the broiler folder whose name
                // ends in "Draft" and is not yet listed is appended. With 3 entries listed and one
                // new draft on disk, it is added at index 3 and notifyItemInserted(3) shows it.
                if (category == "Draft") {
                    val draftFiles = handlerFiles.listFiles(getString(R.string.broiler_folder))
                    for (file in draftFiles) {
                        if (file.endsWith("Draft")) {
                            if (!entryFiles.contains(file)) {
                                entryFiles.add(file)
                                recyclerViewAdapter.notifyItemInserted(entryFiles.size - 1)
                                setNoItemFrame(false)
                            }
                        }
                    }
                }
            }
        }

        // The link button switches linking mode on and off, which needs the online flag, a network
        // and at least one draft in the list.
        linkButton.setOnClickListener {
            if (user.isOnline) {
                if (handlerUtilities.isNetworkConnected()) {
                    if (recyclerViewAdapter.itemCount == 0) {
                        handlerAlert.setToast(getString(R.string.bind_empty_draft_message))
                    } else {
                        recyclerViewAdapter.setLinking(!recyclerViewAdapter.isLinkingMode)
                    }
                } else {
                    connectionLostDialog()
                }
            } else {
                handlerAlert.setToast(getString(R.string.offline_bind_message))
            }
        }

        // Tapping the screen background leaves linking mode.
        backgroundFrame.setOnClickListener {
            if (recyclerViewAdapter.isLinkingMode) {
                recyclerViewAdapter.setLinking(false)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow calls the superclass's onBackPressed directly, so the
        // selection-clearing in this class's onBackPressed override is skipped.
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun deleteEntries() {
        // This is the adapter's own checkedEntries list, not a copy made here, so it still holds
        // the selection when the dialog's Yes button runs.
        val selectedEntries = recyclerViewAdapter.checkedEntries
        // Chooses the noun for the messages: 1 checked entry gives "entry", 2 or more give
        // "entries"; with none checked the method only shows a toast.
        var entryString = if (selectedEntries.size > 1) "entries" else "entry"
        if (selectedEntries.isNotEmpty()) {
            val dialogBuilder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(
                this, R.style.CustomMaterialDialog
            )
            dialogBuilder.setTitle(getString(R.string.dialog_warning_title))
            dialogBuilder.setMessage(
                getString(
                    R.string.delete_entry_confirmation,
                    entryString
                )
            )
            dialogBuilder.background = ContextCompat.getDrawable(this, R.drawable.dark_blue)
            // Deletion runs on the main thread when Yes is tapped: each checked file is deleted
            // from the broiler folder and its name removed from entryFiles.
            dialogBuilder.setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                dialog.dismiss()
                loadingText.text = getString(R.string.deleting_entry, entryString)
                progressFrame.visibility = View.VISIBLE
                // Each path is the broiler folder name plus "/" plus the entry's file name.
                for (entry: String in selectedEntries) {
                    handlerFiles.deleteFile(
                        getString(R.string.broiler_folder) + "/" + entry
                    )
                    entryFiles.remove(entry)
                }
                // Only the first letter is capitalised for the success toast, so "entries" becomes
                // "Entries".
                entryString = entryString.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
                }
                if (entryFiles.isEmpty()) {
                    setNoItemFrame(true)
                }
                // Calls this class's onBackPressed: while the adapter is selecting, it clears the
                // selection, unchecks the select-all box and refreshes the list, so the deleted
                // rows vanish without leaving the screen.
                onBackPressed()
                progressFrame.visibility = View.GONE
                handlerAlert.setToast(getString(R.string.entry_delete_success, entryString))
            }
            dialogBuilder.setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.dismiss() }
            val dialog: AlertDialog = dialogBuilder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        } else {
            handlerAlert.setToast(getString(R.string.empty_selected_entries))
        }
    }

    private fun uploadEntries() {
        // The selection is read once, before anything else is done, and this same list is handed
        // to the upload work.
        val selectedEntries = recyclerViewAdapter!!.checkedEntries
        // The endpoint is the server URL and API path strings from resources joined with the
        // script name.
        val uploadFormUrl =
            getString(R.string.server_url) + getString(R.string.server_api) + "upload_form.php"
        if (selectedEntries.isNotEmpty()) {
            loadingText.text = getString(R.string.uploading_form)
            progressFrame.visibility = View.VISIBLE

            // The upload runs on the IO dispatcher in the activity's lifecycle scope, so it is
            // cancelled if the activity is destroyed; the progress overlay shown above stays up
            // while it runs.
            lifecycleScope.launch(Dispatchers.IO) {
                uploadEntriesCoroutine(selectedEntries, this@ActivityEntries, uploadFormUrl)
            }
        } else {
            handlerAlert.setToast(getString(R.string.empty_selected_entries))
        }
    }

    private fun createDraft() {
        val intent = Intent(this, ActivityBroilerForm::class.java)
        intent.putExtra("Draft", true)
        // Going through launchActivity sends the result to activityLauncher, whose Draft branch
        // then lists the new draft file.
        launchActivity(intent, getString(R.string.loading_form))
    }

    /**
     * Fetches the cycle of the broiler's house from the server, builds a Cycle from the reply and
     * opens the broiler form to edit the draft against it. fileName is the already renamed
     * "Unupload" name made by bind, and it is force-unwrapped on failure.
     */
    private fun bindToCycle(broiler: Broiler, fileName: String?) {
        val retrieveCycleUrl =
            getString(R.string.server_url) + getString(R.string.server_api) + "retrieve_cycle_v2.php"
        // The request body holds the session, the user id and the broiler's house id.
        val data = JSONObject()
        data.put("session", user.session)
        data.put("user_id", user.id)
        data.put("house_id", broiler.houseId)
        // The session token is left out of the log
        Log.d("Data", "house_id=" + broiler.houseId)
        lifecycleScope.launch(Dispatchers.IO) {

            // httpPost's result is read as a pair: index 0 is a status code and index 1 is the
            // response body.
            val results = handlerApi.httpPost(retrieveCycleUrl, data)
            val code = results[0]
            val result = results[1]

            // A failed request gives the draft its name back, so it can be bound again, tells the
            // user and backs the screen out.
            fun failed() {
                // Every "Unupload" in the name is replaced, so a name such as "A_Unupload" goes
                // back to "A_Draft", undoing the rename done in bind.
                handlerFiles.renameFile(getString(R.string.broiler_folder), fileName!!, fileName.replace("Unupload", "Draft"))
                runOnUiThread(Runnable {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    onBackPressed()
                })
            }

            // "NO" means the request failed or timed out.
            if (code == "NO") {
                failed()
            } else if (code == "EXPIRED") {
                // An expired session logs the user out on the UI thread; the draft keeps its
                // "Unupload" name in this case.
                runOnUiThread(Runnable { logout(true) })
            } else try {
                // Any missing key or malformed array in the reply throws JSONException and falls
                // through to failed().
                val jsonObject = JSONObject(result)
                val cycleData = jsonObject.getJSONObject("cycle")

                val breedList = ArrayList<Breed>()
                val vaccineList = ArrayList<Vaccine>()

                val broilerList = ArrayList<Broiler>()
                val mortalityList = ArrayList<Mortality>()
                val cullingList = ArrayList<Culling>()
                val feedList = ArrayList<Feed>()

                val medicationList = ArrayList<Medication>()

                val breeds = cycleData.getJSONArray("breeds")
                var size = breeds.length()
                if (size > 0) {
                    for (i in 0 until size) {
                        val breedString = breeds.getString(i)
                        // Each breed element is read as a string and parsed again into its own
                        // JSONObject before its fields are read.
                        val data = JSONObject(breedString)
                        val breed = Breed()
                        breed.id = data.getInt("breed_id")
                        breed.docId = data.getInt("doc_id")
                        breed.code = data.getString("breed_code")
                        breed.docCode = data.getString("doc_code")
                        breed.name = data.getString("breed_name")
                        breed.docName = data.getString("doc_name")
                        breed.quantity = data.getInt("quantity")
                        breed.sex = data.getString("sex")
                        breed.weight = data.getInt("doc_weight")
                        breedList.add(breed)
                    }
                }

                val vaccines = cycleData.getJSONArray("vaccines")
                size = vaccines.length()

                if (size > 0) {
                    for (i in 0 until size) {
                        val vaccineString = vaccines.getString(i)
                        val data = JSONObject(vaccineString)
                        val vaccine = Vaccine()
                        vaccine.name = data.getString("vaccine_name")
                        vaccine.age = data.getInt("administer_age")
                        vaccine.administerRoute = data.getString("route_of_administration")
                        vaccine.remark = data.getString("remark")
                        vaccineList.add(vaccine)
                    }
                }

                val broilerArray = cycleData.getJSONArray("broiler_list")
                size = broilerArray.length()

                if (size > 0) {
                    for (i in 0 until size) {
                        // Unlike the other lists, broiler_list elements are read directly as
                        // JSONObjects, keeping only id and user_id.
                        val data = broilerArray.getJSONObject(i)
                        val broilerStock = Broiler()
                        broilerStock.id = data.getInt("id")
                        broilerStock.userId = data.getInt("user_id")
                        broilerList.add(broilerStock)
                    }
                }

                var endDate = cycleData.getString("end_date")
                // A JSON null end_date comes back from getString as the text "null", which is
                // turned into an empty string for a cycle without an end.
                if (endDate == "null") {
                    endDate = ""
                }

                val mortality = cycleData.getJSONArray("mortality_list")
                size = mortality.length()

                if (size > 0) {
                    for (i in 0 until size) {
                        val mortalityString = mortality.getString(i)
                        val data = JSONObject(mortalityString)
                        val mortalityRecord = Mortality()
                        mortalityRecord.week = data.getString("week").toInt()
                        mortalityRecord.mortality = data.getString("amount").toInt()
                        mortalityRecord.acc = data.getString("accumulative").toInt()
                        mortalityRecord.rate = data.getString("rate").toDouble()
                        mortalityRecord.accRate = data.getString("accumulative_rate").toDouble()
                        mortalityList.add(mortalityRecord)
                    }
                }

                val culling = cycleData.getJSONArray("culling_list")
                size = culling.length()

                if (size > 0) {
                    for (i in 0 until size) {
                        val cullingString = culling.getString(i)
                        val data = JSONObject(cullingString)
                        val cullingRecord = Culling()
                        cullingRecord.week = data.getString("week").toInt()
                        cullingRecord.culling = data.getString("amount").toInt()
                        cullingRecord.accumulative = data.getString("accumulative").toInt()
                        cullingRecord.rate = data.getString("rate").toDouble()
                        cullingRecord.accumulativeRate =
                            data.getString("accumulative_rate").toDouble()
                        cullingList.add(cullingRecord)
                    }
                }

                val feed = cycleData.getJSONArray("feed_list")
                size = feed.length()

                if (size > 0) {
                    for (i in 0 until size) {
                        val feedString = feed.getString(i)
                        val data = JSONObject(feedString)
                        val feedRecord = Feed()
                        feedRecord.id = data.getString("id").toInt()
                        feedRecord.form = data.getString("form")
                        feedRecord.phase = data.getString("phase")
                        feedRecord.source = data.getString("source")
                        feedRecord.periodFrom = data.getString("periodFrom").toInt()
                        feedRecord.periodTo = data.getString("periodTo").toInt()
                        feedList.add(feedRecord)
                    }
                }

                val medication = cycleData.getJSONArray("medication_list")
                size = medication.length()

                if (size > 0) {
                    for (i in 0 until size) {
                        val medicationString = medication.getString(i)
                        val data = JSONObject(medicationString)
                        val medicationRecord = Medication()
                        medicationRecord.id = data.getString("id").toInt()
                        medicationRecord.medication = data.getString("medication")
                        medicationRecord.periodFrom = data.getString("periodFrom").toInt()
                        medicationRecord.periodTo = data.getString("periodTo").toInt()
                        medicationList.add(medicationRecord)
                    }
                }

                // The Cycle takes its house id from the broiler, not from the reply, and its
                // population is read as a double and cut to an int, so 1200.7 becomes 1200.
                val cycle = Cycle(
                    cycleData.getInt("id"),
                    broiler.houseId,
                    cycleData.getString("code"),
                    cycleData.getDouble("population").toInt(),
                    cycleData.getDouble("density"),
                    breedList,
                    vaccineList,
                    cycleData.getString("intake_date"),
                    endDate,
                    broilerList, mortalityList, cullingList, feedList, medicationList
                )

                runOnUiThread {
                    // The bound broiler is written as JSON to the selected-broiler file before the
                    // form opens, and the form gets the renamed file name, the cycle and the edit
                    // flags as extras.
                    handlerFiles.writeFile(
                        getString(R.string.selected_broiler_file),
                        Gson().toJson(broiler)
                    )
                    val intent = Intent(this@ActivityEntries, ActivityBroilerForm::class.java)
                    intent.putExtra("Broiler", true)
                    intent.putExtra("FileName", fileName)
                    intent.putExtra("EditDraft", true)
                    intent.putExtra("Cycle", cycle)
                    intent.putExtra("CycleEntry", true)
                    Log.d(
                        "Files",
                        fileName + "\t\t" + handlerFiles.checkFileSize(
                            getString(R.string.broiler_folder) + "/" + fileName
                        )
                    )
                    // Opening through launchActivity means the form's result comes back to
                    // activityLauncher's callback.
                    launchActivity(intent, getString(R.string.loading_form))
                }

            } catch (e: JSONException) {
                // A reply without a readable cycle is handled as a failed request.
                failed()
            }
        }
    }

    /**
     * Shows the empty-state frame when noItem is true and hides it otherwise; called from here
     * and, being public, usable by the adapter.
     */
    fun setNoItemFrame(noItem: Boolean) {
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Shows the binding dialog for one draft file and its broiler under the tag "binding_dialog".
     */
    fun bindDialog(fileName: String, broiler: Broiler) {
        val dialog = DialogBinding(fileName, broiler)
        dialog.show(fm, "binding_dialog")
    }

    /**
     * Binding first marks the draft as waiting for upload by renaming it, drops the old name from
     * the list, then reads the renamed file and passes its Broiler to bindToCycle. If the server
     * step fails, bindToCycle renames the file back.
     */
    fun bind(fileName: String) {
        // Every "Draft" in the name is replaced, so "A_Draft" becomes "A_Unupload".
        val renamed = fileName.replace("Draft", "Unupload")
        handlerFiles.renameFile(getString(R.string.broiler_folder), fileName, renamed)
        entryFiles.remove(fileName)
        recyclerViewAdapter!!.notifyDataSetChanged()
        if (entryFiles.isEmpty()) {
            setNoItemFrame(true)
        }
        // The file is read under its new name; a null result is force-unwrapped and throws.
        val content = handlerFiles.readFile(
            getString(R.string.broiler_folder),
            renamed
        )!!
        val broiler = Gson().fromJson(content, Broiler::class.java)
        bindToCycle(broiler, renamed)
    }

    /**
     * Shows the progress overlay with the given text before starting the activity, so the screen
     * stays covered until the result callback hides it.
     */
    fun launchActivity(intent: Intent, text: String) {
        progressFrame.visibility = View.VISIBLE
        loadingText.text = text
        activityLauncher.launch(intent)
        // unregisterReceiver is called right after the launch on every path through this method.
        unregisterReceiver()
    }

    /**
     * Parses every house in the cached houses file and returns the last one whose id equals
     * houseId, or a blank House when none matches. Every element is parsed in full, so one bad
     * element throws JSONException even when an earlier one matched.
     */
    @Throws(JSONException::class)
    fun getHouse(houseId: Int): House {
        var house = House()
        val houseString: String? = handlerFiles.readFile(getString(R.string.houses_file))
        val houseArray = JSONArray(houseString)
        val size: Int = houseArray.length()
        if (size > 0) {
            for (i in 0 until size) {
                val houseObject = houseArray.getJSONObject(i)
                val houseItem = House()
                houseItem.id = houseObject.getInt("id")
                houseItem.code = houseObject.getString("code")
                houseItem.name = houseObject.getString("name")
                houseItem.type = houseObject.getString("type")
                houseItem.floorType = houseObject.getString("floor_type")
                houseItem.roofType = houseObject.getString("roof_type")
                houseItem.dimension = houseObject.getDouble("dimension")
                // Only the exact text "YES" gives true; any other value, including "yes", gives
                // false.
                houseItem.sprinkles = houseObject.getString("sprinkles") == "YES"
                houseItem.orientation = houseObject.getString("orientation")
                houseItem.farmId = houseObject.getInt("farm_id")
                houseItem.onGoingCycle = houseObject.getString("ongoing_cycle") == "YES"
                if (houseItem.id == houseId) {
                    house = houseItem
                }
            }
        }
        return house
    }

    /**
     * Same scan as getHouse over the farms file, but ids are compared as strings, so "7" does not
     * match "07".
     */
    @Throws(JSONException::class)
    fun getFarm(farmId: String): Farm {
        var farm = Farm()
        val farmString: String? = handlerFiles.readFile(getString(R.string.farms_file))
        val farmArray = JSONArray(farmString)
        val size: Int = farmArray.length()
        if (size > 0) {
            for (i in 0 until size) {
                val farmObject = farmArray.getJSONObject(i)
                val farmItem = Farm()
                farmItem.id = farmObject.getString("id")
                farmItem.code = farmObject.getString("code")
                farmItem.name = farmObject.getString("name")
                farmItem.address = farmObject.getString("address")
                farmItem.location = farmObject.getString("location")
                farmItem.contact = farmObject.getString("contact")
                farmItem.waterSource = farmObject.getString("water_source")
                farmItem.electricSource = farmObject.getString("electricity_source")
                farmItem.totalHouse = farmObject.getString("total_house")
                farmItem.lastVisitVet = farmObject.getString("last_visit_by")
                farmItem.lastVisitDate = farmObject.getString("last_visit_datetime")
                farmItem.customerId = farmObject.getString("customer_id")
                if (farmItem.id == farmId) {
                    farm = farmItem
                }
            }
        }
        return farm
    }

    /**
     * Same scan over the customers file, matching ids as strings and returning the last match or a
     * blank Customer.
     */
    @Throws(JSONException::class)
    fun getCust(custId: String): Customer {
        var customer = Customer()
        val customerString: String? = handlerFiles.readFile(getString(R.string.customers_file))
        val customerList = JSONArray(customerString)
        val size: Int = customerList.length()
        if (size > 0) {
            for (i in 0 until size) {
                val customerObject = customerList.getJSONObject(i)
                val cust = Customer()
                cust.id = customerObject.getString("id")
                cust.name = customerObject.getString("name")
                cust.nameBlock = customerObject.getString("name_block")
                cust.country = customerObject.getString("country")
                cust.location = customerObject.getString("location")
                cust.address = customerObject.getString("address")
                cust.contact = customerObject.getString("contact")
                cust.contactAlt = customerObject.getString("contact_alt")
                cust.contactFax = customerObject.getString("contact_fax")
                cust.companyId = customerObject.getString("company_id")
                cust.companyCode = customerObject.getString("company_code")
                cust.companyName = customerObject.getString("company_name")
                cust.farmCount = customerObject.getString("farm_count")
                cust.houseCount = customerObject.getString("house_count")
                // Each customer's farms array is copied element by element into a list of strings.
                val farmArr = customerObject.getJSONArray("farms")
                val farmList = ArrayList<String>()
                val farmArrSize = farmArr.length()
                if (farmArrSize > 0) {
                    for (j in 0 until farmArrSize) {
                        val farm = farmArr.getString(j)
                        farmList.add(farm)
                    }
                }
                cust.farms = farmList
                if (cust.id == custId) {
                    customer = cust
                }
            }
        }
        return customer
    }

    /**
     * While the fragment tagged "pin_fragment" is visible, back does nothing. Otherwise back first
     * leaves selection mode if it is on, and only a second back reaches the superclass.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onBackPressed() {
        val pinFragment = fm.findFragmentByTag("pin_fragment")
        if (pinFragment == null || !pinFragment.isVisible) {
            if (recyclerViewAdapter!!.isSelecting) {
                recyclerViewAdapter!!.checkedEntries.clear()
                // The flag is reset before the box is unchecked so the checkbox listener's uncheck
                // branch skips its work.
                selectAllCheckBoxSelected = false
                selectAllCheckBox.isChecked = false
                recyclerViewAdapter!!.isSelecting = false
                // Only attached rows are restyled here; rows bound later are redrawn by the
                // notifyDataSetChanged call below.
                val size = recyclerView.childCount
                if (size > 0) {
                    for (i in 0 until size) {
                        val viewHolder =
                            recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as ViewHolder
                        viewHolder.cardView.cardElevation = 0f
                        viewHolder.cardView.strokeWidth = 0
                        viewHolder.cardView.strokeColor =
                            ContextCompat.getColor(this, R.color.colorPrimaryLight03)
                    }
                }
                recyclerViewAdapter!!.notifyDataSetChanged()
            } else {
                super.onBackPressed()
            }
        }
    }
}
