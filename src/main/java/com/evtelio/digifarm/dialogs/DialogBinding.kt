/*
 * Runs a dialog that walks the user through four cascading dropdowns (mill, customer, farm and
 * house) and then binds a broiler record to the chosen house's cycle. Mill codes are fixed in
 * code. Each later list is fetched by an HTTP POST on the IO dispatcher after the choice above it,
 * and its rows are added to a backing list and a name-keyed map on the UI thread. Choosing an item
 * enables the next dropdown, so the fields are filled top to bottom. Pressing OK checks the four
 * choices and the house's ongoing-cycle flag. bindToCycle then fetches the full cycle, copies its
 * id, house, population and intake date into the broiler, writes the broiler as JSON to a file and
 * hands that file name to the host activity.
 */
package com.evtelio.digifarm.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityEntries
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerApi
import com.evtelio.digifarm.handlers.HandlerFiles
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
import com.evtelio.digifarm.profiles.User
import com.evtelio.digifarm.profiles.Vaccine
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * fileName names the file the bound broiler is written to, and the same name is passed to the
 * host's bind. broiler is the object that bindToCycle fills with cycle fields and then serializes.
 */
class DialogBinding(private val fileName: String = "",
                    val broiler: Broiler = Broiler()) : DialogFragment() {
    /**
     * These are set in onCreateDialog from requireContext and requireActivity, so none of them may
     * be read before the dialog is created.
     */
    private lateinit var ctx: Context
    private lateinit var hostActivity: Activity
    /**
     * Each handler is built from the context and host activity. handlerApi posts the requests,
     * handlerFiles writes the bound broiler and handlerAlert shows the toasts on failure.
     */
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerAlert: HandlerAlert
    /**
     * This is taken from the host, which must be an ActivityEntries. Its session and id go into
     * every request body.
     */
    private lateinit var user: User

    private lateinit var scrollView: ScrollView
    private lateinit var millLayout: TextInputLayout
    private lateinit var customerLayout: TextInputLayout
    private lateinit var farmLayout: TextInputLayout
    private lateinit var houseLayout: TextInputLayout
    /**
     * It is looked up in onStart, because the dialog's buttons exist only once the dialog is
     * shown.
     */
    private lateinit var positiveButton: Button

    /**
     * These dropdowns have listeners that form the mill, customer, farm, house chain. Each later
     * one stays disabled until the one above it has a choice.
     */
    private lateinit var millSpinner: AutoCompleteTextView
    private lateinit var customerSpinner: AutoCompleteTextView
    private lateinit var farmSpinner: AutoCompleteTextView
    private lateinit var houseSpinner: AutoCompleteTextView
    /**
     * The frame is made visible when a list starts loading and hidden again on the UI thread once
     * the response has been parsed.
     */
    private lateinit var progressFrame: FrameLayout

    /**
     * These are the backing lists for the dropdown adapters. The customer, farm and house lists
     * are cleared in place before each fetch. The adapter created right after the fetch starts
     * therefore holds the same list object that the response later fills.
     */
    private var millList = ArrayList<String>()
    private var customerList = ArrayList<String>()
    private var farmList = ArrayList<String>()
    private var houseList = ArrayList<String>()

    /**
     * Each map links a display name to its parsed record, so a dropdown choice can be turned back
     * into an id. Entries are added together with their list rows. If a second record has the same
     * name, it replaces the first in the map, while both rows stay in the list.
     */
    private var customerMap = HashMap<String, Customer>()
    private var farmMap = HashMap<String, Farm>()
    private var houseMap = HashMap<String, House>()

    /**
     * bindToCycle replaces this with the cycle parsed from the server.
     */
    private var cycle = Cycle()
    /**
     * Each holds the text of the chosen item. initMillList gives all four their starting value,
     * and the OK handler treats a field still holding that value as having no choice.
     */
    private lateinit var selectedMill: String
    private lateinit var selectedCustomer: String
    private lateinit var selectedFarm: String
    private lateinit var selectedHouse: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system cannot give back this dialog's constructor values when it recreates it, so a
        // recreated dialog closes rather than show the defaults.
        if (savedInstanceState != null) dismiss()
    }

    /**
     * Creates the views and wires the dropdown chain. The handlers, the user and the view lookups
     * must come before initMillList, because that call writes to the spinners, the layouts and the
     * progress frame and sets the four selections.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        hostActivity = requireActivity()
        handlerApi = HandlerApi(ctx, hostActivity)
        handlerFiles = HandlerFiles(ctx, hostActivity)
        handlerAlert = HandlerAlert(ctx, hostActivity)
        // The layout is inflated with a null parent because the builder attaches the view later
        // through setView.
        @SuppressLint("InflateParams")
        val dialogView = hostActivity.layoutInflater.inflate(R.layout.dialog_binding, null)
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog2)
        dialogBuilder.setTitle(getString(R.string.bind_dialog_title))

        scrollView = dialogView.findViewById(R.id.scroll_view)
        millLayout = dialogView.findViewById(R.id.mill_layout)
        customerLayout = dialogView.findViewById(R.id.customer_layout)
        farmLayout = dialogView.findViewById(R.id.farm_layout)
        houseLayout = dialogView.findViewById(R.id.house_layout)
        progressFrame = dialogView.findViewById(R.id.progress_frame)

        millSpinner = dialogView.findViewById(R.id.mill)
        customerSpinner = dialogView.findViewById(R.id.customer)
        farmSpinner = dialogView.findViewById(R.id.farm)
        houseSpinner = dialogView.findViewById(R.id.house)

        // The cast throws ClassCastException if the dialog is shown from any activity that is not
        // an ActivityEntries.
        user = (hostActivity as ActivityEntries).user
        // Every listener below reuses this variable. Each new choice replaces the next dropdown's
        // adapter with one built over that level's list.
        var dataAdapter: ArrayAdapter<*>

        initMillList()
        dataAdapter = ArrayAdapter(ctx, R.layout.list_dropdown, millList)
        millSpinner.setAdapter(dataAdapter)
        // Picking a mill clears its error, enables the customer field and starts fetching that
        // mill's customers. The farm and house fields and their selections are left as they were.
        millSpinner.setOnItemClickListener { parent, _, position, _ ->
            selectedMill = parent.adapter.getItem(position).toString()
            millLayout.isErrorEnabled = false
            millLayout.clearFocus()
            customerSpinner.isEnabled = true
            customerLayout.isEndIconVisible = true
            initCustomerList(selectedMill)
            dataAdapter = ArrayAdapter(ctx, R.layout.list_dropdown_2, customerList)
            customerSpinner.setAdapter(dataAdapter)
        }
        // The chosen name comes from customerList. initCustomerList adds each name and its map
        // entry in the same UI-thread block, so the lookup below finds a customer for any name
        // shown.
        customerSpinner.setOnItemClickListener { parent, _, position, _ ->
            selectedCustomer = parent.adapter.getItem(position).toString()
            customerLayout.isErrorEnabled = false
            customerLayout.clearFocus()
            farmSpinner.isEnabled = true
            farmLayout.isEndIconVisible = true
            // The whole Customer is passed, but initFarmList sends only its id.
            initFarmList(customerMap[selectedCustomer]!!)
            dataAdapter = ArrayAdapter(ctx, R.layout.list_dropdown_2, farmList)
            farmSpinner.setAdapter(dataAdapter)
        }
        // This follows the same pattern one level down: the chosen farm's id drives the house
        // fetch.
        farmSpinner.setOnItemClickListener { parent, _, position, _ ->
            selectedFarm = parent.adapter.getItem(position).toString()
            farmLayout.isErrorEnabled = false
            farmLayout.clearFocus()
            houseSpinner.isEnabled = true
            houseLayout.isEndIconVisible = true
            initHouseList(farmMap[selectedFarm]!!)
            dataAdapter = ArrayAdapter(ctx, R.layout.list_dropdown, houseList)
            houseSpinner.setAdapter(dataAdapter)
        }
        // The last level only records the choice and clears its error; the OK handler reads the
        // choice.
        houseSpinner.setOnItemClickListener { parent, _, position, _ ->
            selectedHouse = parent.adapter.getItem(position).toString()
            houseLayout.isErrorEnabled = false
            houseLayout.clearFocus()
        }

        // The null listener is replaced in onStart. With a listener given here, the dialog would
        // close itself after every press, even when the checks fail.
        dialogBuilder.setPositiveButton(getString(R.string.ok).toUpperCase(Locale.ROOT), null)
        // Cancel only dismisses the dialog, so nothing is written and nothing is bound.
        dialogBuilder.setNegativeButton(getString(R.string.cancel).toUpperCase(Locale.ROOT)) { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.setView(dialogView)
        return dialogBuilder.create()
    }

    /**
     * super.onStart shows the dialog, and that must happen before getButton can return the
     * positive button.
     */
    override fun onStart() {
        super.onStart()
        val dialog = getDialog() as AlertDialog
        // Only the buttons close the dialog, so tapping outside it does not discard a half-filled
        // form.
        dialog.setCanceledOnTouchOutside(false)
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        // The selections are checked top to bottom, and only the first missing one is flagged on
        // each press. For example, with a mill and a customer chosen but no farm, only the farm
        // field gets an error and is scrolled into view.
        positiveButton.setOnClickListener {
            var hasInputs = true

            if(selectedMill == "") {
                hasInputs = false
                millLayout.error = getString(R.string.mill_validation)
                // The scroll is posted to the view's queue, so it runs after this handler returns
                // and after the error text has been set on the layout.
                scrollView.post { scrollView.smoothScrollTo(0, millLayout.top) }
            } else if(selectedCustomer == "") {
                hasInputs = false
                customerLayout.error = getString(R.string.customer_validation)
                scrollView.post { scrollView.smoothScrollTo(0, customerLayout.top) }
            } else if(selectedFarm == "") {
                hasInputs = false
                farmLayout.error = getString(R.string.farm_validation)
                scrollView.post { scrollView.smoothScrollTo(0, farmLayout.top) }
            } else if(selectedHouse == "") {
                hasInputs = false
                houseLayout.error = getString(R.string.house_validation)
                scrollView.post { scrollView.smoothScrollTo(0, houseLayout.top) }
            } else {
                // The chosen name has a map entry because it was added together with its list row.
                // A house whose ongoing_cycle was not YES has no cycle to bind to, so it is
                // rejected here with its own error.
                val house: House = houseMap[selectedHouse]!!
                if(!house.onGoingCycle) {
                    hasInputs = false
                    houseLayout.error = getString(R.string.no_cycle_error)
                    scrollView.post { scrollView.smoothScrollTo(0, houseLayout.top) }
                }
            }

            // Only a press that passed every check starts the request. The dialog stays open until
            // bindToCycle dismisses it.
            if(hasInputs) {
                val house: House = houseMap[selectedHouse]!!
                bindToCycle(house.id, dialog)
            }
        }
    }

    /**
     * Fills the mill list from fixed codes and resets the chain. No request is made, so the
     * progress frame is shown and hidden within this one call.
     */
    private fun initMillList() {
        progressFrame.visibility = View.VISIBLE
        // This is a new list object. The mill adapter is built only after this call returns, so
        // the adapter is given this list.
        millList = ArrayList(listOf("GCS", "GCPK", "GCBW", "GCFS"))
        customerSpinner.isEnabled = false
        customerLayout.isEndIconVisible = false
        farmSpinner.isEnabled = false
        farmLayout.isEndIconVisible = false
        houseSpinner.isEnabled = false
        houseLayout.isEndIconVisible = false
        // All four selections are given a value before onStart can read them. Without this,
        // reading the lateinit fields in the OK handler would throw.
        selectedMill = ""
        selectedCustomer = ""
        selectedFarm = ""
        selectedHouse = ""
        progressFrame.visibility = View.GONE
    }

    /**
     * Fetches the customers for one mill. customerList is cleared first and then filled from the
     * response, on the UI thread.
     */
    private fun initCustomerList(mill: String) {
        progressFrame.visibility = View.VISIBLE
        customerList.clear()

        // The endpoint URL is the server and API strings from resources followed by the script
        // name. The other fetches build their URLs the same way.
        val postUrl = resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "retrieve_customers.php"
        val jsonData = JSONObject()
        jsonData.put("session", user.session)
        jsonData.put("user_id", user.id)
        // The chosen mill code is sent under the key company.
        jsonData.put("company", mill)

        // The request runs on the IO dispatcher in the fragment's lifecycleScope, so it is
        // cancelled if the fragment is destroyed. List and view updates go back to the UI thread
        // through runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost(postUrl, jsonData)
            // result[0] carries a status. NO leads to a toast and the host's back handling,
            // EXPIRED leads to logout(true), and any other status has the body in result[1]
            // parsed.
            if(result[0] == "NO") {
                hostActivity.runOnUiThread {
                    handlerAlert.setToast(hostActivity.getString(R.string.connection_timeout_message))
                    hostActivity.onBackPressed()
                }
            } else {
                if(result[0] == "EXPIRED") {
                    hostActivity.runOnUiThread {
                        (hostActivity as BaseActivity).logout(true)
                    }
                } else try {
                    // JSONObject and getJSONArray throw if the body is not JSON or lacks the key,
                    // which the catch below handles as a failed request.
                    val jsonResponse = result[1]
                    val jsonObject = JSONObject(jsonResponse)
                    // The response must contain a customers array. Each element becomes one
                    // Customer and one dropdown row.
                    val customerListArray = jsonObject.getJSONArray("customers")
                    val listSize = customerListArray.length()

                    // The do-while loop runs only behind this size check, so an empty array adds
                    // no rows.
                    if (listSize > 0) {
                        var i = 0
                        do {
                            val objCust = customerListArray.getJSONObject(i)
                            val customer = Customer().apply {
                                this.id = objCust.getString("id")
                                this.name = objCust.getString("name")
                                this.nameBlock = objCust.getString("name_block")
                                this.country = objCust.getString("country")
                                this.location = objCust.getString("location")
                                this.address = objCust.getString("address")
                                this.contact = objCust.getString("contact")
                                this.contactAlt = objCust.getString("contact_alt")
                                this.contactFax = objCust.getString("contact_fax")
                                this.companyId = objCust.getString("company_id")
                                this.companyCode = objCust.getString("company_code")
                                this.companyName = objCust.getString("company_name")
                                this.farmCount = objCust.getString("farm_count")
                                this.houseCount = objCust.getString("house_count")
                            }

                            // Each customer carries its farm names; for example, farms ["A","B"]
                            // becomes customer.farms = [A, B]. The farm dropdown is still filled
                            // by its own request.
                            val farmArr = objCust.getJSONArray("farms")
                            val farmList = ArrayList<String>()
                            val number = farmArr.length()
                            if(number > 0) {
                                var j = 0
                                do {
                                    val farmName = farmArr.getString(j)
                                    farmList.add(farmName)
                                    j++
                                } while (j < number)
                            }
                            customer.farms = farmList

                            // The name is both the dropdown text and the map key that the customer
                            // listener resolves with !!. Both are read on the UI thread, so they are
                            // filled there.
                            hostActivity.runOnUiThread {
                                customerList.add(customer.name)
                                customerMap[customer.name] = customer
                            }
                            i++
                        } while (i < listSize)
                    }
                    // This block is queued after all the per-row blocks, so the frame hides only
                    // once every row has been added.
                    hostActivity.runOnUiThread {
                        progressFrame.visibility = View.GONE
                    }
                } catch (e: JSONException) {
                    hostActivity.runOnUiThread {
                        handlerAlert.setToast(hostActivity.getString(R.string.connection_timeout_message))
                        hostActivity.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Fetches a customer's farms by the customer's id, using the same request, status and parse
     * flow as initCustomerList.
     */
    private fun initFarmList(customer: Customer) {
        progressFrame.visibility = View.VISIBLE
        farmList.clear()

        val postUrl = resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "retrieve_farms.php"
        val jsonData = JSONObject()
        jsonData.put("session", user.session)
        jsonData.put("user_id", user.id)
        jsonData.put("customer_id", customer.id)

        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost(postUrl, jsonData)
            if(result[0] == "NO") {
                hostActivity.runOnUiThread {
                    handlerAlert.setToast(hostActivity.getString(R.string.connection_timeout_message))
                    hostActivity.onBackPressed()
                }
            } else {
                if(result[0] == "EXPIRED") {
                    hostActivity.runOnUiThread {
                        (hostActivity as BaseActivity).logout(true)
                    }
                } else try {
                    val jsonResponse = result[1]
                    val jsonObject = JSONObject(jsonResponse)
                    val farmListArray = jsonObject.getJSONArray("farms")
                    val listSize = farmListArray.length()

                    if (listSize > 0) {
                        var i = 0
                        do {
                            val objFarm = farmListArray.getJSONObject(i)
                            val farm = Farm().apply {
                                this.id = objFarm.getString("id")
                                this.code = objFarm.getString("code")
                                this.name = objFarm.getString("name")
                                this.address = objFarm.getString("address")
                                this.location = objFarm.getString("location")
                                this.contact = objFarm.getString("contact")
                                this.waterSource = objFarm.getString("water_source")
                                this.electricSource = objFarm.getString("electricity_source")
                                this.totalHouse = objFarm.getString("total_house")
                                this.lastVisitVet = objFarm.getString("last_visit_by")
                                this.lastVisitDate = objFarm.getString("last_visit_datetime")
                                // The farm record is tied to the customer it was requested for,
                                // not to a field in the response.
                                this.customerId = customer.id
                            }
                            // The row and the map entry are added together, and the farm
                            // listener's !! lookup depends on that.
                            hostActivity.runOnUiThread {
                                farmList.add(farm.name)
                                farmMap[farm.name] = farm
                            }
                            i++
                        } while (i < listSize)
                    }
                    hostActivity.runOnUiThread {
                        progressFrame.visibility = View.GONE
                    }
                } catch (e: JSONException) {
                    hostActivity.runOnUiThread {
                        handlerAlert.setToast(hostActivity.getString(R.string.connection_timeout_message))
                        hostActivity.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Fetches a farm's houses by the farm's id, parsing each house together with its previous
     * cycles.
     */
    private fun initHouseList(farm: Farm) {
        progressFrame.visibility = View.VISIBLE
        houseList.clear()

        val postUrl = resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "retrieve_houses.php"
        val jsonData = JSONObject()
        jsonData.put("session", user.session)
        jsonData.put("user_id", user.id)
        jsonData.put("farm_id", farm.id)

        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost(postUrl, jsonData)
            if(result[0] == "NO") {
                hostActivity.runOnUiThread {
                    handlerAlert.setToast(hostActivity.getString(R.string.connection_timeout_message))
                    hostActivity.onBackPressed()
                }
            } else {
                if(result[0] == "EXPIRED") {
                    hostActivity.runOnUiThread {
                        (hostActivity as BaseActivity).logout(true)
                    }
                } else try {
                    val jsonResponse = result[1]
                    val jsonObject = JSONObject(jsonResponse)
                    // Houses come from the houses array, and each house's name serves as both its
                    // dropdown label and its houseMap key.
                    val houseListArray = jsonObject.getJSONArray("houses")
                    val listSize = houseListArray.length()

                    if (listSize > 0) {
                        var i = 0
                        do {
                            var objHouse = houseListArray.getJSONObject(i)
                            val house = House().apply {
                                this.id = objHouse.getInt("id")
                                this.code = objHouse.getString("code")
                                this.name = objHouse.getString("name")
                                this.type = objHouse.getString("type")
                                this.floorType = objHouse.getString("floor_type")
                                this.roofType = objHouse.getString("roof_type")
                                this.dimension = objHouse.getDouble("dimension")
                                // These flags are true only for the exact text YES. For example,
                                // sprinkles given as "NO" or "yes" yields false.
                                this.sprinkles = objHouse.getString("sprinkles") == "YES"
                                this.orientation = objHouse.getString("orientation")
                                // farm.id is kept as a string, so it is converted with toInt for
                                // farmId.
                                this.farmId = farm.id.toInt()
                                // onGoingCycle is the flag the OK handler checks before binding.
                                this.onGoingCycle = objHouse.getString("ongoing_cycle") == "YES"
                            }

                            // objHouse is reassigned to each previous-cycle object in the loop
                            // below, so every house field must be read before this loop starts.
                            val cycleArr = objHouse.getJSONArray("previous_cycles")
                            val cycleList = ArrayList<Cycle>()
                            val number = cycleArr.length()
                            if(number > 0) {
                                var j = 0
                                do {
                                    objHouse = cycleArr.getJSONObject(j)
                                    val previousCycle = Cycle().apply {
                                        this.id = objHouse.getInt("id")
                                        this.code = objHouse.getString("code")
                                        this.intakeDate = objHouse.getString("intake_date")
                                        this.endDate = objHouse.getString("end_date")
                                    }
                                    cycleList.add(previousCycle)
                                    j++
                                } while (j < number)
                            }
                            house.previousCycles = cycleList

                            // As with the other levels, the name row and the house map entry are
                            // added in one UI-thread block.
                            hostActivity.runOnUiThread {
                                houseList.add(house.name)
                                houseMap[house.name] = house
                            }
                            i++
                        } while (i < listSize)
                    }
                    hostActivity.runOnUiThread {
                        progressFrame.visibility = View.GONE
                    }
                } catch (e: JSONException) {
                    hostActivity.runOnUiThread {
                        handlerAlert.setToast(hostActivity.getString(R.string.connection_timeout_message))
                        hostActivity.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Fetches the full cycle for the chosen house and builds a Cycle with its lists. It then fills
     * the constructor's broiler and writes it out, tells the host to bind the file and closes the
     * dialog.
     */
    private fun bindToCycle(houseId: Int, dialog: AlertDialog) {
        val postUrl = resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "retrieve_cycle_v2.php"
        val jsonData = JSONObject()

        jsonData.put("session", user.session)
        jsonData.put("user_id", user.id)
        jsonData.put("house_id", houseId)

        lifecycleScope.launch(Dispatchers.IO){
            val result = handlerApi.httpPost(postUrl, jsonData)
            // The status handling is the same as in the list fetches.
            if(result[0] == "NO"){
                hostActivity.runOnUiThread{
                    handlerAlert.setToast(hostActivity.getString(R.string.connection_timeout_message))
                    hostActivity.onBackPressed()
                }
            } else {
                if(result[0] == "EXPIRED"){
                    hostActivity.runOnUiThread {
                        (hostActivity as BaseActivity).logout(true)
                    }
                } else try {
                    val jsonResponse = result[1]
                    val jsonObject = JSONObject(jsonResponse)
                    // Every list below is read from this one cycle object. A missing array throws
                    // JSONException, and the request then ends in the catch.
                    val objCycle = jsonObject.getJSONObject("cycle")

                    val breedArrayList = ArrayList<Breed>()
                    val vaccineArrayList = ArrayList<Vaccine>()
                    val broilerArrayList = ArrayList<Broiler>()
                    val mortalityArrayList = ArrayList<Mortality>()
                    val cullingArrayList = ArrayList<Culling>()
                    val feedArrayList = ArrayList<Feed>()
                    val medicationArrayList = ArrayList<Medication>()

                    // Retrieve breeds
                    val breedArray = objCycle.getJSONArray("breeds")
                    var size = breedArray.length()
                    if(size > 0){
                        var i = 0
                        do {
                            // Each element's text is parsed again as a JSONObject, so an element
                            // may be either an embedded object or a string holding one. The other
                            // lists below are read the same way.
                            val breedData = breedArray.getString(i)
                            val objBreed = JSONObject(breedData)
                            val breed = Breed().apply {
                                this.id = objBreed.getInt("breed_id")
                                this.docId = objBreed.getInt("doc_id")
                                this.code = objBreed.getString("breed_code")
                                this.docCode = objBreed.getString("doc_code")
                                this.name = objBreed.getString("breed_name")
                                this.docName = objBreed.getString("doc_name")
                                this.quantity = objBreed.getInt("quantity")
                                this.sex = objBreed.getString("sex")
                                this.weight = objBreed.getInt("doc_weight")
                            }
                            breedArrayList.add(breed)
                            i++
                        } while (i < size)
                    }

                    // Retrieve vaccine
                    val vaccineArray = objCycle.getJSONArray("vaccines")
                    size = vaccineArray.length()
                    if(size > 0){
                        var i = 0
                        do {
                            val vaccineData = vaccineArray.getString(i)
                            val objVaccine = JSONObject(vaccineData)
                            val vaccine = Vaccine().apply {
                                this.name = objVaccine.getString("vaccine_name")
                                this.age = objVaccine.getInt("administer_age")
                                this.administerRoute = objVaccine.getString("route_of_administration")
                                this.remark = objVaccine.getString("remark")
                            }
                            vaccineArrayList.add(vaccine)
                            i++
                        } while (i < size)
                    }

                    // Initialize broiler that will go to the cycle
                    val broilerArray = objCycle.getJSONArray("broiler_list")
                    size = broilerArray.length()
                    if(size > 0){
                        var i = 0
                        do {
                            val data = broilerArray.getString(i)
                            // Gson maps each element's fields onto a Broiler by field name. These
                            // broilers go into the Cycle, not into the constructor's broiler.
                            val objBroiler = Gson().fromJson(data, Broiler::class.java)
                            broilerArrayList.add(objBroiler)
                            i++
                        } while (i < size)
                    }

                    // A JSON null reads back through getString as the text null. That text is
                    // replaced by the empty string before it goes into the Cycle.
                    var endDate = objCycle.getString("end_date")
                    if(endDate == "null") {
                        endDate = ""
                    }

                    // Retrieve mortality
                    val mortalityList = objCycle.getJSONArray("mortality_list")
                    // This variable is shared by the mortality, culling, feed and medication
                    // loops, each of which stores an element's text in it.
                    var data: String
                    size = mortalityList.length()
                    if(size > 0){
                        var i = 0
                        do {
                            data = mortalityList.getString(i)
                            val objMortality = JSONObject(data)
                            val mortality = Mortality().apply {
                                // Numeric fields arrive as strings and are converted; for example,
                                // week "3" gives 3 and rate "0.5" gives 0.5.
                                this.week = objMortality.getString("week").toInt()
                                this.mortality = objMortality.getString("amount").toInt()
                                this.acc = objMortality.getString("accumulative").toInt()
                                this.rate = objMortality.getString("rate").toDouble()
                                this.accRate = objMortality.getString("accumulative_rate").toDouble()
                            }
                            mortalityArrayList.add(mortality)
                            i++
                        } while (i < size)
                    }

                    // Retrieve culling
                    val cullingList = objCycle.getJSONArray("culling_list")
                    size = cullingList.length()
                    if(size > 0){
                        var i = 0
                        do {
                            data = cullingList.getString(i)
                            val objCulling = JSONObject(data)
                            val culling = Culling().apply {
                                this.week = objCulling.getString("week").toInt()
                                this.culling = objCulling.getString("amount").toInt()
                                this.accumulative = objCulling.getString("accumulative").toInt()
                                this.rate = objCulling.getString("rate").toDouble()
                                this.accumulativeRate = objCulling.getString("accumulative_rate").toDouble()
                            }
                            cullingArrayList.add(culling)
                            i++
                        } while (i < size)
                    }

                    // Retrieve feed
                    val feedList = objCycle.getJSONArray("feed_list")
                    size = feedList.length()

                    if(size > 0){
                        var i = 0
                        do {
                            data = feedList.getString(i)
                            val objFeed = JSONObject(data)
                            val feed = Feed().apply {
                                // The feed and medication entries use the camelCase keys
                                // periodFrom and periodTo, unlike the snake_case keys used above.
                                this.id = objFeed.getString("id").toInt()
                                this.form = objFeed.getString("form")
                                this.phase = objFeed.getString("phase")
                                this.source = objFeed.getString("source")
                                this.periodFrom = objFeed.getString("periodFrom").toInt()
                                this.periodTo = objFeed.getString("periodTo").toInt()
                            }
                            feedArrayList.add(feed)
                            i++
                        } while (i < size)
                    }

                    // Retrieve medication
                    val medList = objCycle.getJSONArray("medication_list")
                    size = medList.length()
                    if(size > 0){
                        var i = 0
                        do {
                            data = medList.getString(i)
                            val objMed = JSONObject(data)
                            val med = Medication().apply {
                                this.id = objMed.getString("id").toInt()
                                this.medication = objMed.getString("medication")
                                this.periodFrom = objMed.getString("periodFrom").toInt()
                                this.periodTo = objMed.getString("periodTo").toInt()
                            }
                            medicationArrayList.add(med)
                            i++
                        } while (i < size)
                    }

                    // The arguments are positional, so their order must match Cycle's constructor.
                    // population is read as a double and truncated, so 1200.9 becomes 1200.
                    cycle = Cycle(objCycle.getInt("id"), houseId, objCycle.getString("code"),
                        objCycle.getDouble("population").toInt(), objCycle.getDouble("density"),
                        breedArrayList, vaccineArrayList, objCycle.getString("intake_date"), endDate,
                        broilerArrayList, mortalityArrayList, cullingArrayList, feedArrayList,
                        medicationArrayList)

                    // These four fields are written into the object passed to the constructor, so
                    // any caller holding that object sees them too.
                    broiler.cycleId = cycle.id
                    broiler.houseId = cycle.houseId
                    broiler.population = cycle.population
                    broiler.intakeDate = cycle.intakeDate
                    // A dialog cancelled while the request ran is no longer attached, and binds
                    // nothing.
                    if (!isAdded) return@launch
                    // The file is written here, on the IO dispatcher, before bind receives the
                    // same file name.
                    handlerFiles.writeFile(getString(R.string.broiler_folder), fileName,
                        Gson().toJson(broiler))

                    // bind and dismiss run on the UI thread, and the dialog dismissed is the one
                    // captured in onStart.
                    hostActivity.runOnUiThread {
                        (hostActivity as ActivityEntries).bind(fileName)
                        dialog.dismiss()
                    }
                } catch (e: JSONException) {
                    hostActivity.runOnUiThread {
                        handlerAlert.setToast(hostActivity.getString(R.string.connection_timeout_message))
                        hostActivity.onBackPressed()
                    }
                }
            }
        }
    }
}
