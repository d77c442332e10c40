/*
 * Shows the broiler field visits for one mill and one day as a list, with a horizontal calendar to
 * pick the day and chips to pick the mill. onCreateView builds a table of mills from the local
 * general file, sets up the adapter and starts a load; each date or chip change clears the list
 * and starts a new load. retrieveFormList runs on an IO coroutine: it fetches the form list, then
 * for each form fetches and decrypts the visit record, looks up customer, farm and house in local
 * files and the cycle on the server, and adds a Broiler row on the UI thread. The public lookup
 * maps are keyed by broiler id so the adapter can find each row's related records, and loadCount
 * keeps a replaced load from adding rows.
 */
package com.evtelio.digifarm.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.adapters.VisitRecyclerViewAdapter
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerApi
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerUtilities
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
import com.evtelio.digifarm.profiles.Mill
import com.evtelio.digifarm.profiles.Mortality
import com.evtelio.digifarm.profiles.Vaccine
import com.evtelio.digifarm.utils.HorizontalCalendar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Reports its menu position through MainActivityFragment and passes itself to
 * VisitRecyclerViewAdapter, so the adapter can read the public lookup maps below.
 */
class FragmentVisits: Fragment(), MainActivityFragment {

    private lateinit var ctx: Context

    private lateinit var activity: Activity

    private lateinit var handlerApi: HandlerApi

    private lateinit var handlerAlert: HandlerAlert
    private lateinit var handlerUtilities: HandlerUtilities

    private lateinit var handlerFiles: HandlerFiles

    private lateinit var calendar: HorizontalCalendar

    private lateinit var chipGroup: ChipGroup

    private lateinit var recyclerViewAdapter: VisitRecyclerViewAdapter

    private lateinit var recyclerView: RecyclerView

    private lateinit var noItemFrame: FrameLayout

    private lateinit var progressFrame: FrameLayout

    /**
     * Keyed by company code, filled once in onCreateView from the general file's companies array;
     * a later company with the same code replaces an earlier one.
     */
    private lateinit var millMap: HashMap<String, Mill>

    /**
     * These maps are keyed by broiler id, not by customer, farm, house or cycle id. Entries are
     * added or replaced per broiler id by the current load and are not removed when the list is
     * cleared for a new date or mill.
     */
    lateinit var custMap: HashMap<Int, Customer>
    lateinit var farmMap: HashMap<Int, Farm>
    lateinit var houseMap: HashMap<Int, House>
    lateinit var cycleMap: HashMap<Int, Cycle>
    /**
     * Raw form-list entry for each broiler id, as the server sent it.
     */
    private lateinit var visitMap: HashMap<Int, JSONObject>
    /**
     * Selected day as yyyy-MM-dd text, the form the server receives in the date field.
     */
    lateinit var date: String
    /**
     * Code of the selected mill; it must match a key of millMap, because selectedMill is looked up
     * from it with a non-null assertion.
     */
    private lateinit var millFilter: String

    private lateinit var selectedMill: Mill

    /**
     * Same list object the adapter was built with, so clearing or adding here changes what the
     * adapter shows once it is notified.
     */
    private lateinit var visitArray: ArrayList<Broiler>

    // Counts list loads, so that a load a newer one has replaced adds no rows.
    private var loadCount = 0

    /**
     * Fixed index that this fragment returns through MainActivityFragment.
     */
    override fun getMenuIndex(): Int {
        return 2
    }

