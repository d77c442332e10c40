/*
 * Shows one house's current cycle and the visit forms recorded for it. Each time the screen
 * resumes and the network is up, populateForms starts a coroutine in lifecycleScope on the IO
 * dispatcher. That coroutine first calls retrieveCycle, which fetches the cycle, stores it in
 * cycle, and refreshes the header and the breed and vaccine grids. It then requests each visit by
 * id, decrypts and converts it into a Broiler, and appends it to the list that backs the
 * RecyclerView adapter. Views and that list are changed only inside runOnUiThread blocks. A failed
 * request closes the screen, and an expired session logs the user out.
 */
package com.evtelio.digifarm.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.FormRecyclerViewAdapter
import com.evtelio.digifarm.profiles.Breed
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.BroilerUpload
import com.evtelio.digifarm.profiles.Culling
import com.evtelio.digifarm.profiles.Customer
import com.evtelio.digifarm.profiles.Cycle
import com.evtelio.digifarm.profiles.Farm
import com.evtelio.digifarm.profiles.Feed
import com.evtelio.digifarm.profiles.House
import com.evtelio.digifarm.profiles.Medication
import com.evtelio.digifarm.profiles.Mortality
import com.evtelio.digifarm.profiles.Vaccine
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class ActivityCycle : BaseActivity() {

    private lateinit var cycleCodeTextView: TextView
    private lateinit var cyclePopulationTextView: TextView
    private lateinit var cycleDensityTextView: TextView
    private lateinit var cycleVacStatusTextView: TextView
    private lateinit var cycleIntakeDateTimeTextView: TextView
    private lateinit var breedGridLayout: GridLayout
    private lateinit var vaccineGridLayout: GridLayout
    /**
     * The adapter holds this same list object. It is cleared and filled in place, and only on the
     * main thread, so the RecyclerView always shows what this list holds.
     */
    private lateinit var broilerList: ArrayList<Broiler>
    private lateinit var breedButton: Button
    private lateinit var vaccineButton: Button
    private lateinit var editButton: Button
    private lateinit var entryButton: Button
    private lateinit var noItemFrame: FrameLayout
    private lateinit var progressText: TextView
    /**
     * Overlay that covers the screen while a load runs or a launched visit form is open. It is
     * hidden when a load completes or when the form returns RESULT_OK.
     */
    lateinit var progressFrame: FrameLayout
    private lateinit var formRecyclerView: RecyclerView
    private lateinit var formRecyclerViewAdapter: FormRecyclerViewAdapter
    private lateinit var house: House
    private lateinit var farm: Farm
    private lateinit var customer: Customer
    /**
     * Assigned only by retrieveCycle from the server reply. The entry, edit, breed and vaccine
     * buttons read it, so they need a completed first load.
     */
    lateinit var cycle: Cycle
    lateinit var activityLauncher: ActivityResultLauncher<Intent>
    /**
     * The load started by the latest populateForms call, kept so that the next call can cancel it
     * before clearing the list.
     */
    private var formsJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cycle)

        cycleCodeTextView = findViewById(R.id.cycle_code)
        cyclePopulationTextView = findViewById(R.id.cycle_population)
        cycleDensityTextView = findViewById(R.id.cycle_density)
        cycleVacStatusTextView = findViewById(R.id.cycle_vac_status)
        cycleIntakeDateTimeTextView = findViewById(R.id.cycle_intake_datetime)
        editButton = findViewById(R.id.action_button)
        breedButton = findViewById(R.id.breed_button)
        vaccineButton = findViewById(R.id.vaccine_button)
        breedGridLayout = findViewById(R.id.breed_grid)
        vaccineGridLayout = findViewById(R.id.vaccine_grid)
        entryButton = findViewById(R.id.form_button)
        noItemFrame = findViewById(R.id.no_item_frame)
        progressText = findViewById(R.id.progress_text)
        progressFrame = findViewById(R.id.progress_frame)
        formRecyclerView = findViewById(R.id.form_recycler_view)

        setSupportActionBar(findViewById<Toolbar>(R.id.topAppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // These non-null casts throw if the caller did not supply the extra. house.id later
        // becomes the key for fetching the cycle.
        house = intent.getSerializableExtra("House") as House
        customer = intent.getSerializableExtra("Customer") as Customer
        farm = intent.getSerializableExtra("Farm") as Farm
        broilerList = ArrayList<Broiler>()

        // The adapter receives broilerList by reference, so later clear and add calls on
        // broilerList change what it displays.
        formRecyclerViewAdapter = FormRecyclerViewAdapter(
            broilerList,
            this, this
        )
        formRecyclerView.layoutManager = LinearLayoutManager(this)
        formRecyclerView.adapter = formRecyclerViewAdapter

        // Result launchers must be registered before the activity starts, so this happens in
        // onCreate. A RESULT_OK only hides the overlay; the list itself is refreshed when onResume
        // runs populateForms on return.
        activityLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK) {
                    progressFrame.visibility = View.GONE
                }
            }

        // Opens a blank visit form for the loaded cycle. The overlay is shown after launching, so
        // this screen stays covered until the form returns OK or the next load finishes.
        entryButton.setOnClickListener {
            val intent = Intent(this, ActivityBroilerForm::class.java)
            intent.putExtra("Cycle", cycle)
            intent.putExtra("CycleEntry", true)
            activityLauncher.launch(intent)
            unregisterReceiver()
            progressFrame.visibility = View.VISIBLE
        }

        // Sends the cycle with its house, customer and farm to the cycle form. No result is
        // awaited, because onResume reloads the cycle when the screen comes back.
        editButton.setOnClickListener {
            val intent = Intent(this, ActivityCycleForm::class.java)
            intent.putExtra("Cycle", cycle)
            intent.putExtra("House", house)
            intent.putExtra("Customer", customer)
            intent.putExtra("Farm", farm)
            startActivity(intent)
        }

        // The grid is rebuilt from cycle.breedList on every press, including the press that hides
        // it, so a shown grid matches the last retrieved cycle.
        breedButton.setOnClickListener {
            createBreedGrid()
            if (breedGridLayout.visibility == View.GONE) {
                breedGridLayout.visibility = View.VISIBLE
            } else {
                breedGridLayout.visibility = View.GONE
            }
        }

        // Same toggle as the breed button, rebuilding from cycle.vaccineList before flipping
        // visibility.
        vaccineButton.setOnClickListener {
            createVaccineGrid()
            if (vaccineGridLayout.visibility == View.GONE) {
                vaccineGridLayout.visibility = View.VISIBLE
            } else {
                vaccineGridLayout.visibility = View.GONE
            }
        }
    }

    /**
     * The toolbar's up arrow, enabled in onCreate, acts like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Rebuilds the breed table below its header, adding one row of five cells per breed in
     * cycle.breedList order. For example, two breeds add ten TextViews after the five header
     * cells.
     */
    private fun createBreedGrid() {

        // The first 5 children are the header row
        breedGridLayout.removeViews(5, breedGridLayout.childCount - 5)
        for (breed in cycle.breedList) {
            for (i in 0..4) {
                val textView = TextView(this)
                val params = GridLayout.LayoutParams()
                // Zero width lets the column weights split the row. Weights 1, 1, 0.5, 1, 1 sum to
                // 4.5, so the sex column gets 0.5/4.5, about 11 percent, and each other column
                // about 22 percent.
                params.width = 0
                params.columnSpec = GridLayout.spec(
                    GridLayout.UNDEFINED,
                    if (i == 2) {
                        0.5f
                    } else {
                        1f
                    }
                )
                params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)         // row weight 1
                textView.layoutParams = params
                textView.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    15f
                )  // This will keep the same sp on all sized and densities screens
                textView.gravity = Gravity.CENTER
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark02))
                textView.background = ContextCompat.getDrawable(this, R.drawable.rect_border)
                // One line with an end ellipsis keeps every row one line high. Text that does not
                // fit is cut and then handled by the listener below.
                textView.isSingleLine = true
                textView.ellipsize = TextUtils.TruncateAt.END

                // Show the full text in a snackbar when it is ellipsized
                textView.viewTreeObserver.addOnGlobalLayoutListener {

                    // layout.text holds the text as it was laid out, so it differs from text only
                    // when the ellipsis cut it, and only then does the cell become clickable. The
                    // listener stays registered and runs again on every global layout.
                    if (textView.layout != null && textView.layout.text != textView.text) {
                        textView.setOnClickListener {
                            handlerAlert.setSnackbar(
                                textView.rootView,
                                textView,
                                textView.text.toString()
                            )
                        }
                    }
                }

                // Cell index i selects the column, in the same order as the five header cells.
                when (i) {
                    0 -> textView.text = breed.name
                    1 -> textView.text = breed.docName
                    // Only the first character of sex is shown; for example, "Male" is shown as
                    // "M".
                    2 -> textView.text = breed.sex.first().toString()
                    // A weight of 0 is shown as a dash. For example, a breed with weight 0 and
                    // quantity 500 shows "-" and "500".
                    3 -> textView.text = if (breed.weight == 0) {
                        "-"
                    } else {
                        breed.weight.toString()
                    }
                    4 -> textView.text = breed.quantity.toString()
                }

                breedGridLayout.addView(textView)
            }
        }
    }

    /**
     * Builds the table the same way as createBreedGrid, with four cells per vaccine: name, age,
     * route and remark. Weights 1, 0.5, 1, 1 sum to 3.5, so the age column gets one seventh of the
     * width.
     */
    private fun createVaccineGrid() {

        // The first 4 children are the header row
        vaccineGridLayout.removeViews(4, vaccineGridLayout.childCount - 4)
        for (vaccine in cycle.vaccineList) {
            for (i in 0..3) {
                val textView = TextView(this)
                val params = GridLayout.LayoutParams()
                params.width = 0
                params.columnSpec = GridLayout.spec(
                    GridLayout.UNDEFINED,
                    if (i == 1) {
                        0.5f
                    } else {
                        1f
                    }
                )
                params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)         // row weight 1
                textView.layoutParams = params
                textView.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    15f
                )  // This will keep the same sp on all sized and densities screens
                textView.gravity = Gravity.CENTER
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark02))
                textView.background = ContextCompat.getDrawable(this, R.drawable.rect_border)
                textView.isSingleLine = true
                textView.ellipsize = TextUtils.TruncateAt.END

                // Show the full text in a snackbar when it is ellipsized
                textView.viewTreeObserver.addOnGlobalLayoutListener {

                    if (textView.layout != null && textView.layout.text != textView.text) {
                        textView.setOnClickListener {
                            handlerAlert.setSnackbar(
                                textView.rootView,
                                textView,
                                textView.text.toString()
                            )
                        }
                    }
                }

                when (i) {
                    0 -> textView.text = vaccine.name
                    // Age is the administer_age integer from the reply, shown as plain digits.
                    1 -> textView.text = vaccine.age.toString()
                    2 -> textView.text = vaccine.administerRoute
                    3 -> textView.text = vaccine.remark
                }
                vaccineGridLayout.addView(textView)
            }
        }
    }

    /**
     * Reloads the cycle and then each of its visit forms. Visits are requested one at a time in
     * cycle.broilerList order, and each is added as soon as it is converted, so the list fills
     * progressively.
     */
    private fun populateForms() {

        progressFrame.visibility = View.VISIBLE
        // The overlay shows the retrieving text during the load. Only the path that finishes every
        // visit restores the loading text at the end.
        progressText.text = getString(R.string.retrieving_forms)

        // The shared list is emptied on the main thread before the background fetch appends to it,
        // so reloading on every resume does not duplicate visits; a load still running is
        // cancelled, so its visits are not added as well.
        formsJob?.cancel()
        broilerList.clear()
        formRecyclerViewAdapter.notifyDataSetChanged()

        // The endpoint is the server_url and server_api resources followed by the script name;
        // retrieveCycle builds its own endpoint the same way.
        val urlStr = resources.getString(R.string.server_url) +
                resources.getString(R.string.server_api) + "retrieve_broiler_visit_v2.php"

        formsJob = lifecycleScope.launch(Dispatchers.IO) {
           // Runs first and blocks this IO coroutine, because the loop below iterates the visit
           // ids that this call stores in cycle; a failed retrieve ends the load.
           if (!retrieveCycle()) return@launch

            runOnUiThread {
                // The empty-state frame depends on the visit ids held in the cycle, so it is
                // decided before any visit content has been fetched.
                if (cycle.broilerList.isNotEmpty()) {
                    setNoItemFrame(View.GONE)
                } else {
                    setNoItemFrame(View.VISIBLE)
                }
            }

            // Each visit needs its own request keyed by its id. The first failure ends the whole
            // load, and visits already added stay in the list.
            for (visit in cycle.broilerList) {
                val jsonObjectInput = JSONObject()
                jsonObjectInput.put("session", user.session)
                jsonObjectInput.put("user_id", user.id)
                jsonObjectInput.put("broiler_id", visit.id)
                // Element 0 of the result is a status and element 1 is the body. NO and EXPIRED
                // are handled as failures, and any other status is parsed as a reply.
                val result = handlerApi.httpPost(urlStr, jsonObjectInput)
                val contentStr = result[1]

                if (result[0] == "NO") {

                    runOnUiThread {
                        handlerAlert.setToast(getString(R.string.connection_timeout_message))
                        // The toast uses the timeout message, and the screen closes instead of
                        // retrying.
                        onBackPressed()
                    }
                    return@launch

                } else if (result[0] == "EXPIRED") {
                    runOnUiThread {
                        // EXPIRED means the server no longer accepts the session, so the user is
                        // logged out rather than sent back.
                        logout(true)
                    }
                    return@launch
                } else try {
                    val jObject = JSONObject(contentStr)
                    // The visit arrives in the datastr field of broiler. It is decrypted with the
                    // secret_key resource into JSON that Gson maps onto BroilerUpload.
                    val dataObject = jObject.getJSONObject("broiler")
                    val datastr = dataObject.getString("datastr")
                    val uploadJson =
                        handlerUtilities.aesDecrypt(datastr, resources.getString(R.string.secret_key))
                    // Converting JSON to Object using GSON library
                    val upload = Gson().fromJson(uploadJson, BroilerUpload::class.java)

                    val broiler = Broiler()
                    // convertFromUpload also receives the current cycle and house as context for
                    // the new Broiler.
                    broiler.convertFromUpload(upload, cycle, house)

                    // The ids from the cycle's visit list are written after conversion, so they
                    // override any ids the conversion set.
                    broiler.userId = visit.userId
                    broiler.id = visit.id

                    // The list is the adapter's, so it changes on the UI thread only.
                    runOnUiThread {
                        // coroutineContext here belongs to the launching coroutine, so the check
                        // sees a cancel made by a newer populateForms call. That call has already
                        // cleared the list, so a visit from the cancelled load is dropped instead
                        // of being mixed into the new list.
                        if (!coroutineContext.job.isCancelled) broilerList.add(broiler)
                        formRecyclerViewAdapter.notifyDataSetChanged()
                    }

                } catch (e: JSONException) {
                    runOnUiThread {
                        handlerAlert.setToast(getString(R.string.connection_timeout_message))
                        onBackPressed()
                    }
                    return@launch
                }
            }

            // Reached only after every visit was fetched; it hides the overlay and restores its
            // default text.
            runOnUiThread {
                progressFrame.visibility = View.GONE
                progressText.text = getString(R.string.loading_form)
            }

        }
    }

    /**
     * Runs on the calling thread and blocks on the network, so it must be called off the main
     * thread; on success it replaces cycle, refreshes the header views and grids and returns true.
     */
    private fun retrieveCycle(): Boolean {
        // Asks for the cycle of the house passed in the intent, identified by house.id together
        // with the user's session and id.
        val urlStr = resources.getString(R.string.server_url) +
                resources.getString(R.string.server_api) + "retrieve_cycle_v2.php"

        val jsonObjectInput = JSONObject()
        jsonObjectInput.put("session", user.session)
        jsonObjectInput.put("user_id", user.id)
        jsonObjectInput.put("house_id", house.id)

        // Logs a copy of the request with session removed, so the object sent below still carries
        // the session.
        Log.d("Data", JSONObject(jsonObjectInput.toString()).apply { remove("session") }.toString())

        val result = handlerApi.httpPost(urlStr, jsonObjectInput)
        val contentStr = result[1]

        if (result[0] == "NO") {

            runOnUiThread {
                handlerAlert.setToast(getString(R.string.connection_timeout_message))
                onBackPressed()
            }
            return false

        } else if (result[0] == "EXPIRED") {
            runOnUiThread {
                logout(true)
            }
            return false
        } else try {

            // A missing key or wrong type in the parsing below throws before the assignment
            // further down, so cycle is replaced only after every list has been read.
            val jObject = JSONObject(contentStr)

            val dataObject = jObject.getJSONObject("cycle")

            val breeds = ArrayList<Breed>()
            val vaccines = ArrayList<Vaccine>()
            val visits = ArrayList<Broiler>()
            val mortalities = ArrayList<Mortality>()
            val cullings = ArrayList<Culling>()
            val feeds = ArrayList<Feed>()
            val meds = ArrayList<Medication>()

            val breedArray = dataObject.getJSONArray("breeds")
            for (i in 0 until breedArray.length()) {
                // Each element is read as a string and parsed again, so elements sent either as
                // objects or as JSON text both work.
                val breedObj = JSONObject(breedArray.getString(i))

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

                breeds.add(breed)

            }

            val vaccineArray = dataObject.getJSONArray("vaccines")
            for (i in 0 until vaccineArray.length()) {
                val vaccineObj = JSONObject(vaccineArray.getString(i))

                val vaccine = Vaccine()
                vaccine.name = vaccineObj.getString("vaccine_name")
                vaccine.age = vaccineObj.getInt("administer_age")
                vaccine.administerRoute = vaccineObj.getString("route_of_administration")
                vaccine.remark = vaccineObj.getString("remark")

                vaccines.add(vaccine)

            }

            val broilerArray = dataObject.getJSONArray("broiler_list")
            for (i in 0 until broilerArray.length()) {
                // Visits here carry only id and user_id; populateForms fetches their content by
                // id.
                val broilerObj = broilerArray.getJSONObject(i)
                val broiler = Broiler()
                broiler.id = broilerObj.getInt("id")
                broiler.userId = broilerObj.getInt("user_id")

                visits.add(broiler)

            }

            var endDate = dataObject.getString("end_date")
            // org.json returns the text "null" for a JSON null, so a cycle without an end date
            // stores an empty string instead.
            if (endDate == "null") {
                endDate = ""
            }

            val mortalityArray = dataObject.getJSONArray("mortality_list")
            for (i in 0 until mortalityArray.length()) {
                val mortalityObj = JSONObject(mortalityArray.getString(i))

                val mortality = Mortality()
                // Numeric fields in these lists are read as strings and then converted; for
                // example "12" becomes 12 and "0.5" becomes 0.5.
                mortality.day = mortalityObj.getString("day").toInt()
                mortality.week = mortalityObj.getString("week").toInt()
                mortality.mortality = mortalityObj.getString("amount").toInt()
                mortality.acc = mortalityObj.getString("accumulative").toInt()
                mortality.rate = mortalityObj.getString("rate").toDouble()
                mortality.accRate = mortalityObj.getString("accumulative_rate").toDouble()


                mortalities.add(mortality)

            }

            val cullingArray = dataObject.getJSONArray("culling_list")
            for (i in 0 until cullingArray.length()) {
                val cullingObj = JSONObject(cullingArray.getString(i))

                val culling = Culling()
                culling.day = cullingObj.getString("day").toInt()
                culling.week = cullingObj.getString("week").toInt()
                culling.culling = cullingObj.getString("amount").toInt()
                culling.accumulative = cullingObj.getString("accumulative").toInt()
                culling.rate = cullingObj.getString("rate").toDouble()
                culling.accumulativeRate = cullingObj.getString("accumulative_rate").toDouble()


                cullings.add(culling)

            }

            val feedArray = dataObject.getJSONArray("feed_list")
            for (i in 0 until feedArray.length()) {
                val feedObj = JSONObject(feedArray.getString(i))

                val feed = Feed()
                // Feed and medication ids and period bounds are converted from strings the same
                // way as the mortality fields.
                feed.id = feedObj.getString("id").toInt()
                feed.form = feedObj.getString("form")
                feed.phase = feedObj.getString("phase")
                feed.source = feedObj.getString("source")
                feed.periodFrom = feedObj.getString("periodFrom").toInt()
                feed.periodTo = feedObj.getString("periodTo").toInt()

                feeds.add(feed)

            }

            val medicationArray = dataObject.getJSONArray("medication_list")
            for (i in 0 until medicationArray.length()) {
                val medicationObj = JSONObject(medicationArray.getString(i))

                val med = Medication()
                med.id = medicationObj.getString("id").toInt()
                med.medication = medicationObj.getString("medication")
                med.periodFrom = medicationObj.getString("periodFrom").toInt()
                med.periodTo = medicationObj.getString("periodTo").toInt()

                meds.add(med)

            }

            // Population is read as a double and truncated, so 1500.9 becomes 1500. The house id
            // comes from the intent, not from the reply.
            cycle = Cycle(
                dataObject.getInt("id"),
                house.id,
                dataObject.getString("code"),
                dataObject.getDouble("population").toInt(),
                dataObject.getDouble("density"),
                breeds,
                vaccines,
                dataObject.getString("intake_date"),
                endDate,
                visits,
                mortalities,
                cullings,
                feeds,
                meds
            )

            // This block is posted to the main thread while the IO coroutine continues, so the
            // first visit requests may already be running when the header updates.
            runOnUiThread {

                val vaccineStatus: String = if(cycle.vaccineList.isEmpty()) {
                    getString(R.string.no).uppercase()
                } else {
                    getString(R.string.yes).uppercase()
                }

                // The reply's intake_date is parsed as yyyy-MM-dd and shown as dd-MM-yyyy, which
                // moves the year from the front to the end.
                val serverDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val displayDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                val intakeDate: Date = serverDateFormat.parse(cycle.intakeDate)!!

                val intakeDateTime = displayDateFormat.format(intakeDate)


                cycleCodeTextView.text = cycle.code
                cyclePopulationTextView.text = cycle.population.toString()
                // The cycle_density resource takes one argument, filled here with the density as
                // text.
                cycleDensityTextView.text = getString(R.string.cycle_density, cycle.density.toString())
                cycleVacStatusTextView.text = vaccineStatus
                cycleIntakeDateTimeTextView.text = intakeDateTime

                // The vaccine toggle is hidden when the cycle has no vaccines, which is detected
                // by comparing against the same uppercased no string set above.
                if (vaccineStatus == getString(R.string.no).uppercase()) {
                    vaccineButton.visibility = View.GONE
                } else {
                    vaccineButton.visibility = View.VISIBLE
                }

                // The grids are rebuilt here so that an already open table shows the new cycle
                // without another button press.
                createBreedGrid()
                createVaccineGrid()
            }
        } catch (e: JSONException) {
            // A reply without the cycle is handled as a failed request.
            runOnUiThread {
                handlerAlert.setToast(getString(R.string.connection_timeout_message))
                onBackPressed()
            }
            return false
        }
        return true
    }

    /**
     * Any value other than VISIBLE, including INVISIBLE, hides the frame with GONE.
     */
    private fun setNoItemFrame(visibility: Int) {
        if (visibility == View.VISIBLE) {
            noItemFrame.visibility = View.VISIBLE
        } else {
            noItemFrame.visibility = View.GONE
        }
    }


    /**
     * Runs each time the screen resumes, including on return from either form, so changes appear
     * without a manual refresh. When offline, the list is not cleared and the previous content
     * stays.
     */
    override fun onResume() {
        super.onResume()

        if (handlerUtilities.isNetworkConnected()) {
            populateForms()
        } else {
            connectionLostDialog()
        }
    }

}
