/*
 * Main screen after login. It keeps one fragment in the container and keeps the checked bottom
 * item in step with it. When the user is online, it downloads the offline lookup files. Fragments
 * come only from newFragment, and the back-stack listener maps each fragment back through
 * getMenuIndex, so both must use the same numbering. launchActivity and the result callback from
 * onCreate share progressFrame: the overlay stays up until a launched activity returns RESULT_OK.
 */
package com.evtelio.digifarm.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.evtelio.digifarm.R
import com.evtelio.digifarm.fragments.FragmentCustomers
import com.evtelio.digifarm.fragments.FragmentDashboard
import com.evtelio.digifarm.fragments.FragmentReports
import com.evtelio.digifarm.fragments.FragmentSettings
import com.evtelio.digifarm.fragments.FragmentVisits
import com.evtelio.digifarm.fragments.MainActivityFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Main screen: hosts the five MainActivityFragments in R.id.fragment_container, switched by the
 * bottom navigation, whose item order is the fragments' menu index.
 */
class ActivityMain : BaseActivity() {
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var progressFrame: FrameLayout
    private lateinit var loadingText: TextView
    /**
     * Registered in onCreate, before the activity starts, as registerForActivityResult requires.
     * launchActivity therefore works only after onCreate.
     */
    private lateinit var activityLauncher: ActivityResultLauncher<Intent>

    /**
     * Switches the saved mode, then recreates the screen so the fragments show the new one.
     */
    val modeOnClickListener = View.OnClickListener {
        user.isOnline = !user.isOnline
        // The flipped flag is written as JSON before recreate(), so the saved file matches memory
        // when the screen is rebuilt.
        handlerFiles.writeFile(getString(R.string.user_file), Gson().toJson(user))
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.topAppBar))
        progressFrame = findViewById(R.id.progress_frame)
        loadingText = findViewById(R.id.loading_text)
        bottomNavigation = findViewById(R.id.bottom_navigation)

        activityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) progressFrame.visibility = View.GONE
        }

        bottomNavigation.setOnItemSelectedListener { item ->
            // A fragment pushed by the dashboard search is dropped before switching.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // The index is the item's position in the menu, not its id. For example, the third
            // item gives 2, which is FragmentVisits.
            val menuIndex = (0 until bottomNavigation.menu.size()).first { bottomNavigation.menu.getItem(it) == item }
            // replace is used without addToBackStack, so switching tabs never grows the back
            // stack.
            fm.beginTransaction().replace(R.id.fragment_container, newFragment(menuIndex)).commit()
            true
        }
        // After a pop, this re-checks the item of whichever fragment now fills the container. A
        // fragment that is not a MainActivityFragment leaves the selection as it was.
        fm.addOnBackStackChangedListener {
            val fragment = fm.findFragmentById(R.id.fragment_container) as? MainActivityFragment
            if (fragment != null) bottomNavigation.menu.getItem(fragment.getMenuIndex()).isChecked = true
        }
        // On recreation, including the one the mode toggle triggers, the restored fragment stays.
        // Only a fresh start adds the dashboard.
        if (savedInstanceState == null) {
            fm.beginTransaction().replace(R.id.fragment_container, newFragment(0)).commit()
        }

        handlerPermission.getAllNeededPermission(this, 1)
        if (user.isOnline) retrieveOfflineData()
    }

    /**
     * Index 0 and any index outside 1–4 give the dashboard.
     */
    private fun newFragment(menuIndex: Int): Fragment = when (menuIndex) {
        1 -> FragmentCustomers.newInstance("")
        2 -> FragmentVisits.newInstance()
        3 -> FragmentReports.newInstance()
        4 -> FragmentSettings.newInstance()
        else -> FragmentDashboard.newInstance()
    }

    /**
     * The loading overlay is shown before launching. Only a RESULT_OK result hides it again.
     */
    fun launchActivity(intent: Intent, text: String) {
        progressFrame.visibility = View.VISIBLE
        loadingText.text = text
        activityLauncher.launch(intent)
        unregisterReceiver()
    }

    /**
     * Downloads the lookup files that the other screens read (general, customers, farms, houses).
     */
    private fun retrieveOfflineData() {
        val url = getString(R.string.server_url) + getString(R.string.server_api) + "retrieve_offline_data.php"
        val postData = JSONObject()
        postData.put("session", user.session)
        postData.put("user_id", user.id)
        // The request and the file writes run on the IO dispatcher. The toast and the logout are
        // posted back to the UI thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost(url, postData)
            // result[0] is a status word. "NO" shows the timeout toast, "EXPIRED" logs out, and
            // anything else is read as success with JSON in result[1].
            if (result[0] == "NO") {
                runOnUiThread { handlerAlert.setToast(getString(R.string.connection_timeout_message)) }
            } else if (result[0] == "EXPIRED") {
                runOnUiThread { logout(true) }
            } else {
                val data = JSONObject(result[1])
                // The files are written in order. A reply missing a later key throws from
                // getJSONArray after the earlier files are already written.
                handlerFiles.writeFile(getString(R.string.general_file), data.getJSONObject("general").toString())
                handlerFiles.writeFile(getString(R.string.customers_file), data.getJSONArray("customers").toString())
                handlerFiles.writeFile(getString(R.string.farms_file), data.getJSONArray("farms").toString())
                handlerFiles.writeFile(getString(R.string.houses_file), data.getJSONArray("houses").toString())
            }
        }
    }
}