    companion object {
        /**
         * Takes no arguments; all state is built in onCreateView.
         */
        fun newInstance(): FragmentVisits {
            return FragmentVisits()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent, so the root view's layout parameters from the XML are not
        // applied at this point.
        val v = inflater.inflate(R.layout.fragment_visits, null)

        // requireContext and requireActivity throw if the fragment is not attached; both fields
        // must be set before the handlers below, which take them.
        ctx = requireContext()
        activity = requireActivity()

        handlerFiles = HandlerFiles(ctx, activity)
        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerAlert = HandlerAlert(ctx, activity)
        handlerApi = HandlerApi(ctx, activity)

        calendar = v.findViewById(R.id.calendar)
        chipGroup = v.findViewById(R.id.chip_group)
        recyclerView = v.findViewById(R.id.recycler_view)
        noItemFrame = v.findViewById(R.id.no_item_frame)
        progressFrame = v.findViewById(R.id.progress_frame)

        (activity as ActivityMain).supportActionBar?.setTitle(getString(R.string.field_visit))

        // Locale.US keeps the digits ASCII whatever the device locale; the same formatter is
        // reused by the calendar observer.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        date = sdf.format(Calendar.getInstance().time)
        millFilter = "CPA"
        visitArray = ArrayList()

        visitMap = HashMap()
        farmMap = HashMap()
        houseMap = HashMap()
        custMap = HashMap()
        millMap = HashMap()
        cycleMap = HashMap()

        // The general file must hold a companies array whose ids are numeric text; toInt throws
        // NumberFormatException otherwise.
        val generalStr = handlerFiles.readFile(getString(R.string.general_file))
        val generalObj = JSONObject(generalStr)
        val companyArr = generalObj.getJSONArray("companies")
        var i = 0
        val companyCount = companyArr.length()
        // A do-while runs its body once even for an empty array, where getJSONObject(0) would
        // throw, so it is guarded by the count check; the same pattern is used by every loop
        // below.
        if (companyCount > 0){
            do {
                val companyObj = companyArr.getJSONObject(i)
                val companyId = companyObj.getString("id").toInt()
                val companyCode = companyObj.getString("code")
                val companyName = companyObj.getString("name")
                val mill = Mill(companyId, companyCode, companyName)
                millMap[companyCode] = mill
                i++
            } while (i < companyCount)
        }

        Log.d("Test", "MillMap: $millMap")

        // Throws NullPointerException if no company has the code in millFilter.
        selectedMill = millMap[millFilter]!!

        recyclerViewAdapter = VisitRecyclerViewAdapter(visitArray, ctx, activity, this)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // First load for today's date and the default mill.
        retrieveFormList(selectedMill, date)

        // Bound to the view lifecycle, so it stops when the view is destroyed. The list is cleared
        // and the adapter notified before the new load, so old rows vanish at once.
        calendar.selectedCalendar.observe(viewLifecycleOwner) {
            date = sdf.format(it.time)
            visitArray.clear()
            recyclerViewAdapter.notifyDataSetChanged()
            retrieveFormList(selectedMill, date)
        }

        // The chip's label is used directly as the mill code, so chip texts must match keys in
        // millMap. With no chip checked the current mill stays.
        chipGroup.setOnCheckedChangeListener { group, checkedId ->
            millFilter = group.findViewById<Chip>(checkedId)?.text?.toString() ?: millFilter
            // Throws NullPointerException if a chip's text is not a mill code present in millMap.
            selectedMill = millMap[millFilter]!!
            visitArray.clear()
            recyclerViewAdapter.notifyDataSetChanged()
            retrieveFormList(selectedMill, date)
        }

        return v
    }

    /**
     * Shows the progress frame, then either posts the form-list request on an IO coroutine or,
     * offline, shows the lost-connection dialog. Rows reach visitArray only through the UI-thread
     * block guarded by the load check, and the progress frame is hidden on every path.
     */
    private fun retrieveFormList(mill: Mill, d: String) {
        // Each call takes a new number. For example the first load gets 1; if the user picks
        // another date before its rows arrive, the new load gets 2, and rows from load 1 then fail
        // the load == loadCount check and are dropped.
        val load = ++loadCount
        progressFrame.visibility = View.VISIBLE
        noItemFrame.visibility = View.GONE
        if (handlerUtilities.isNetworkConnected()) {
            var url = resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "retrieve_form_list.php"
            var postData = JSONObject()
            // The session and user id come from ActivityMain's user, so this screen only works
            // hosted by ActivityMain.
            postData.put("session", (activity as ActivityMain).user.session)
            postData.put("user_id", (activity as ActivityMain).user.id)
            postData.put("mill_id", mill.id.toString())
            postData.put("date", d)

            // lifecycleScope follows the fragment's lifecycle, not the view's, which is why the
            // loop also checks isAdded.
            lifecycleScope.launch(Dispatchers.IO) {
                var result = handlerApi.httpPost(url, postData)
                var contentStr: String
                // httpPost returns an array whose first item is a status (NO for timeout, EXPIRED
                // for an ended session) and whose second is the reply body.
                if(result[0] == "NO"){
                    activity.runOnUiThread {
                        handlerAlert.setToast(activity.getString(R.string.connection_timeout_message))
                        // A timeout leaves the screen rather than showing an empty list.
                        activity.onBackPressed()
                    }
                } else if(result[0] == "EXPIRED"){
                    activity.runOnUiThread {
                        (activity as BaseActivity).logout(true)
                    }
                } else {
                    contentStr = result[1]

                    // Expects a form_list array; each entry carries the ids used below.
                    val contentObj = JSONObject(contentStr)
                    val formArray = contentObj.getJSONArray("form_list")
                    var i = 0
                    val formCount = formArray.length()
                    // A fragment the user left while a request ran has no resources to read, so
                    // the loop runs only while it is added, checked after each blocking request.
                    if (formCount > 0 && isAdded){
                        do {
                            val formObject = formArray.getJSONObject(i)
                            val broilerId = formObject.getInt("id")
                            val userId = formObject.getInt("user_id")
                            // Customer, farm and cycle ids stay text because getCust and getFarm
                            // compare them as strings; the house id is an Int, matching House.id.
                            val customerId = formObject.getString("customer_id")
                            val farmId = formObject.getString("farm_id")
                            val houseId = formObject.getInt("house_id")
                            val cycleId = formObject.getString("cycle_id")


                            // url and postData are reused for one request per form, so a list of N
                            // forms makes N visit requests plus N cycle requests in getCycle, all
                            // one after another.
                            url = resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "retrieve_broiler_visit_v2.php"
                            postData = JSONObject()
                            postData.put("session", (activity as ActivityMain).user.session)
                            postData.put("user_id", (activity as ActivityMain).user.id)
                            postData.put("broiler_id", broilerId)

                            result = handlerApi.httpPost(url, postData)
                            if (!isAdded) break
                            contentStr = result[1]
                            when {
                                // A NO or EXPIRED reply for one form leaves the screen, so the
                                // loop stops there and fetches no more forms.
                                result[0] == "NO" -> {
                                    activity.runOnUiThread {
                                        handlerAlert.setToast(activity.getString(R.string.connection_timeout_message))
                                        activity.onBackPressed()
                                    }
                                    break
                                }
                                result[0] == "EXPIRED" -> {
                                    activity.runOnUiThread {
                                        (activity as BaseActivity).logout(true)
                                    }
                                    break
                                }
                                else -> {
                                    // The visit body is text under broiler.datastr, AES-decrypted
                                    // with the key from resources, then mapped by Gson onto
                                    // BroilerUpload.
                                    val contentObjData = JSONObject(contentStr)
                                    val encryptedBroilerString = contentObjData.getJSONObject("broiler").getString("datastr")
                                    val secretKey = resources.getString(R.string.secret_key)
                                    val decryptedBroilerString = handlerUtilities.aesDecrypt(encryptedBroilerString, secretKey)
                                    val broilerUpload = Gson().fromJson(decryptedBroilerString, BroilerUpload::class.java)

                                    // These lookups run on the IO thread: three read whole local
                                    // files and getCycle makes a blocking request. If getCycle
                                    // gets NO or EXPIRED it shows its own message and returns a
                                    // default Cycle, and this loop carries on with it.
                                    val custObj = getCust(customerId)
                                    val farmObj = getFarm(farmId)
                                    val houseObj = getHouse(houseId)
                                    val cycleObj = getCycle(cycleId, houseId)

                                    // id and userId are set after convertFromUpload, so the form
                                    // list's values are the ones the row keeps.
                                    val broilerObj = Broiler()
                                    broilerObj.convertFromUpload(broilerUpload, cycleObj, houseObj)
                                    broilerObj.userId = userId
                                    broilerObj.id = broilerId

                                    // The list and maps are read by the adapter, so they are
                                    // filled on the UI thread, and only by the latest load.
                                    activity.runOnUiThread {
                                        if (load == loadCount) {
                                            visitArray.add(broilerObj)
                                            // The new row is the last item, so its index is size
                                            // minus one.
                                            recyclerViewAdapter.notifyItemInserted(visitArray.size - 1)

                                            visitMap[broilerId] = formObject
                                            custMap[broilerId] = custObj
                                            farmMap[broilerId] = farmObj
                                            houseMap[broilerId] = houseObj
                                            cycleMap[broilerId] = cycleObj
                                        }
                                    }
                                }
                            }
                            i++
                        } while (i < formCount && isAdded)
                    }

                    // Posts from a background thread run in order, so this block runs after every
                    // row this load queued and sees them in visitArray.
                    activity.runOnUiThread {
                        if (visitArray.isEmpty()){
                            noItemFrame.visibility = View.VISIBLE
                        } else {
                            if (noItemFrame.visibility == View.VISIBLE){
                                noItemFrame.visibility = View.GONE
                            }
                        }
                        recyclerViewAdapter.notifyDataSetChanged()
                    }
                }
                // Runs after every outcome of the request, including NO, EXPIRED and parse
                // results.
                activity.runOnUiThread {
                    progressFrame.visibility = View.GONE
                }
            }
        } else {
            (activity as ActivityMain).connectionLostDialog()
            // The offline path runs on the UI thread, so the frame is hidden directly.
            progressFrame.visibility = View.GONE
        }

    }

    /**
     * Reads and parses the whole houses file on every call and builds a House for each entry. It
     * returns the last entry whose id matches, or a default House when none match or the file
     * array is empty.
     */
    private fun getHouse(houseId: Int): House {
        val housesStr = handlerFiles.readFile(getString(R.string.houses_file))
        val houseArr = JSONArray(housesStr)
        var houseObj: House = House()
        var i = 0
        val houseCount = houseArr.length()

        if (houseCount > 0) {
            do {
                val houseObject = houseArr.getJSONObject(i)
                val house = House()
                house.id = houseObject.getInt("id")
                house.code = houseObject.getString("code")
                house.name = houseObject.getString("name")
                house.type = houseObject.getString("type")
                house.floorType = houseObject.getString("floor_type")
                house.roofType = houseObject.getString("roof_type")
                house.dimension = houseObject.getDouble("dimension")
                // Only the exact text YES gives true; anything else, including yes, gives false.
                house.sprinkles = houseObject.getString("sprinkles") == "YES"
                house.orientation = houseObject.getString("orientation")
                house.farmId = houseObject.getInt("farm_id")
                house.onGoingCycle = houseObject.getString("ongoing_cycle") == "YES"

                if (house.id == houseId) {
                    houseObj = house
                }

                i++
            } while (i < houseCount)
        }

        return houseObj
    }

    /**
     * Same scan as getHouse over the farms file. Ids are compared as text, so 7 and 07 do not
     * match.
     */
    private fun getFarm(farmId: String): Farm {
        val farmsStr = handlerFiles.readFile(getString(R.string.farms_file))
        val farmArr = JSONArray(farmsStr)
        var farmObj: Farm = Farm()
        var i = 0
        val farmCount = farmArr.length()

        if (farmCount > 0) {
            do {
                val farmObject = farmArr.getJSONObject(i)
                val farm = Farm()
                farm.id = farmObject.getString("id")
                farm.code = farmObject.getString("code")
                farm.name = farmObject.getString("name")
                farm.address = farmObject.getString("address")
                farm.location = farmObject.getString("location")
                farm.contact = farmObject.getString("contact")
                farm.waterSource = farmObject.getString("water_source")
                farm.electricSource = farmObject.getString("electricity_source")
                farm.totalHouse = farmObject.getString("total_house")
                farm.lastVisitVet = farmObject.getString("last_visit_by")
                farm.lastVisitDate = farmObject.getString("last_visit_datetime")
                farm.customerId = farmObject.getString("customer_id")

                if (farm.id == farmId){
                    farmObj = farm
                }

                i++
            } while (i < farmCount)
        }

        return farmObj
    }

    /**
     * Same scan over the customers file, returning the last customer whose id text matches or a
     * default Customer.
     */
    private fun getCust(custId: String): Customer {
        val custStr = handlerFiles.readFile(getString(R.string.customers_file))
        val custArr = JSONArray(custStr)
        var custObj: Customer = Customer()
        var i = 0
        val custCount = custArr.length()

        if (custCount > 0) {
            do {
                val custObject = custArr.getJSONObject(i)
                val customer = Customer()
                customer.id = custObject.getString("id")
                customer.name = custObject.getString("name")
                customer.nameBlock = custObject.getString("name_block")
                customer.country = custObject.getString("country")
                customer.location = custObject.getString("location")
                customer.address = custObject.getString("address")
                customer.contact = custObject.getString("contact")
                customer.contactAlt = custObject.getString("contact_alt")
                customer.contactFax = custObject.getString("contact_fax")
                customer.companyId = custObject.getString("company_id")
                customer.companyCode = custObject.getString("company_code")
                customer.companyName = custObject.getString("company_name")
                customer.farmCount = custObject.getString("farm_count")
                customer.houseCount = custObject.getString("house_count")

                // Each customer carries a farms array of names, copied into a list of strings.
                val farmArr = custObject.getJSONArray("farms")
                val farmNameArray = ArrayList<String>()
                var j = 0
                val farmCount = farmArr.length()

                if (farmCount > 0){
                    do {
                        val farmName = farmArr.getString(j)
                        farmNameArray.add(farmName)
                        j++
                    } while (j < farmCount)
                }

                customer.farms = farmNameArray

                if (customer.id == custId){
                    custObj = customer
                }

                i++
            } while (i < custCount)
        }

        return custObj
    }

    /**
     * Makes a blocking network call, so it must run off the main thread, as it does inside
     * retrieveFormList's IO coroutine. On success it builds a full Cycle from the reply; after NO
     * or EXPIRED it posts the same toast, back or logout as the caller and returns a default
     * Cycle. houseId is not read from the reply but passed through into the result.
     */
    private fun getCycle(cycleId: String, houseId: Int): Cycle {

        val url = resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "retrieve_cycle_by_id.php"
        val postData = JSONObject()
        postData.put("session", (activity as ActivityMain).user.session)
        postData.put("user_id", (activity as ActivityMain).user.id)
        postData.put("cycle_id", cycleId)

        Log.d("Data", "cycle_id: $cycleId")

        val result = handlerApi.httpPost(url, postData)
        val contentStr = result[1]
        when {
            result[0] == "NO" -> {
                activity.runOnUiThread {
                    handlerAlert.setToast(activity.getString(R.string.connection_timeout_message))
                    activity.onBackPressed()
                }
            }
            result[0] == "EXPIRED" -> {
                activity.runOnUiThread {
                    (activity as BaseActivity).logout(true)
                }
            }
            else -> {

                val contentObj = JSONObject(contentStr)
                val cycleObject = contentObj.getJSONObject("cycle")
                var breedArray = ArrayList<Breed>()
                var vaccineArray = ArrayList<Vaccine>()
                var broilerArray = ArrayList<Broiler>()
                var mortalityArray = ArrayList<Mortality>()
                var cullingArray = ArrayList<Culling>()
                var feedArray = ArrayList<Feed>()
                var medicationArray = ArrayList<Medication>()

                val arrBreed = cycleObject.getJSONArray("breeds")
                val breedCount = arrBreed.length()
                if (breedCount > 0) {
                    var i = 0
                    do {
                        // Each element is read as text and parsed again, so an element sent as a
                        // JSON-encoded string is accepted as well as a nested object; the same is
                        // done for vaccines, mortality, culling, feed and medication.
                        val breedObj = JSONObject(arrBreed.getString(i))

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

                        breedArray.add(breed)

                        i++
                    } while (i < breedCount)
                }

                val arrVaccine = cycleObject.getJSONArray("vaccines")
                val vaccineCount = arrVaccine.length()
                if (vaccineCount > 0){
                    var j = 0
                    do {
                        val vaccineObj = JSONObject(arrVaccine.getString(j))
                        val vaccine = Vaccine()
                        vaccine.name = vaccineObj.getString("vaccine_name")
                        vaccine.age = vaccineObj.getInt("administer_age")
                        vaccine.administerRoute = vaccineObj.getString("route_of_administration")
                        vaccine.remark = vaccineObj.getString("remark")

                        vaccineArray.add(vaccine)

                        j++
                    } while (j < vaccineCount)
                }

                // Only id and user_id are read for each broiler in the cycle; the other Broiler
                // fields stay at their defaults.
                val broiArray = cycleObject.getJSONArray("broiler_list")
                val broiCount = broiArray.length()
                if (broiCount > 0){
                    var j = 0
                    do {
                        val broiObj = broiArray.getJSONObject(j)
                        val broi = Broiler()
                        broi.id = broiObj.getInt("id")
                        broi.userId = broiObj.getInt("user_id")

                        broilerArray.add(broi)

                        j++
                    } while (j < broiCount)
                }

                var cycleEndDate = cycleObject.getString("end_date")
                // org.json returns the text null for a JSON null, so an open cycle's end date
                // becomes an empty string rather than the word null.
                if (cycleEndDate == "null"){
                    cycleEndDate = ""
                }

                val arrMortality = cycleObject.getJSONArray("mortality_list")
                val mortCount = arrMortality.length()
                if (mortCount > 0) {
                    var j = 0
                    do {

                        val mortObject = JSONObject(arrMortality.getString(j))
                        val mortality = Mortality()
                        mortality.week = mortObject.getString("week").toInt()
                        mortality.mortality = mortObject.getString("amount").toInt()
                        mortality.acc = mortObject.getString("accumulative").toInt()
                        mortality.rate = mortObject.getString("rate").toDouble()
                        mortality.accRate = mortObject.getString("accumulative_rate").toDouble()
                        mortalityArray.add(mortality)

                        j++
                    } while (j < mortCount)
                }

                val arrCulling = cycleObject.getJSONArray("culling_list")
                val cullCount = arrCulling.length()
                if (cullCount > 0) {
                    var j = 0
                    do {
                        val cullObject = JSONObject(arrCulling.getString(j))
                        val culling = Culling()
                        culling.week = cullObject.getString("week").toInt()
                        culling.culling = cullObject.getString("amount").toInt()
                        culling.accumulative = cullObject.getString("accumulative").toInt()
                        culling.rate = cullObject.getString("rate").toDouble()
                        culling.accumulativeRate = cullObject.getString("accumulative_rate").toDouble()
                        cullingArray.add(culling)

                        j++
                    } while (j < cullCount)
                }

                val arrFeed = cycleObject.getJSONArray("feed_list")
                val feedCount = arrFeed.length()
                if (feedCount > 0){
                    var k = 0
                    do {
                        val feedObject = JSONObject(arrFeed.getString(k))
                        val feed = Feed()
                        feed.id = feedObject.getString("id").toInt()
                        feed.form = feedObject.getString("form")
                        feed.phase = feedObject.getString("phase")
                        feed.source = feedObject.getString("source")
                        // The feed and medication period keys are camelCase, unlike the snake_case
                        // keys elsewhere in the reply.
                        feed.periodFrom = feedObject.getString("periodFrom").toInt()
                        feed.periodTo = feedObject.getString("periodTo").toInt()
                        feedArray.add(feed)

                        k++
                    } while (k < feedCount)
                }

                val arrMed = cycleObject.getJSONArray("medication_list")
                val medCount = arrMed.length()
                if (medCount > 0){
                    var l = 0
                    do {
                        val medObject = JSONObject(arrMed.getString(l))
                        val med = Medication()
                        med.id = medObject.getString("id").toInt()
                        med.medication = medObject.getString("medication")
                        med.periodFrom = medObject.getString("periodFrom").toInt()
                        med.periodTo = medObject.getString("periodTo").toInt()
                        medicationArray.add(med)

                        l++
                    } while (l < medCount)
                }

                val id = cycleObject.getInt("id")
                val code = cycleObject.getString("code")
                // Population is read as a double and truncated, so 1500.7 becomes 1500.
                val population = cycleObject.getDouble("population").toInt()
                val density = cycleObject.getDouble("density")
                val intakeDate = cycleObject.getString("intake_date")

                // Arguments follow the Cycle constructor's order, with houseId from the caller in
                // second place.
                return Cycle(id, houseId, code, population, density, breedArray, vaccineArray, intakeDate, cycleEndDate, broilerArray, mortalityArray, cullingArray, feedArray, medicationArray)
            }
        }
        // Reached only after a NO or EXPIRED reply, since the success branch returns above.
        return Cycle()
    }
}
