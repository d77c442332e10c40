/*
 * Loads the signed-in user's customers from the server and shows them in a TabCustomers child
 * fragment, with a search bar filled from the fragment's "search" argument. onCreateView binds the
 * views and handlers and reads the user from the host ActivityMain. It then calls
 * populateCustomers only when the network is connected; otherwise it asks the activity for its
 * connection-lost dialog. populateCustomers posts the session and user id on an IO coroutine,
 * parses the JSON reply into Customer objects and swaps the tab in on the UI thread. A failed or
 * malformed reply shows a toast and goes back, and an expired session logs out.
 */
package com.evtelio.digifarm.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerApi
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Customer
import com.evtelio.digifarm.profiles.User
import com.evtelio.digifarm.tabs.TabCustomers
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class FragmentCustomers : Fragment(), MainActivityFragment {

    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerAlert: HandlerAlert
    private lateinit var user: User

    lateinit var chipGroup: ChipGroup
    /**
     * Holds the search bar text as set in onCreateView and again at each onResume.
     */
    lateinit var search: String
    private lateinit var fm: FragmentManager
    lateinit var searchBar: TextInputEditText
    private lateinit var viewPager: LinearLayout
    lateinit var noItemFrame: FrameLayout
    private lateinit var progressFrame: FrameLayout

    override fun getMenuIndex(): Int = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // With a null parent the root's layout_* attributes from the XML are not applied against
        // the container.
        val v: View = inflater.inflate(R.layout.fragment_customers, null)
        ctx = requireContext()
        activity = requireActivity()
        handlerApi = HandlerApi(ctx, activity)
        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerAlert = HandlerAlert(ctx, activity)
        // The cast throws unless the host is an ActivityMain, and the user is read once here for
        // the request.
        user = (activity as ActivityMain).user
        // The child manager nests TabCustomers inside this fragment, so the tab goes away with it.
        fm = childFragmentManager

        //references from xml
        chipGroup = v.findViewById(R.id.chip_group)
        searchBar = v.findViewById(R.id.customer_searchbar)
        viewPager = v.findViewById(R.id.viewpager)
        noItemFrame = v.findViewById(R.id.no_item_frame)
        progressFrame = v.findViewById(R.id.progress_frame)

        searchBar.setText(arguments?.getString("search").toString())
        search = searchBar.text.toString()

        // With no network nothing is requested, so the progress and no-item frames keep their
        // layout defaults.
        if (handlerUtilities.isNetworkConnected())
            populateCustomers()
        else (activity as ActivityMain).connectionLostDialog()

        (activity as ActivityMain).supportActionBar?.setTitle(getString(R.string.customer_list))

        return v
    }

    private fun populateCustomers() {
        // Shows the spinner and empties the container before the request, so stale content is not
        // visible while loading.
        progressFrame.visibility = View.VISIBLE
        viewPager.removeAllViews()
        val urlStr = (resources.getString(R.string.server_url)
                + resources.getString(R.string.server_api)
                + "retrieve_all_customers.php")
        val postData = JSONObject()
        postData.put("session", user.session)
        postData.put("user_id", user.id)
        // lifecycleScope cancels the request when the fragment is destroyed; views and the
        // activity are touched only inside runOnUiThread blocks.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost(urlStr, postData)
            // result[0] is a status: "NO" means the request failed, "EXPIRED" means the session is
            // no longer valid, and anything else means result[1] holds the body.
            if (result[0] == "NO") {
                activity.runOnUiThread {
                    handlerAlert.setToast(activity.getString(R.string.connection_timeout_message))
                    activity.onBackPressed()
                }
            } else if (result[0] == "EXPIRED") {
                activity.runOnUiThread {
                    (activity as BaseActivity).logout(true)
                }
            } else try {
                val contentStr = result[1]
                // org.json throws on malformed content or on any missing key below, so one
                // incomplete customer fails the whole list, as a failed request does.
                val jsonObject = JSONObject(contentStr)
                val customerArray = jsonObject.getJSONArray("customers")
                val tempArray = ArrayList<Customer>()
                // A do-while runs at least once, so the length must be checked first; with 0
                // customers getJSONObject(0) would throw. With 3 customers i takes 0, 1 and 2, and
                // the loop stops when i reaches 3.
                customerArray.length().apply {
                    if (this > 0) {
                        var i = 0
                        do {
                            val custObject = customerArray.getJSONObject(i++)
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
                            // Only farm names are kept, one string per array entry, using the same
                            // guarded do-while as the customer loop.
                            val farmArr = custObject.getJSONArray("farms")
                            val farmNameList = ArrayList<String>()
                            farmArr.length().apply {
                                if (this > 0) {
                                    var n = 0
                                    do {
                                        farmNameList.add(farmArr.getString(n++))
                                    } while (n < this)
                                }
                            }
                            customer.farms = farmNameList
                            tempArray.add(customer)
                        } while (i < this)
                    }
                }
                // The list is built on the IO thread and is only handed over here on the UI
                // thread.
                activity.runOnUiThread {
                    val transaction = fm.beginTransaction()
                    transaction.replace(viewPager.id, TabCustomers().newInstance(tempArray))
                    // This variant does not throw if the state was saved while the request was in
                    // flight, at the cost of the change being lost on restore.
                    transaction.commitAllowingStateLoss()
                    // An empty list still installs a tab, but the no-item frame is shown over it.
                    noItemFrame.visibility = if (customerArray.length() > 0) View.GONE else View.VISIBLE
                    progressFrame.visibility = View.GONE
                }
            } catch (e: JSONException) {
                activity.runOnUiThread {
                    handlerAlert.setToast(activity.getString(R.string.connection_timeout_message))
                    activity.onBackPressed()
                }
            }
        }
    }

    companion object {
        /**
         * The stored "search" value is what onCreateView writes into the search bar.
         */
        fun newInstance(search: String): FragmentCustomers {
            val fragment = FragmentCustomers()
            val args = Bundle()
            args.putString("search", search)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onCreateView, so search picks up any edits the user made to the bar
        // since creation.
        search = searchBar.text.toString()
    }
}
