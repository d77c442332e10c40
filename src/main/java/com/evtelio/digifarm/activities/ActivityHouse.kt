/*
 * Shows one poultry house's details, handed in through the intent with its customer and farm, and
 * lets the user view, start or stop the house's growing cycle. The start/stop button switches
 * between two click listeners through setCycleActive. Starting opens a form activity whose
 * RESULT_OK result carries the new Cycle. Stopping opens a dialog and posts final figures through
 * the public stopCycle. Whenever the house has an ongoing cycle, onResume refetches it with
 * retrieveCycle so the cycle field holds the server's id and dates. Network calls run on
 * lifecycleScope's IO dispatcher, and every view change goes back through runOnUiThread.
 */
package com.evtelio.digifarm.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.CycleRecyclerViewAdapter
import com.evtelio.digifarm.dialogs.DialogStopCycle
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * user, fm, the handler objects, logout, unregisterReceiver and connectionLostDialog are all
 * inherited from BaseActivity, not declared in this class.
 */
class ActivityHouse: BaseActivity() {

    private lateinit var houseNameTextView: TextView
    private lateinit var houseTypeTextView: TextView
    private lateinit var houseFloorTypeTextView: TextView
    private lateinit var houseDimensionTextView: TextView
    private lateinit var houseRoofTypeTextView: TextView
    private lateinit var houseOrientationTextView: TextView
    private lateinit var houseCodeTextView: TextView
    private lateinit var houseSprinklesTextView: TextView
    private lateinit var houseCycleStatusTextView: TextView
    private lateinit var houseCycleStatusIcon: ImageView
    private lateinit var houseViewCycleBtn: Button
    private lateinit var houseStartStopCycleBtn: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrameLayout: FrameLayout

    private lateinit var farm: Farm
    private lateinit var customer: Customer
    private lateinit var house: House
    /**
     * Starts as an empty Cycle() in onCreate and is replaced either by the form's result or by
     * retrieveCycle; stopCycle, the stop dialog and the report URL all read from it, so before
     * either has run they see the empty Cycle's values.
     */
    private lateinit var cycle: Cycle
    /**
     * Both listeners are built once in onCreate and swapped onto the single start/stop button by
     * setCycleActive, so they must exist before its first call at the end of onCreate.
     */
    private lateinit var startOnClickListener: View.OnClickListener
    private lateinit var stopOnClickListener: View.OnClickListener
    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * activity reaches the started state.
     */
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>

