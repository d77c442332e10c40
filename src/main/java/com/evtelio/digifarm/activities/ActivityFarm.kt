/*
 * Shows one farm's details taken from the launching intent, lets the user dial its contact or open
 * its location in a map app, and reloads its houses from the server whenever the screen resumes.
 * onCreate reads the Farm and Customer extras, binds the views and wires both buttons. onResume
 * checks connectivity and calls populateHouses, which posts session, user and farm ids on an IO
 * coroutine. It then builds House objects with their previous cycles and type names resolved from
 * a local general file, and finally swaps a TabHouses fragment into the container on the UI
 * thread. A failed request or unparsable reply shows a toast and leaves the screen, and an
 * "EXPIRED" status logs the user out.
 */
package com.evtelio.digifarm.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.HouseRecyclerViewAdapter
import com.evtelio.digifarm.handlers.HandlerApi
import com.evtelio.digifarm.profiles.Customer
import com.evtelio.digifarm.profiles.Cycle
import com.evtelio.digifarm.profiles.Farm
import com.evtelio.digifarm.profiles.House
import com.evtelio.digifarm.tabs.TabHouses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class ActivityFarm : BaseActivity() {

    /**
     * Set only in onCreate from intent extras, so reading either field before onCreate throws.
     */
    lateinit var farm: Farm
    lateinit var customer: Customer

    private lateinit var farmNameTextView: TextView
    private lateinit var farmAddressTextView: TextView
    private lateinit var farmContactTextView: TextView
    private lateinit var farmCodeTextView: TextView
    private lateinit var farmWaterTextView: TextView
    private lateinit var farmElecTextView: TextView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var progressFrame: FrameLayout
    private lateinit var viewPager: LinearLayout
    private lateinit var callBtn: Button
    private lateinit var locationBtn: Button

    private var houseArrayList = ArrayList<HouseRecyclerViewAdapter.HouseArrayList>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_farm)
        // Assigned here because onResume, which always runs after onCreate, reaches populateHouses
        // and uses this handler there.
        handlerApi = HandlerApi(this@ActivityFarm, this)
        farmNameTextView = this.findViewById(R.id.farm_name)
        farmAddressTextView = this.findViewById(R.id.farm_address)
        farmContactTextView = this.findViewById(R.id.farm_contact)
        farmCodeTextView = this.findViewById(R.id.farm_site_code)
        farmWaterTextView = this.findViewById(R.id.farm_water_source)
        farmElecTextView = this.findViewById(R.id.farm_elec_source)
        viewPager = this.findViewById(R.id.viewpager)
        noItemFrame = this.findViewById(R.id.no_item_frame)
        progressFrame = this.findViewById(R.id.progress_frame)
        callBtn = this.findViewById(R.id.call_btn)
        locationBtn = this.findViewById(R.id.location_btn)
        houseArrayList = ArrayList()

        val topAppBar = findViewById<Toolbar>(R.id.topAppBar)
        setSupportActionBar(topAppBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Both casts throw if the launching intent lacks the extra or carries another type, so
        // every caller must put "Farm" and "Customer".
        farm = intent.getSerializableExtra("Farm") as Farm
        customer = intent.getSerializableExtra("Customer") as Customer

        farmNameTextView.text = farm.name
        farmAddressTextView.text = farm.address
        // An empty contact shows "-" here, and the call button checks the same empty value before
        // dialing.
        farmContactTextView.text = farm.contact.ifEmpty { "-" }
        farmCodeTextView.text = farm.code
        farmWaterTextView.text = farm.waterSource
        farmElecTextView.text = farm.electricSource

        callBtn.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in, and does not place the
            // call.
            if (farm.contact.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + farm.contact))
                startActivity(intent)
            } else handlerAlert.setToast(getString(R.string.no_contact_message))
        }
        locationBtn.setOnClickListener {
            // Location is read as "lat,lng": "1.35,103.8" gives lat "1.35" and lng "103.8". An
            // empty location splits to [""], so coordinate[0] exists, lng falls back to "", and
            // the toast is shown.
            val coordinate = farm.location.split(",")
            val lat = coordinate[0]
            val lng = coordinate.getOrElse(1) { "" }
            if (lat.isEmpty() && lng.isEmpty()) handlerAlert.setToast(getString(R.string.no_coordinates_message))
            else {
                // Builds a URI such as "geo:1.35,103.8?q=1.35,103.8(Farm A)", where the text in
                // parentheses is the label map apps show on the pin.
                val googleMapIntentUri = Uri.parse(
                    "geo:"
                            + farm.location
                            + "?q="
                            + farm.location
                            + "("
                            + farm.name
                            + ")"
                )
                val intent = Intent(Intent.ACTION_VIEW, googleMapIntentUri)
                // Restricting the intent to one package means startActivity throws
                // ActivityNotFoundException when that app is not installed, which the catch below
                // turns into a toast.
                intent.setPackage(getString(R.string.google_map))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    handlerAlert.setToast(getString(R.string.google_map_error))
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow enabled in onCreate behaves the same as the back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun populateHouses() {
        // The spinner is shown and old fragment views are cleared before the request, and the
        // spinner is hidden again only on the success path.
        progressFrame.visibility = View.VISIBLE
        viewPager.removeAllViews()
        val urlStr: String = getString(R.string.server_url) + getString(R.string.server_api) + "retrieve_houses.php"
        val postData = JSONObject()
        postData.put("session", user.session)
        postData.put("user_id", user.id)
        postData.put("farm_id", farm.id)
        // The network call and file reads run on the IO dispatcher, and lifecycleScope cancels the
        // job when the activity is destroyed. Every view change below is posted back through
        // runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost(urlStr, postData)
            // Element 0 of the result is a status: "NO" means the request failed, "EXPIRED" means
            // the session ended, and anything else is expected to carry the JSON body in element
            // 1.
            if (result[0] == "NO") {
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    onBackPressed()
                }
            } else if (result[0] == "EXPIRED") {
                runOnUiThread { logout(true) }
            } else try {
                val contentStr = result[1]
                val jsonObject = JSONObject(contentStr)
                val houseArray = jsonObject.getJSONArray("houses")
                val tempArray = ArrayList<HouseRecyclerViewAdapter.HouseArrayList>()
                for (i in 0 until houseArray.length()) {

                    val houseObject = houseArray.getJSONObject(i)
                    val house = House()

                    house.id = houseObject.getInt("id")
                    house.code = houseObject.getString("code")
                    house.name = houseObject.getString("name")
                    house.dimension = houseObject.getDouble("dimension")
                    // String flags become booleans: only the exact value "YES" gives true.
                    house.sprinkles = houseObject.getString("sprinkles") == "YES"
                    house.orientation = houseObject.getString("orientation")
                    // The house takes its farm id from this activity's farm, not from the
                    // response.
                    house.farmId = farm.id.toInt()
                    house.onGoingCycle = houseObject.getString("ongoing_cycle") == "YES"

                    val previousCycles = houseObject.getJSONArray("previous_cycles")
                    // An empty "previous_cycles" array leaves the house with an empty list.
                    var previousCycleList = ArrayList<Cycle>()

                    for (j in 0 until previousCycles.length()) {
                        val previousCycle = previousCycles.getJSONObject(j)
                        val cycle = Cycle()

                        cycle.id = previousCycle.getInt("id")
                        cycle.code = previousCycle.getString("code")
                        cycle.intakeDate = previousCycle.getString("intake_date")
                        cycle.endDate = previousCycle.getString("end_date")

                        previousCycleList.add(cycle)
                    }

                    house.previousCycles = previousCycleList

                    val houseTypeCode = houseObject.getString("type")
                    val floorTypeCode = houseObject.getString("floor_type")
                    val roofTypeCode = houseObject.getString("roof_type")

                    // Reads the local JSON holding the HOUSE_TYPE, FLOOR_TYPE and ROOF_TYPE
                    // arrays, each mapping a code to a display name.
                    val generalStr = handlerFiles.readFile(getString(R.string.general_file))
                    val generalObj = JSONObject(generalStr)

                    val houseArr = generalObj.getJSONArray("HOUSE_TYPE")
                    val floorArr = generalObj.getJSONArray("FLOOR_TYPE")
                    val roofArr = generalObj.getJSONArray("ROOF_TYPE")

                    // These loops never break, so if a code appears twice in a lookup array, the
                    // last matching name wins.
                    for (j in 0 until houseArr.length()) {
                        val houseObj = houseArr.getJSONObject(j)
                        if (houseTypeCode == houseObj.getString("code")) house.type = houseObj.getString("name")
                    }
                    for (j in 0 until floorArr.length()) {
                        val floorObj = floorArr.getJSONObject(j)
                        if (floorTypeCode == floorObj.getString("code")) house.floorType = floorObj.getString("name")
                    }
                    for (j in 0 until roofArr.length()) {
                        val roofObj = roofArr.getJSONObject(j)
                        if (roofTypeCode == roofObj.getString("code")) house.roofType = roofObj.getString("name")
                    }

                    // No matching name found: derive a readable one from the code, e.g. "OPEN_SIDED" -> "Open Sided"
                    if (house.type.isEmpty())
                        // Each part is lowercased before its first letter is capitalized, so mixed
                        // input like "deep_LITTER" still becomes "Deep Litter".
                        house.type = houseObject.getString("type").split("_").joinToString(" ") {
                            it.lowercase().replaceFirstChar { ch -> ch.uppercase() }
                        }
                    if (house.floorType.isEmpty())
                        house.floorType = houseObject.getString("floor_type").split("_").joinToString(" ") {
                            it.lowercase().replaceFirstChar { ch -> ch.uppercase() }
                        }
                    if (house.roofType.isEmpty())
                        house.roofType = houseObject.getString("roof_type").split("_").joinToString(" ") {
                            it.lowercase().replaceFirstChar { ch -> ch.uppercase() }
                        }

                    tempArray.add(HouseRecyclerViewAdapter.HouseArrayList(house))
                }
                runOnUiThread {
                    // The new fragment replaces whatever the container holds, so repeated resumes
                    // do not stack lists.
                    val fragment = TabHouses().newInstance(tempArray)
                    val ft = fm.beginTransaction()
                    ft.replace(viewPager.id, fragment)
                    // The coroutine may finish after the activity has saved its state.
                    // commitAllowingStateLoss avoids the exception a plain commit would throw
                    // then, at the cost of this change possibly being lost.
                    ft.commitAllowingStateLoss()
                    // An empty house array shows the no-item frame while the empty fragment stays
                    // attached.
                    if (houseArray.length() > 0) noItemFrame.visibility = View.GONE else noItemFrame.visibility = View.VISIBLE
                    progressFrame.visibility = View.GONE
                }
            } catch (e: JSONException) {
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    onBackPressed()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just the first, so the house list is refetched each time the
        // user returns to this screen.
        if (handlerUtilities.isNetworkConnected()) populateHouses() else connectionLostDialog()
    }
}
