/*
 * Shows one customer's details, passed in through the launching intent, and loads that customer's
 * farms from the server into a fragment. onCreate binds the views, fills in the header and wires
 * up the search bar; both onResume and the search bar's done action call populateFarms.
 * populateFarms posts the session, user id and customer id on an IO coroutine and switches back to
 * the UI thread for every view change. A "NO" status or an unparsable body shows a timeout toast
 * and leaves the screen, and "EXPIRED" logs out. Otherwise each farm object becomes a Farm, and
 * the list goes to a TabFarms fragment that replaces the container's contents.
 */
package com.evtelio.digifarm.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.FarmRecyclerViewAdapter.FarmArrayList
import com.evtelio.digifarm.handlers.HandlerApi
import com.evtelio.digifarm.profiles.Customer
import com.evtelio.digifarm.profiles.Farm
import com.evtelio.digifarm.tabs.TabFarms
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class ActivityCustomer: BaseActivity() {
    /**
     * Read from the "Customer" extra in onCreate, where the cast throws if the extra is missing or
     * is not a Customer; its id is sent with each request and copied onto every loaded farm.
     */
    lateinit var customer: Customer

    private lateinit var custNameTextView:TextView
    private lateinit var custAddressTextView:TextView
    private lateinit var custContactTextView:TextView
    private lateinit var custAltContactLayout:LinearLayout
    private lateinit var custAltContactTextView:TextView
    private lateinit var custCompanyTextView:TextView
    private lateinit var progressFrame:FrameLayout

    lateinit var searchBar:TextInputEditText
    /**
     * Holds the text last committed with the done action or present in the bar at resume, and
     * starts out empty.
     */
    lateinit var search:String
    private lateinit var viewPager:LinearLayout
    /**
     * Shown only when a successful response holds an empty farms array.
     */
    lateinit var noItemFrame:FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)

        handlerApi = HandlerApi(this, this)

        customer = intent.getSerializableExtra("Customer") as Customer

        custNameTextView = findViewById(R.id.cust_name)
        custAddressTextView = findViewById(R.id.cust_address)
        custContactTextView = findViewById(R.id.cust_contact)
        custAltContactLayout = findViewById(R.id.cust_alt_contact_layout)
        custAltContactTextView = findViewById(R.id.cust_alt_contact)
        custCompanyTextView = findViewById(R.id.cust_company_name)

        searchBar = findViewById(R.id.farm_searchbar)

        viewPager = findViewById(R.id.viewpager)
        noItemFrame = findViewById(R.id.no_item_frame)
        progressFrame = findViewById(R.id.progress_frame)

        search = ""   // searchbar default value

        //toolbar
        val toolbar = findViewById<Toolbar>(R.id.topAppBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        custNameTextView.text = customer.name
        custAddressTextView.text = customer.address
        // Only the main contact gets a "-" placeholder; an empty alternate contact hides its whole
        // row instead.
        custContactTextView.text = if(customer.contact.isEmpty()) "-" else customer.contact
        custAltContactTextView.text = customer.contactAlt
        custCompanyTextView.text = customer.companyName

        if(customer.contactAlt.isEmpty()) {
            custAltContactLayout.visibility = View.GONE
        }


        // The listener returns false in every case, so the keyboard's default handling of the
        // action still runs after the reload starts.
        searchBar.setOnEditorActionListener { v, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                //clear focus from editText
                v.clearFocus()
                search = v.text.toString()
                populateFarms()
            }
            false
        }

    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            @Suppress("DEPRECATION")
            onBackPressed()     // toolbar's back button
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
    private fun populateFarms() {
        progressFrame.visibility = View.VISIBLE

        // Old farm views are cleared before the request, so stale rows are not shown while the new
        // list loads.
        viewPager.removeAllViews()

        val urlStr = resources.getString(R.string.server_url) +
                resources.getString(R.string.server_api) +
                "retrieve_farms.php"

        val postData = JSONObject()
        postData.put("session", user.session)
        postData.put("user_id", user.id)
        postData.put("customer_id", customer.id)

        // lifecycleScope cancels this coroutine when the activity is destroyed; every view change
        // inside it is posted with runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost(urlStr, postData)

            // The first element is a status: "NO" means the connection failed and "EXPIRED" means
            // the session has expired. Any other value counts as success, with the response body
            // in the second element.
            if(result[0] == "NO") {
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    @Suppress("DEPRECATION")
                    onBackPressed()
                }
            } else if(result[0] == "EXPIRED") {
                runOnUiThread{
                    logout(true)
                }
            } else try {
                val contentStr = result[1]
                // A malformed body or any missing key below throws JSONException, which is handled
                // as a failed request.
                val jsonObject = JSONObject(contentStr)

                val farmArray = jsonObject.getJSONArray("farms")
                val tempArray = ArrayList<FarmArrayList>()

                for (i in 0 until farmArray.length()) {
                    val farmObject = farmArray.getJSONObject(i)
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
                    // The customer id comes from this screen's customer, not from the response.
                    farm.customerId = customer.id

                    tempArray.add(FarmArrayList(farm))
                }

                runOnUiThread {
                    val fragment = TabFarms().newInstance(tempArray)
                    fm.beginTransaction()
                        .replace(viewPager.id, fragment)
                        .commitAllowingStateLoss()

                    // For example, a response with 3 farms hides the empty-state frame, while one
                    // with 0 farms shows it over the empty fragment.
                    if (farmArray.length() > 0) {
                        noItemFrame.visibility = View.GONE
                    } else {
                        noItemFrame.visibility = View.VISIBLE
                    }

                    // The progress frame is hidden only on this success path; on the failure paths
                    // the activity is closed instead.
                    progressFrame.visibility = View.GONE
                }
            } catch (e: JSONException) {
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    @Suppress("DEPRECATION")
                    onBackPressed()
                }
            }
        }
    }
    override fun onResume() {
        super.onResume()

        // onResume runs after onCreate on first display and again on every return to this screen,
        // so the farm list reloads each time and the text currently in the bar is kept.
        search = searchBar.text.toString()  //keep the current search text

        if(handlerUtilities.isNetworkConnected()) {
            populateFarms()
        } else {
            // When offline, no request is made and the progress frame is left unchanged.
            connectionLostDialog()
        }
    }
}