    private lateinit var previousCycleList: ArrayList<Cycle>
    private lateinit var recyclerViewAdapter: CycleRecyclerViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_house)

        houseNameTextView = findViewById(R.id.house_name)
        houseTypeTextView = findViewById(R.id.house_type)
        houseFloorTypeTextView = findViewById(R.id.house_floor_type)
        houseDimensionTextView = findViewById(R.id.house_dimension)
        houseRoofTypeTextView = findViewById(R.id.house_roof_type)
        houseSprinklesTextView = findViewById(R.id.house_sprinkles)
        houseOrientationTextView = findViewById(R.id.house_orientation)
        houseCodeTextView = findViewById(R.id.house_code)
        houseCycleStatusTextView = findViewById(R.id.cycle_status)
        houseCycleStatusIcon = findViewById(R.id.cycle_icon)
        recyclerView = findViewById(R.id.cycle_recycler_view)
        noItemFrameLayout = findViewById(R.id.no_item_frame)
        houseViewCycleBtn = findViewById(R.id.view_cycle_btn)
        houseStartStopCycleBtn = findViewById(R.id.start_stop_btn)

        setSupportActionBar(findViewById(R.id.topAppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult())
        { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK changes anything: the button flips to stop and the returned Cycle
                // replaces the field; a cancelled form leaves the screen as it was.
                setCycleActive(true)
                cycle = result.data!!.getSerializableExtra("Cycle") as Cycle
            }
        }

        // All three extras are required; a missing one casts null to a non-null type and throws
        // before any view is filled.
        house = intent.getSerializableExtra("House") as House
        customer = intent.getSerializableExtra("Customer") as Customer
        farm = intent.getSerializableExtra("Farm") as Farm
        cycle = Cycle()

        houseNameTextView.text = house.name
        houseTypeTextView.text = house.type
        // Empty optional text fields show "-" rather than a blank label.
        houseFloorTypeTextView.text = if (house.floorType.isEmpty()) "-" else house.floorType
        houseDimensionTextView.text = getString(R.string.house_dimension, house.dimension.toString())
        houseRoofTypeTextView.text = if (house.roofType.isEmpty()) "-" else house.roofType
        houseOrientationTextView.text = if (house.orientation.isEmpty()) "-" else house.orientation
        houseCodeTextView.text = house.code
        // The boolean is shown as the localized yes/no string in upper case.
        houseSprinklesTextView.text = (if(house.sprinkles) getString(R.string.yes) else getString(R.string.no)).uppercase()

        previousCycleList = house.previousCycles
        recyclerViewAdapter = CycleRecyclerViewAdapter(this, this, previousCycleList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter  = recyclerViewAdapter

        // The empty-state frame is visible only when the house has no previous cycles; stopCycle
        // hides it again after adding the first one.
        if (recyclerViewAdapter.itemCount == 0)
            noItemFrameLayout.visibility = View.VISIBLE
        else
            noItemFrameLayout.visibility = View.GONE

        // Read now but applied only by the last line of onCreate, after both listeners that
        // setCycleActive assigns have been created.
        val isCycleActive = house.onGoingCycle

        // Viewing the cycle needs a connection and passes the same three extras this screen
        // received.
        houseViewCycleBtn.setOnClickListener {
            if(handlerUtilities.isNetworkConnected()) {
                val intent = Intent(this, ActivityCycle::class.java)
                intent.putExtra("House", house)
                intent.putExtra("Customer", customer)
                intent.putExtra("Farm", farm)
                startActivity(intent)
            }
            else
                connectionLostDialog()
        }

        // Unlike the view and stop buttons, starting does not check the connection first; the form
        // gets the house, customer and farm, and its result comes back through resultLauncher.
        startOnClickListener = View.OnClickListener {
            val intent = Intent(this, ActivityCycleForm::class.java)

            intent.putExtra("House", house)
            intent.putExtra("Customer", customer)
            intent.putExtra("Farm", farm)
            resultLauncher.launch(intent)
            unregisterReceiver()
        }

        // The dialog receives the current cycle's intake date, so the cycle must already have been
        // loaded by retrieveCycle or returned by the form.
        stopOnClickListener = View.OnClickListener {
            if(handlerUtilities.isNetworkConnected()) {
                val stopCycleDialog = DialogStopCycle(cycle.intakeDate)
                stopCycleDialog.show(fm, "stop_cycle_dialog")
                handlerUtilities.hideKeyboard()
            }
            else
                connectionLostDialog()
        }

        setCycleActive(isCycleActive)
    }

    /**
     * Sends the final body weight, feed intake, FCR and end date, with the session, user id and
     * cycle id, to stop_cycle.php. result[0] is a status word and result[1] the response body. On
     * success the screen is marked inactive, the cycle's cached broiler files are deleted, the
     * cycle joins the history list and the report dialog is offered.
     */
    fun stopCycle(endDate: String, finalBodyWeight: String, finalFeedIntake: String, finalFCR: String) {
        val urlStr = getString(R.string.server_url) + getString(R.string.server_api) + "stop_cycle.php"

        val postData = JSONObject()
        postData.put("session", user.session)
        postData.put("user_id", user.id)
        postData.put("cycle_id", cycle.id)
        postData.put("body_weight", finalBodyWeight)
        postData.put("feed_intake", finalFeedIntake)
        postData.put("fcr", finalFCR)
        postData.put("end_date", endDate)

        Log.d("Data", postData.toString())

        // The request runs on the IO dispatcher; each view change is posted with runOnUiThread
        // because views may only be touched on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost(urlStr, postData)

            // A "NO" status is handled as a timeout: a toast, then the screen is left.
            if(result[0] == "NO"){
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))

                    onBackPressed()
                }
            }else if(result[0] == "EXPIRED"){
                // An "EXPIRED" status logs the user out instead of showing an error.
                runOnUiThread {
                    this@ActivityHouse.logout(true)
                }
            }else try {
                // Any JSONException while reading the body is treated the same way as a "NO"
                // status.
                val contentStr = result[1]

                val jsonObject = JSONObject(contentStr)

                val cycleObj = jsonObject.getJSONObject("cycle")

                runOnUiThread {
                    // The server's "status" inside the "cycle" object decides the outcome; any
                    // value other than "YES" only shows an error toast and leaves the screen in
                    // its active state.
                    if(cycleObj.getString("status") == "YES") {
                        setCycleActive(false)
                        // Clearing the flag stops onResume from calling retrieveCycle for this
                        // house again.
                        house.onGoingCycle = false
                        cycle.endDate = endDate

                        // Every file in the broiler folder is parsed with Gson, and only those
                        // whose cycleId matches the stopped cycle are deleted, by the path
                        // folder/name.
                        for(file in handlerFiles.listFiles(getString(R.string.broiler_folder))) {
                            val gson = Gson()
                            val broiler = gson.fromJson(handlerFiles.readFile(getString(R.string.broiler_folder), file), Broiler::class.java)

                            if(broiler.cycleId == cycle.id)
                                handlerFiles.deleteFile("${getString(R.string.broiler_folder)}/$file")
                        }

                        // The stopped cycle, now carrying its end date, is shown in the history
                        // list without reloading the house.
                        recyclerViewAdapter.addCycle(cycle)

                        if (noItemFrameLayout.visibility == View.VISIBLE)
                            noItemFrameLayout.visibility = View.GONE

                        // Offered only after a successful stop, so the report URL uses the id of
                        // the cycle that just ended.
                        showViewReportDialog()
                    }
                    else {
                        handlerAlert.setToast(getString(R.string.stop_cycle_error))
                    }
                }
            } catch (e: JSONException) {
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Fetches the house's ongoing cycle from retrieve_cycle_v2.php by house.id and rebuilds the
     * cycle field from the "cycle" object and its seven sub-arrays. The field is assigned only
     * after every array has been parsed, so a JSONException partway through keeps the previous
     * cycle and takes the timeout path.
     */
    private fun retrieveCycle() {
        val urlStr = getString(R.string.server_url) + getString(R.string.server_api) + "retrieve_cycle_v2.php"

        val postData = JSONObject()
        postData.put("session", user.session)
        postData.put("user_id", user.id)
        postData.put("house_id", house.id)

        Log.d("Data", postData.toString())

        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost(urlStr, postData)

            val contentStr = result[1]

            if(result[0] == "NO"){
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))

                    onBackPressed()
                }
            }
            else if(result[0] == "EXPIRED"){
                runOnUiThread {
                    this@ActivityHouse.logout(true)
                }
            }
            else try {
                val jsonObject = JSONObject(contentStr)

                //Getting cycle json object
                val cycleObj = jsonObject.getJSONObject("cycle")
                // Each list stays empty when its JSON array is empty; a missing array key throws a
                // JSONException instead.
                val breedArrayList = ArrayList<Breed>()
                val vaccineArrayList = ArrayList<Vaccine>()
                val broilerArrayList = ArrayList<Broiler>()
                val mortalityArrayList = ArrayList<Mortality>()
                val cullingArrayList = ArrayList<Culling>()
                val feedArrayList = ArrayList<Feed>()
                val medicationArrayList = ArrayList<Medication>()

                //Getting breed array, setting breed array list
                val breedArray = cycleObj.getJSONArray("breeds")
                if (breedArray.length() > 0) {
                    for (index in 0 until breedArray.length()) {
                        // Elements are read as strings and parsed again into objects; for an
                        // object element getString returns its JSON text, so this gives the same
                        // result as getJSONObject used for broiler_list.
                        val breedObj = JSONObject(breedArray.getString(index))
                        val breed = Breed()

                        breed.id = breedObj.getInt("breed_id")
                        breed.docId = breedObj.getInt("doc_id")
                        breed.code = breedObj.getString("breed_code")
                        breed.docCode = breedObj.getString("doc_code")
                        breed.name = breedObj.getString("breed_name")
                        breed.docName = breedObj.getString("doc_name")
                        breed.quantity = breedObj.getInt("quantity")
                        breed.sex = breedObj.getString("sex")
                        breed.weight = breedObj.getInt("doc_weight")

                        breedArrayList.add(breed)
                    }
                }

                //Getting vaccine array, setting vaccine arraylist
                val vaccineArray = cycleObj.getJSONArray("vaccines")
                if (vaccineArray.length() > 0) {
                    for (index in 0 until vaccineArray.length()) {
                        val vaccineObj = JSONObject(vaccineArray.getString(index))
                        val vaccine = Vaccine()

                        vaccine.name = vaccineObj.getString("vaccine_name")
                        vaccine.age = vaccineObj.getInt("administer_age")
                        vaccine.administerRoute = vaccineObj.getString("route_of_administration")
                        vaccine.remark = vaccineObj.getString("remark")

                        vaccineArrayList.add(vaccine)
                    }
                }

                //Getting broiler array, setting broiler arraylist
                val broilerArray = cycleObj.getJSONArray("broiler_list")
                if (broilerArray.length() > 0) {
                    for (index in 0 until broilerArray.length()) {
                        // Only each broiler's id and user_id are kept from the server's list.
                        val broilerObj = broilerArray.getJSONObject(index)
                        val broiler = Broiler()

                        broiler.id = broilerObj.getInt("id")
                        broiler.userId = broilerObj.getInt("user_id")

                        broilerArrayList.add(broiler)
                    }
                }

                // A JSON null read with getString arrives as the text "null", so it is turned into
                // an empty string to mean the cycle has no end date yet.
                var endDate = cycleObj.getString("end_date")

                if (endDate == "null")
                    endDate = ""

                val mortalityArray = cycleObj.getJSONArray("mortality_list")
                if (mortalityArray.length() > 0) {
                    // The do-while is only reached when the array is non-empty; with three entries
                    // the post-increment reads indexes 0, 1 and 2 and stops once index reaches 3.
                    var index = 0

                    do {
                        val mortalityObj = JSONObject(mortalityArray.getString(index++))
                        val mortality = Mortality()

                        // These numbers arrive as strings and are converted here, for example "12"
                        // to 12 and "1.5" to 1.5.
                        mortality.week = mortalityObj.getString("week").toInt()
                        mortality.mortality = mortalityObj.getString("amount").toInt()
                        mortality.acc = mortalityObj.getString("accumulative").toInt()
                        mortality.rate = mortalityObj.getString("rate").toDouble()
                        mortality.accRate = mortalityObj.getString("accumulative_rate").toDouble()

                        mortalityArrayList.add(mortality)
                    } while (index < mortalityArray.length())
                }

                val cullingArray = cycleObj.getJSONArray("culling_list")
                if (cullingArray.length() > 0) {
                    for (index in 0 until cullingArray.length()) {
                        val cullingObj = JSONObject(cullingArray.getString(index))
                        val culling = Culling()

                        culling.week = cullingObj.getString("week").toInt()
                        culling.culling = cullingObj.getString("amount").toInt()
                        culling.accumulative = cullingObj.getString("accumulative").toInt()
                        culling.rate = cullingObj.getString("rate").toDouble()
                        culling.accumulativeRate = cullingObj.getString("accumulative_rate").toDouble()

                        cullingArrayList.add(culling)
                    }
                }

                val feedArray = cycleObj.getJSONArray("feed_list")
                if (feedArray.length() > 0) {
                    for (index in 0 until feedArray.length()) {
                        val feedObj = JSONObject(feedArray.getString(index))
                        val feed = Feed()

                        // Feed and medication ids and periods also arrive as strings and are
                        // converted with toInt.
                        feed.id = feedObj.getString("id").toInt()
                        feed.form = feedObj.getString("form")
                        feed.phase = feedObj.getString("phase")
                        feed.source = feedObj.getString("source")
                        feed.periodFrom = feedObj.getString("periodFrom").toInt()
                        feed.periodTo = feedObj.getString("periodTo").toInt()

                        feedArrayList.add(feed)
                    }
                }

                val medicationArray = cycleObj.getJSONArray("medication_list")
                if (medicationArray.length() > 0) {
                    for (index in 0 until medicationArray.length()) {
                        val medicationObj = JSONObject(medicationArray.getString(index))
                        val medication = Medication()

                        medication.id = medicationObj.getString("id").toInt()
                        medication.medication = medicationObj.getString("medication")
                        medication.periodFrom = medicationObj.getString("periodFrom").toInt()
                        medication.periodTo = medicationObj.getString("periodTo").toInt()

                        medicationArrayList.add(medication)
                    }
                }

                // Arguments are positional, so their order must match Cycle's constructor;
                // population is read as a double and truncated, so 1500.0 and 1500.9 both become
                // 1500.
                cycle = Cycle(
                    cycleObj.getInt("id"),
                    house.id,
                    cycleObj.getString("code"),
                    cycleObj.getDouble("population").toInt(),
                    cycleObj.getDouble("density"),
                    breedArrayList,
                    vaccineArrayList,
                    cycleObj.getString("intake_date"),
                    endDate,
                    broilerArrayList,
                    mortalityArrayList,
                    cullingArrayList,
                    feedArrayList,
                    medicationArrayList
                )
            } catch (e: JSONException) {
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Only changes the views and which listener the start/stop button uses; house.onGoingCycle and
     * the cycle field are left untouched. The active state shows a green status, a red stop button
     * and an enabled view button. The inactive state shows a red status, a teal start button and a
     * disabled grey view button.
     */
    private fun setCycleActive(isActive: Boolean) {
        if(isActive) {
            houseCycleStatusTextView.text = getString(R.string.cycle_active).uppercase()
            houseCycleStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.green_200))
            houseCycleStatusIcon.setColorFilter(ContextCompat.getColor(this, R.color.green_200))
            houseStartStopCycleBtn.setOnClickListener(stopOnClickListener)
            houseStartStopCycleBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
            houseStartStopCycleBtn.text = getString(R.string.stop_cycle)
            houseViewCycleBtn.isEnabled = true
            houseViewCycleBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
        }
        else {
            houseCycleStatusTextView.text = getString(R.string.cycle_inactive).uppercase()
            houseCycleStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.red))
            houseCycleStatusIcon.setColorFilter(ContextCompat.getColor(this, R.color.red))
            houseViewCycleBtn.isEnabled = false
            houseViewCycleBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.grey))
            houseStartStopCycleBtn.setOnClickListener(startOnClickListener)
            houseStartStopCycleBtn.text = getString(R.string.start_cycle)
            houseStartStopCycleBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.teal_700))
        }
    }

    /**
     * Asks whether to open the final report; choosing yes opens the report for the current cycle
     * id as a PDF, and choosing no only closes the dialog.
     */
    private fun showViewReportDialog(){
        val dialogBuilder = MaterialAlertDialogBuilder(this, R.style.CustomMaterialDialog)
        dialogBuilder.setTitle(getString(R.string.dialog_report_title))
        dialogBuilder.setMessage(getString(R.string.view_final_report))
        dialogBuilder.background = ContextCompat.getDrawable(this, R.drawable.dark_blue)
            dialogBuilder.setPositiveButton(getString(R.string.yes)) { viewDialog, _ ->
                val url = getString(R.string.server_url) + getString(R.string.server_api) + "view_cycle_report.php?cid=" + cycle.id

                var intent = Intent(Intent.ACTION_VIEW)

                intent.setDataAndType(Uri.parse(url), "application/pdf")
                // The chooser lets the user pick any installed app that can handle an
                // application/pdf view intent.
                intent = Intent.createChooser(intent, "Open File")

                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                startActivity(intent)

                viewDialog.dismiss()
            }

            dialogBuilder.setNegativeButton(getString(R.string.no)) { dialog, _ ->
                dialog.dismiss()
            }

        val dialog = dialogBuilder.create()
        // A tap outside does not close the dialog, so the user must answer yes or no.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // The toolbar's up arrow behaves like the back button.
            item.itemId == android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * onResume runs after onCreate and on every return from the cycle screens, so an ongoing cycle
     * is refetched each time. Without a connection, the lost-connection dialog is shown instead.
     */
    override fun onResume() {
        super.onResume()

        if(handlerUtilities.isNetworkConnected()) {
            if (house.onGoingCycle)
                retrieveCycle()
        }
        else
            connectionLostDialog()
    }
}
