package com.evtelio.digifarm.activities

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.BreedRecyclerViewAdapter
import com.evtelio.digifarm.adapters.VaccineRecyclerViewAdapter
import com.evtelio.digifarm.dialogs.DialogBreed
import com.evtelio.digifarm.dialogs.DialogVaccine
import com.evtelio.digifarm.profiles.Breed
import com.evtelio.digifarm.profiles.Customer
import com.evtelio.digifarm.profiles.Cycle
import com.evtelio.digifarm.profiles.Farm
import com.evtelio.digifarm.profiles.House
import com.evtelio.digifarm.profiles.Vaccine
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Form for starting a new cycle for a house, or editing one when a "Cycle" extra is passed. The
 * "House", "Farm" and "Customer" extras are required: if one is missing, its cast in onCreate
 * throws.
 */
class ActivityCycleForm : BaseActivity() {
    private lateinit var startButton: Button
    private lateinit var dateOfIntakeInput: TextInputEditText
    private lateinit var housePopulationInput: TextInputEditText
    private lateinit var houseDensityInput: TextInputEditText
    private lateinit var breedButton: Button
    private lateinit var vaccineButton: Button
    private lateinit var calendarBtn: Button
    private lateinit var myCalendar: Calendar
    private lateinit var selectedDate: String
    private lateinit var breedArrayList: ArrayList<Breed>
    private lateinit var vaccineArrayList: ArrayList<Vaccine>
    private lateinit var breedRecyclerView: RecyclerView
    private lateinit var breedRecyclerViewAdapter: BreedRecyclerViewAdapter
    private lateinit var vaccineRecyclerView: RecyclerView
    private lateinit var vaccineRecyclerViewAdapter: VaccineRecyclerViewAdapter
    private lateinit var breedRecyclerViewHeader: LinearLayout
    private lateinit var vaccineRecyclerViewHeader: LinearLayout
    private lateinit var house: House
    private lateinit var cycle: Cycle
    private lateinit var farm: Farm
    private lateinit var customer: Customer
    private lateinit var currentTime: String
    /**
     * Set to true only when a "Cycle" extra is present. It makes the confirm button call editCycle
     * instead of startCycle.
     */
    private var isEdit: Boolean = false
    private var farmId: Int = 0
    private var customerId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cycle_form)

        // Initiate the all views
        dateOfIntakeInput = findViewById(R.id.intake_date)
        housePopulationInput = findViewById(R.id.population)
        houseDensityInput = findViewById(R.id.density)
        calendarBtn = findViewById(R.id.intake_date_btn)
        vaccineButton = findViewById(R.id.vac_btn)
        breedButton = findViewById(R.id.breed_btn)
        startButton = findViewById(R.id.start_cycle_btn)
        breedRecyclerView = findViewById(R.id.breed_recycler_view)
        breedRecyclerViewHeader = findViewById(R.id.breed_recycler_header)
        vaccineRecyclerView = findViewById(R.id.vac_recycler_view)
        vaccineRecyclerViewHeader = findViewById(R.id.vac_recycler_header)

        // Enable the toolbar menu
        val topAppBar = findViewById<Toolbar>(R.id.topAppBar)
        setSupportActionBar(topAppBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Get the data for the selected house
        house = intent.getSerializableExtra("House") as House

        // Get the selected farm
        farm = intent.getSerializableExtra("Farm") as Farm

        // Get the selected customer
        customer = intent.getSerializableExtra("Customer") as Customer

        // selectedDate is kept as yyyy-MM-dd because it is sent to the server and an edited
        // cycle's intakeDate is parsed with it. The long format is for display only.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val displayDateFormat = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault())
        val codeDateFormat = SimpleDateFormat("yyMMdd", Locale.getDefault())

        // Set the current date
        myCalendar = Calendar.getInstance()
        selectedDate = sdf.format(myCalendar.time)
        dateOfIntakeInput.setText(displayDateFormat.format(myCalendar.time))

        // Used for cycle code generation
        currentTime = codeDateFormat.format(myCalendar.time)

        if (intent.hasExtra(("Cycle"))) {
            cycle = intent.getSerializableExtra("Cycle") as Cycle
            selectedDate = cycle.intakeDate
            // intakeDate must be in yyyy-MM-dd form, or parse throws ParseException.
            dateOfIntakeInput.setText(displayDateFormat.format(sdf.parse(selectedDate)!!))
            breedArrayList = cycle.breedList
            // calculatePopulationAndDensity reads only breedArrayList and house, so it can run
            // here, before the adapters exist.
            vaccineArrayList = cycle.vaccineList
            // Calculate the population and density for the selected house
            calculatePopulationAndDensity()

            startButton.setText(getString(R.string.edit_cycle_button))
            isEdit = true
        } else {
            cycle = Cycle()
            breedArrayList = ArrayList()
            vaccineArrayList = ArrayList()
            isEdit =false
        }


        val dateSetListener =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                myCalendar[Calendar.YEAR] = year
                // DatePicker and Calendar both count months from 0, so monthOfYear goes in
                // unchanged.
                myCalendar[Calendar.MONTH] = monthOfYear
                myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                selectedDate = sdf.format(myCalendar.time)
                dateOfIntakeInput.setText(displayDateFormat.format(myCalendar.time))
            }

        calendarBtn.setOnClickListener {
            val year = myCalendar[Calendar.YEAR]
            val month = myCalendar[Calendar.MONTH]
            val day = myCalendar[Calendar.DAY_OF_MONTH]
            val alertDialog = DatePickerDialog(
                this,
                android.R.style.Theme_DeviceDefault_Dialog,
                dateSetListener,
                year,
                month,
                day
            )
            // An intake date later than now cannot be picked.
            alertDialog.datePicker.maxDate = System.currentTimeMillis()
            alertDialog.show()
        }

        // Initiate the breed recycler view
        breedRecyclerView.layoutManager = LinearLayoutManager(this)
        // This is the same list that validateForm, validateBreed and calculatePopulationAndDensity
        // read after each change.
        breedRecyclerViewAdapter = BreedRecyclerViewAdapter(
            this, this,
            breedArrayList
        )
        breedRecyclerView.adapter = breedRecyclerViewAdapter

        // Add breed button click listener
        breedButton.setOnClickListener {
            val dialog = DialogBreed()
            dialog.show(fm, "breed_dialog")
        }

        // Add vaccine button click listener
        vaccineButton.setOnClickListener {
            val dialog = DialogVaccine()
            dialog.show(fm, "vaccine_dialog")
        }


        // Initiate the vaccine recycler view
        vaccineRecyclerView.layoutManager = LinearLayoutManager(this)
        vaccineRecyclerViewAdapter = VaccineRecyclerViewAdapter(
            this, this,
            vaccineArrayList
        )
        vaccineRecyclerView.adapter = vaccineRecyclerViewAdapter


        startButton.setOnClickListener {
            if (validateForm()) {
                val dialog = MaterialAlertDialogBuilder(
                    this@ActivityCycleForm,
                    R.style.CustomMaterialDialog
                )
                dialog.setTitle(getString(R.string.dialog_warning_title))
                dialog.setMessage(getString(R.string.input_confirmation_message))
                dialog.setBackground(
                    ContextCompat.getDrawable(
                        this@ActivityCycleForm,
                        R.drawable.dark_blue
                    )
                )
                // Set positive button
                dialog.setPositiveButton(getString(R.string.yes)) { dialogInterface, which ->
                    dialogInterface.dismiss()
                    if (isEdit) {
                        editCycle()
                    }else{
                        // Actual starting a new cycle
                        startCycle()
                    }
                }
                // Set negative button
                dialog.setNegativeButton(getString(R.string.no)) { dialogInterface, which ->
                    dialogInterface.dismiss()
                }
                val alertDialog = dialog.create()
                // The request is only sent after an explicit Yes. A touch outside the dialog does
                // not dismiss it.
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
            } else {
                handlerAlert.setToast(getString(R.string.input_insufficient_message))
            }
        }

        // Check whether to hide the recycler view header based on the array size
        checkRecyclerHeader()

        // Get the customer and farm id from the file
        val fileName = getString(R.string.farms_file)
        // The farms file holds a JSON array of objects with "id" and "customer_id" keys.
        val fileData = handlerFiles.readFile(fileName)
        val farmArr = JSONArray(fileData)
        // There is no break. If several entries match, the last one wins. If none match, farmId
        // and customerId stay 0 and are sent as 0.
        for (i in 0 until farmArr.length()) {
            val farmObj = farmArr.getJSONObject(i)
            if (house.farmId == farmObj.getInt("id")) {
                farmId = farmObj.getInt("id")
                customerId = farmObj.getInt("customer_id")
            }
        }

        // This only logs the code. startCycle generates it again when the cycle is actually
        // started.
        Log.d("Cycle", generateCycleCode())
    }


    // Checks the array size and decides the view
    fun checkRecyclerHeader() {
        // Check the recycle view has any data, if not remove the header
        if (breedRecyclerViewAdapter.itemCount == 0) {
            // Both the list and its header are hidden when empty. addBreed and addVaccine only
            // show them again and never hide them.
            breedRecyclerViewHeader.visibility = View.GONE
            breedRecyclerView.visibility = View.GONE
        } else {
            breedRecyclerViewHeader.visibility = View.VISIBLE
            breedRecyclerView.visibility = View.VISIBLE
        }

        // Check the recycle view has any data, if not remove the header
        if (vaccineRecyclerViewAdapter.itemCount == 0) {
            vaccineRecyclerViewHeader.visibility = View.GONE
            vaccineRecyclerView.visibility = View.GONE
        } else {
            vaccineRecyclerViewHeader.visibility = View.VISIBLE
            vaccineRecyclerView.visibility = View.VISIBLE
        }
    }

    // Update the breed recycler view function from the dialog
    fun addBreed(breed: Breed) {
        // Get the existence result
        val isBreedExist = validateBreed(breed)
        // If the breed entry is not exists, then add to the recycler view
        if (!isBreedExist.first) {
            // Pass the custom object to update the recycler view
            breedRecyclerViewAdapter.updateData(breed)

            // If the recycler view is hidden, show it with its header
            if (breedRecyclerView.visibility == View.GONE) {
                breedRecyclerView.visibility = View.VISIBLE
                breedRecyclerViewHeader.visibility = View.VISIBLE
            }
            // Everytime update the adapter, update the population and density also
            calculatePopulationAndDensity()
        } else {
            // If duplicates exist, show warning message
            handlerAlert.setToast(isBreedExist.second)
        }
    }

    // Update the breed recycler view function from the dialog
    fun editBreed(breed: Breed, pos: Int) {
        // Get the existence result
        val isBreedExist = validateBreed(breed, pos)
        // If the breed entry is not exists, then add to the recycler view
        if (!isBreedExist.first) {
            // Pass the custom object and position to update the recycler view
            breedRecyclerViewAdapter.editData(breed, pos)
            // Everytime update the adapter, update the population and density also
            calculatePopulationAndDensity()
        } else {
            // If duplicates exist, show warning message
            handlerAlert.setToast(isBreedExist.second)
        }
    }

    // Update the vaccine recycler view from the adapter from the dialog
    fun addVaccine(vaccine: Vaccine) {
        // Pass the custom object to update the recycler view
        vaccineRecyclerViewAdapter.updateData(vaccine)
        // If the recycler view is hidden, show it with its header
        if (vaccineRecyclerView.visibility == View.GONE) {
            // Vaccines do not affect population or density, so nothing is recalculated here.
            vaccineRecyclerView.visibility = View.VISIBLE
            vaccineRecyclerViewHeader.visibility = View.VISIBLE
        }
    }

    fun editVaccine(vaccine: Vaccine, pos: Int) {
        // Pass the custom object and position to update the recycler view
        vaccineRecyclerViewAdapter.editData(vaccine, pos)
    }

    // Calculate the population and density whenever any chnages is done to the recycler view items
    fun calculatePopulationAndDensity() {
        var population = 0
        for (breed in breedArrayList) {
            population += breed.quantity
        }

        // Replace the population text field value
        if (population != 0) {
            // The field is left empty rather than showing "0" when no birds are listed.
            housePopulationInput.setText(population.toString())
        } else {
            housePopulationInput.setText("")
        }

        // Calculate the density for the selected house and replace with the current value
        val density = (house.dimension / population)
        if (density != Double.POSITIVE_INFINITY) {
            houseDensityInput.setText(String.format(Locale.US, "%.2f", density))
        } else {
            houseDensityInput.setText("")
        }
    }

    private fun validateForm(): Boolean {
        // if there has at least one data populate in breed arr list, the function become valid
        var isCompleted = true
        // The only requirement is at least one breed. The vaccine list may be empty.
        if (breedArrayList.isEmpty()) {
            isCompleted = false
        }
        return isCompleted
    }


    /**
     * Returns (true, message) when the breed clashes with an existing entry, else (false, ""). A
     * clash needs the same breed name and the same doc name, plus one of these: the same sex, the
     * new entry being as hatch, or the existing entry being as hatch. Every entry but the one at
     * [editPos] (the entry being edited) is checked, and the message of the last clash found wins.
     */
    private fun validateBreed(breed: Breed, editPos: Int = -1): Pair<Boolean, String> {
        // Set default
        var result = Pair(false, "")
        for ((index, breedItem) in breedArrayList.withIndex()) {
            // Every duplicate condition requires the same breed name
            if (index != editPos && breed.name == breedItem.name) {
                // Same sex and doc name already exists
                if (breed.sex == breedItem.sex && breed.docName == breedItem.docName) {
                    result = Pair(
                        true,
                        getString(R.string.breed_exists_message, breed.docName, breed.name, breed.sex)
                    )
                }

                // New entry is as hatch while an entry with the same doc name exists
                if (breed.sex == getString(R.string.breed_as_hatch) && breed.docName == breedItem.docName) {
                    result = Pair(
                        true,
                        getString(
                            R.string.breed_exists_message_two,
                            breed.docName,
                            breed.name,
                            getString(R.string.breed_male),
                            getString(R.string.breed_female)
                        )
                    )
                }

                // An as hatch entry with the same doc name already exists
                if (breed.docName == breedItem.docName && breedItem.sex == getString(R.string.breed_as_hatch)) {
                    result = Pair(
                        true,
                        getString(
                            R.string.breed_exists_message_three,
                            breed.docName,
                            breed.name,
                            getString(R.string.breed_as_hatch)
                        )
                    )
                }
            }

        }
        return result
    }

    // Generate cycle code
    private fun generateCycleCode(): String {
        // Example: the customer location, then "F3", "H7" and "T" plus six yyMMdd digits for farm
        // 3 and house 7. The date part comes from currentTime, which is the day the form opened,
        // not the selected intake date.
        val cycleCode = StringBuilder()
        // Get customer code
        cycleCode.append(customer.location)
        // Get farm code
        cycleCode.append("F${farm.id}")
        // Get house code
        cycleCode.append("H${house.id}")
        // Get date
        cycleCode.append("T$currentTime")

        return cycleCode.toString()
    }


    // Start cycle
    private fun startCycle() {
        // Prepare the cycle data
        cycle.houseId = house.id
        cycle.code = generateCycleCode()
        // These fields were filled by calculatePopulationAndDensity, and validateForm has already
        // required at least one breed before this runs.
        cycle.population = housePopulationInput.text.toString().toInt()
        cycle.density = houseDensityInput.text.toString().toDouble()
        cycle.breedList = breedArrayList
        cycle.vaccineList = vaccineArrayList
        cycle.intakeDate = selectedDate

        // The cycle fields above are set before the network check, so they keep the form values
        // even when the lost-connection dialog is shown.
        if (handlerUtilities.isNetworkConnected()) {
            // Request the server with the prepared data
            val url = resources.getString(R.string.server_url) +
                    resources.getString(R.string.server_api) + "start_cycle.php"
            // Prepare the post data
            val postData = JSONObject()
            // Prepare user details
            postData.put("session", user.session)
            postData.put("user_id", user.id)
            postData.put("customer_id", customerId)
            postData.put("farm_id", farmId)
            // Cycle details
            postData.put("house_id", cycle.houseId)
            postData.put("code", cycle.code)
            postData.put("population", cycle.population.toString())
            postData.put("density", cycle.density.toString())
            postData.put("intake_date", cycle.intakeDate)

            // Prepare breed array list
            val breedArr = JSONArray()
            for (breed in cycle.breedList) {
                val aBreedObj = JSONObject()
                // These keys match the breed objects built in editCycle, so a change to one should
                // be made to both.
                aBreedObj.put("doc_id", breed.docId)
                aBreedObj.put("breed_id", breed.id)
                aBreedObj.put("doc_code", breed.docCode)
                aBreedObj.put("doc_name", breed.docName)
                aBreedObj.put("quantity", breed.quantity)
                aBreedObj.put("breed_code", breed.code)
                aBreedObj.put("breed_name", breed.name)
                aBreedObj.put("sex", breed.sex)
                aBreedObj.put("doc_weight", breed.weight)
                breedArr.put(aBreedObj)
            }
            postData.put("breeds", breedArr)

            // Prepare Vaccine array list
            val vaccineArr = JSONArray()
            for (vaccine in cycle.vaccineList) {
                val vaccineObj = JSONObject()
                vaccineObj.put("remark", vaccine.remark)
                vaccineObj.put("vaccine_name", vaccine.name)
                vaccineObj.put("administer_age", vaccine.age)
                vaccineObj.put("route_of_administration", vaccine.administerRoute)
                vaccineArr.put(vaccineObj)
            }
            postData.put("vaccines", vaccineArr)
            // Log the data without the session
            Log.d("Data", JSONObject(postData.toString()).apply { remove("session") }.toString())
            // Send the request on the IO dispatcher
            lifecycleScope.launch(Dispatchers.IO) {
                // httpPost runs on the IO dispatcher, so every UI step below is wrapped in
                // runOnUiThread. responseData[0] is a status: "NO" means a timeout, "EXPIRED"
                // means the session ended, and anything else means responseData[1] holds the JSON
                // body.
                val responseData = handlerApi.httpPost(
                    url,
                    postData
                )
                if (responseData[0] == "NO") {
                    runOnUiThread {
                        handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    }
                } else if (responseData[0] == "EXPIRED") {
                    runOnUiThread {
                        logout(true)
                    }
                } else try {
                    // Get content
                    val content = responseData[1]
                    val jObject = JSONObject(content)

                    val cycleObj = jObject.getJSONObject("cycle")
                    // cycle.id only changes when status is "YES". Otherwise the server's message
                    // is shown and the form stays open.
                    if (cycleObj.getString("status") == "YES") {
                        cycle.id = cycleObj.getInt("cycle_id")
                    } else {
                        val message = cycleObj.getString("message")
                        runOnUiThread { handlerAlert.setToast(message) }
                        return@launch
                    }

                    // Show message on UI thread
                    runOnUiThread {
                        // Show toast message
                        handlerAlert.setToast(getString(R.string.cycle_create_success))

                        // Go to the cycle detail page
                        val cycleActivity =
                            Intent(this@ActivityCycleForm, ActivityCycle::class.java)
                        cycleActivity.putExtra("House", house)
                        cycleActivity.putExtra("Farm", farm)
                        cycleActivity.putExtra("Customer", customer)
                        // The cycle detail page opens first. Then the cycle is returned to the
                        // caller with RESULT_OK and this form closes.
                        startActivity(cycleActivity)

                        // Return the cycle to the caller
                        val returnIntent = Intent()
                        returnIntent.putExtra("Cycle", cycle)
                        setResult(RESULT_OK, returnIntent)
                        finish()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    }
                }
            }
        } else {
            connectionLostDialog()
        }
    }

    // Edit cycle
    private fun editCycle() {
        // Prepare the cycle data
        cycle.population = housePopulationInput.text.toString().toInt()
        // Unlike startCycle, houseId and code are not rewritten here. They go out as they came in
        // with the passed cycle.
        cycle.density = houseDensityInput.text.toString().toDouble()
        cycle.breedList = breedArrayList
        cycle.vaccineList = vaccineArrayList
        cycle.intakeDate = selectedDate

        if (handlerUtilities.isNetworkConnected()) {
            // Request the server with the prepared data
            val url = resources.getString(R.string.server_url) +
                    resources.getString(R.string.server_api) + "start_cycle.php"
            // Prepare the post data
            val postData = JSONObject()
            // Prepare user details
            postData.put("session", user.session)
            // This uses the same endpoint as startCycle, and cycle_id is what sets this request
            // apart from a new cycle.
            postData.put("cycle_id", cycle.id)
            postData.put("user_id", user.id)
            postData.put("customer_id", customerId)
            postData.put("farm_id", farmId)
            // Cycle details
            postData.put("house_id", cycle.houseId)
            postData.put("code", cycle.code)
            postData.put("population", cycle.population.toString())
            postData.put("density", cycle.density.toString())
            postData.put("intake_date", cycle.intakeDate)

            // Prepare breed array list
            val breedArr = JSONArray()
            for (breed in cycle.breedList) {
                val aBreedObj = JSONObject()
                aBreedObj.put("doc_id", breed.docId)
                aBreedObj.put("breed_id", breed.id)
                aBreedObj.put("doc_code", breed.docCode)
                aBreedObj.put("doc_name", breed.docName)
                aBreedObj.put("quantity", breed.quantity)
                aBreedObj.put("breed_code", breed.code)
                aBreedObj.put("breed_name", breed.name)
                aBreedObj.put("sex", breed.sex)
                aBreedObj.put("doc_weight", breed.weight)
                breedArr.put(aBreedObj)
            }
            postData.put("breeds", breedArr)

            // Prepare Vaccine array list
            val vaccineArr = JSONArray()
            for (vaccine in cycle.vaccineList) {
                val vaccineObj = JSONObject()
                vaccineObj.put("remark", vaccine.remark)
                vaccineObj.put("vaccine_name", vaccine.name)
                vaccineObj.put("administer_age", vaccine.age)
                vaccineObj.put("route_of_administration", vaccine.administerRoute)
                vaccineArr.put(vaccineObj)
            }
            postData.put("vaccines", vaccineArr)
            // Log the data without the session
            Log.d("Data", JSONObject(postData.toString()).apply { remove("session") }.toString())
            // Send the request on the IO dispatcher
            lifecycleScope.launch(Dispatchers.IO) {
                val responseData = handlerApi.httpPost(
                    url,
                    postData
                )
                if (responseData[0] == "NO") {
                    runOnUiThread {
                        handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    }
                } else if (responseData[0] == "EXPIRED") {
                    runOnUiThread {
                        logout(true)
                    }
                } else try {
                    // Get content
                    val content = responseData[1]
                    val jObject = JSONObject(content)

                    val cycleObj = jObject.getJSONObject("cycle")
                    if (cycleObj.getString("status") == "YES") {
                        cycle.id = cycleObj.getInt("cycle_id")
                    } else {
                        val message = cycleObj.getString("message")
                        runOnUiThread { handlerAlert.setToast(message) }
                        return@launch
                    }

                    // Show message on UI thread
                    runOnUiThread {
                        // Show toast message
                        handlerAlert.setToast(getString(R.string.cycle_edit_success))
                        finish()
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    }
                }
            }
        } else {
            connectionLostDialog()
        }
    }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            // The toolbar Up arrow acts as Back.
            return if (item.itemId == android.R.id.home) {
                onBackPressed()
                true
            } else {
                super.onOptionsItemSelected(item)
            }
        }
}
