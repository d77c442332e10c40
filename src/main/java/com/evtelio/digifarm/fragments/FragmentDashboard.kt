/*
 * Shows a dashboard of record counts read from the app's private file storage: visits dated today,
 * plus draft, pending and uploaded entries, and a card that switches the working mode.
 * onCreateView binds the views, builds the handlers and takes the user from the host, which must
 * be an ActivityMain. onResume rebuilds every card, so the counts follow file changes made while
 * another screen was in front. Each count card gathers matching file names into a list, and its
 * click listener hands that list to ActivityEntries with a category label. The search bar sends
 * its text to FragmentCustomers when Done is pressed, and it is hidden when the user is offline.
 */
package com.evtelio.digifarm.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityEntries
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.User
import com.evtelio.digifarm.utils.CounterCard
import com.evtelio.digifarm.utils.MenuCard
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FragmentDashboard : Fragment(),
    MainActivityFragment {

    /**
     * All lateinit fields are assigned in onCreateView and read later in onResume and in click
     * listeners, which the fragment lifecycle always runs after view creation.
     */
    private lateinit var ctx: Context
    private lateinit var hostActivity: Activity
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerAlert: HandlerAlert
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var searchLayout: LinearLayout
    private lateinit var searchBar: EditText
    private lateinit var visitCard: CounterCard
    private lateinit var draftCard: MenuCard
    private lateinit var modeCard: MenuCard
    private lateinit var uploadCard: MenuCard
    private lateinit var unuploadCard: MenuCard

    /**
     * Its isOnline flag decides whether the search bar is shown and which title the mode card
     * gets.
     */
    private lateinit var user: User

    companion object {
        fun newInstance(): FragmentDashboard {
            return FragmentDashboard()
        }
    }

    override fun getMenuIndex(): Int {
        return 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // A null parent means layout params on the XML root are not resolved against a container;
        // the fragment manager attaches the view afterwards.
        val rootView = inflater.inflate(R.layout.fragment_dashboard, null)

        ctx = requireContext()
        hostActivity = requireActivity()
        searchLayout = rootView.findViewById(R.id.search_layout)

        // UI of fragment_dashboard
        searchBar = rootView.findViewById(R.id.dashboard_searchbar)
        visitCard = rootView.findViewById(R.id.visit_card)
        draftCard = rootView.findViewById(R.id.draft_card)
        modeCard = rootView.findViewById(R.id.mode_card)
        unuploadCard = rootView.findViewById(R.id.unupload_card)
        uploadCard = rootView.findViewById(R.id.upload_card)

        // Handlers
        handlerUtilities = HandlerUtilities(ctx, hostActivity)
        handlerAlert = HandlerAlert(ctx, hostActivity)
        handlerFiles = HandlerFiles(ctx, hostActivity)

        // Get user profile
        user = (hostActivity as ActivityMain).user

        // Init
        (hostActivity as ActivityMain).supportActionBar?.title = getString(R.string.dashboard)
        // This runs once per view creation, so visibility reflects isOnline at that moment.
        if (!user.isOnline) setOffline()

        // View click listener
        rootView.setOnTouchListener { v, _ ->
            v.performClick()
            handlerUtilities.hideKeyboard()
            searchBar.clearFocus()
            true
        }

        // Search bar
        searchBar.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus()
                // The text is read before the next line clears it; reversing the order would
                // search for an empty string.
                toCustomerFragment(searchBar.text.toString())
                v.text = ""
            }
            // Returning false leaves the editor action unconsumed, so default handling still runs
            // after the search starts.
            false
        }

        return rootView
    }

    //
    // This function call all card initialized function
    //
    private fun initCards() {
        // Debug
        logFiles()

        // Card initialization
        initVisitCard()
        // Each card scans the broiler folder again on its own, so the counts are rebuilt on every
        // resume.
        initDraftCard()
        initModeCard()
        initUnuploadCard()
        initUploadedCard()
    }

    //
    // This function log stored files
    //
    private fun logFiles() {
        // Only top-level entries are listed; directories are expanded one level and each child is
        // logged with its size from HandlerFiles.
        for (fileName in ctx.fileList()) {
            if (handlerFiles.isDirectory(fileName)) {
                for (file in handlerFiles.listFiles(fileName)) {
                    Log.d("Files", "$fileName/$file\t\t${handlerFiles.checkFileSize("$fileName/$file")}")
                }
            }
            else {
                Log.d("Files", fileName)
            }
        }
    }

    //
    // This function display number of broiler visits recorded today
    //
    private fun initVisitCard() {
        visitCard.setTitle(getString(R.string.visit_day_today))
        visitCard.setDesc(getString(R.string.card_today_desc))

        // Formats today in the device's default locale and time zone. The visit matches if
        // dateOfVisit contains this string anywhere, so a stored value with a time after the date
        // still counts.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val currentDate = dateFormat.format(Calendar.getInstance().time)
        val visitToday = arrayListOf<String>()
        for (folderName in ctx.fileList()) {
            // Only the entry named like the broiler folder is searched; other top-level files and
            // folders are ignored.
            if (folderName == getString(R.string.broiler_folder)) {
                for (fileName in handlerFiles.listFiles(folderName)) {
                    val broilerJson = handlerFiles.readFile(folderName, fileName)
                    // Empty files are skipped before parsing. Malformed JSON makes Gson throw, and
                    // that is not caught here.
                    if (broilerJson != "") {
                        val broilerObj = Gson().fromJson(broilerJson, Broiler::class.java)
                        if (broilerObj.dateOfVisit.contains(currentDate)) {
                            visitToday.add(fileName)
                        }
                    }
                }
            }
        }
        // The count is the size of the list that the click listener later sends as the "Entries"
        // extra. An ArrayList goes through the Serializable overload of putExtra.
        visitCard.setNumber(visitToday.size.toString())
        Log.d("Files", "Visits today: $visitToday")
        // The listener captures this call's list, so it opens the entries found at the most recent
        // resume.
        visitCard.setOnClickListener {
            val intent = Intent(ctx, ActivityEntries::class.java)
            intent.putExtra("Entries", visitToday)
            intent.putExtra("Category", "Today")
            (hostActivity as BaseActivity).startActivity(intent)
        }
    }

    //
    // This function display total number of Draft file found into broiler folder
    //
    private fun initDraftCard() {
        draftCard.setTitle(getString(R.string.card_draft_title))
        draftCard.setImage(R.drawable.card2)

        val draftFileList = arrayListOf<String>()
        for (fileName in handlerFiles.listFiles(getString(R.string.broiler_folder))) {
            // Files are classified only by name suffix. The suffixes Draft, Unupload and Uploaded
            // cannot both end one name, so each file counts on at most one of these cards.
            if (fileName.endsWith("Draft")) {
                draftFileList.add(fileName)
            }
        }
        draftCard.setNumber(draftFileList.size.toString())
        Log.d("Files", "Draft found: $draftFileList")
        draftCard.setOnClickListener {
            val intent = Intent(ctx, ActivityEntries::class.java)
            intent.putExtra("Entries", draftFileList)
            intent.putExtra("Category", "Draft")
            (hostActivity as BaseActivity).startActivity(intent)
        }
    }

    //
    // This function display current working mode of application
    //
    private fun initModeCard() {
        // There is no count for this card. The title and icon show the mode it switches to: an
        // online user sees the offline mode, and an offline user sees the online mode.
        modeCard.setNumber("")

        modeCard.setImage(R.drawable.card4)
        if (user.isOnline) {
            modeCard.setTitle(getString(R.string.offline_mode))
            modeCard.setIcon(R.drawable.icon_offline)
        }
        else {
            modeCard.setTitle(getString(R.string.online_mode))
            modeCard.setIcon(R.drawable.icon_online)
        }
        // Switching is delegated to the listener that ActivityMain exposes.
        modeCard.setOnClickListener((hostActivity as ActivityMain).modeOnClickListener)
    }

    //
    // This function display total number of Unupload file found into broiler folder
    //
    private fun initUnuploadCard() {
        unuploadCard.setTitle(getString(R.string.card_pending_title))
        unuploadCard.setImage(R.drawable.card4)

        val unuploadFileList = arrayListOf<String>()
        for (fileName in handlerFiles.listFiles(getString(R.string.broiler_folder))) {
            // "Uploaded" does not end with "Unupload", so uploaded files are not counted here.
            if (fileName.endsWith("Unupload")) {
                unuploadFileList.add(fileName)
            }
        }
        unuploadCard.setNumber(unuploadFileList.size.toString())
        Log.d("Files", "Unupload found: $unuploadFileList")
        unuploadCard.setOnClickListener {
            val intent = Intent(ctx, ActivityEntries::class.java)
            intent.putExtra("Entries", unuploadFileList)
            intent.putExtra("Category", "Unupload")
            (hostActivity as BaseActivity).startActivity(intent)
        }
    }

    //
    // This function display total number of Uploaded file found into broiler folder
    //
    private fun initUploadedCard() {
        uploadCard.setTitle(getString(R.string.card_uploaded_title))
        uploadCard.setImage(R.drawable.card2)

        val uploadedFileList = arrayListOf<String>()
        for (fileName in handlerFiles.listFiles(getString(R.string.broiler_folder))) {
            // Same scan as the other file cards, using the "Uploaded" suffix.
            if (fileName.endsWith("Uploaded")) {
                uploadedFileList.add(fileName)
            }
        }
        uploadCard.setNumber(uploadedFileList.size.toString())
        Log.d("Files", "Uploaded found: $uploadedFileList")
        uploadCard.setOnClickListener {
            val intent = Intent(ctx, ActivityEntries::class.java)
            intent.putExtra("Entries", uploadedFileList)
            intent.putExtra("Category", "Uploaded")
            (hostActivity as BaseActivity).startActivity(intent)
        }
    }

    //
    // This function navigate to FragmentCustomers and do customer name search
    //
    private fun toCustomerFragment(customerName: String) {
        val fragment = FragmentCustomers.newInstance(customerName)
        // activity is nullable, so if the fragment is detached the safe calls turn the whole
        // transaction into a no-op.
        val ft = activity?.supportFragmentManager?.beginTransaction()
        ft?.replace(R.id.fragment_container, fragment, "customer")
        // Adding to the back stack lets Back return to this dashboard, whose onResume then
        // recounts the cards.
        ft?.addToBackStack("customer")
        ft?.commit()
    }

    //
    // This function hide search bar when user is on offline
    //
    private fun setOffline() {
        // INVISIBLE keeps the bar's layout space, so the cards below do not move up as they would
        // with GONE.
        searchLayout.visibility = View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Cards are rebuilt here instead of in onCreateView so the counts are refreshed each time
        // the fragment comes back to the front.
        initCards()
    }
}
