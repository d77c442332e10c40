/*
 * Drives the app under Robolectric as a user would: from the splash screen through login, the PIN
 * screen and the idle lock, then across the main screen's bottom-navigation tabs. Each step is
 * checked by its toast, the next started activity, view visibility or what is left in app storage.
 * The saved user file and the broiler folder under filesDir are the state the screens share, so
 * tests read them back through HandlerFiles and File to see what login, logout and mode switches
 * wrote. Every test except the login one starts with logIn, and a FarmServer on port 8089 answers
 * the app's calls.
 */
package com.evtelio.digifarm

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.activities.ActivityCrash
import com.evtelio.digifarm.activities.ActivityEntries
import com.evtelio.digifarm.activities.ActivityLogin
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.activities.ActivitySplash
import com.evtelio.digifarm.fragments.FragmentCrash
import com.evtelio.digifarm.fragments.FragmentCustomers
import com.evtelio.digifarm.fragments.FragmentPin
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.User
import com.evtelio.digifarm.utils.LockService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import farmserver.FarmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Start, login, PIN lock and the main screen's dashboard, reports and settings, run as a user runs them. */
class MainJobsTest : AppTest() {

    /** The user granted ActivityMain's permission request on the first run, so no request comes between the screens. */
    @Before
    fun permissionsGranted() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * A new HandlerFiles is built on each access, backed by a bare Activity rather than any screen
     * under test.
     */
    private val files get() = HandlerFiles(app, Robolectric.buildActivity(Activity::class.java).get())
    /**
     * Parses the user file that login writes with Gson; the logout checks expect null once that
     * file no longer holds a user.
     */
    private fun savedUser(): User? = Gson().fromJson(files.readFile(app.getString(R.string.user_file)), User::class.java)
    /**
     * The folder that holds entry files, named date-time-category, e.g. 20250101-101010-Unupload.
     */
    private fun broilerFolder() = File(app.filesDir, app.getString(R.string.broiler_folder))

    /**
     * Clears the active network so the app's connectivity checks find no connection; the login
     * test puts a connected Wi-Fi network back by hand.
     */
    private fun networkOff() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * setup() takes the splash through create, start and resume, then idle(2500) gives its routing
     * time to open the next screen or to close before the caller asserts.
     */
    private fun launch(): ActivitySplash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get().also { idle(2500) }

    /**
     * Null when no PIN screen is showing, which the tests assert after a correct code or when no
     * user is saved.
     */
    private fun pin(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentByTag("pin_fragment") as FragmentPin?

    /** Types [code] on the PIN screen's own keypad ('<' is its delete key), then lets its check run. */
    private fun typePin(activity: FragmentActivity, code: String) {
        // Index i holds digit button i, so a character maps to its key by subtracting '0': '7' -
        // '0' = 7 selects R.id.btn_7.
        val keys = intArrayOf(R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9)
        // For example "1235<4" clicks 1, 2, 3, 5, delete, 4 and leaves 1234.
        for (key in code) pin(activity)!!.requireView().findViewById<View>(if (key == '<') R.id.btn_del else keys[key - '0']).performClick()
        idle(300)
    }

    private fun menu(main: ActivityMain, item: Int) {
        // Setting selectedItemId goes through the navigation view's selection listener as a tap
        // would, and idle() lets the chosen tab's fragment load.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
        idle()
    }

    /**
     * Every card has its own card_num and card_title, so the text is looked up inside the card's
     * view rather than across the whole activity.
     */
    private fun cardNumber(activity: Activity, card: Int) = activity.findViewById<View>(card).findViewById<TextView>(R.id.card_num).text.toString()
    private fun cardTitle(activity: Activity, card: Int) = activity.findViewById<View>(card).findViewById<TextView>(R.id.card_title).text.toString()

    @Test
    fun startRoutesSavedUserToPinOnlineAndOfflineClosesWithNeitherAndPrunesOldUploads() {
        // logIn leaves the saved user that the splash needs before it shows the PIN screen.
        logIn()
        val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        broilerFolder().mkdirs()
        // Names an Uploaded entry dated daysAgo days back at 86400000 ms per day; daysAgo 8 gives
        // the yyyyMMdd of now minus 691200000 ms, followed by -101010-Uploaded.
        fun uploaded(daysAgo: Int) = File(broilerFolder(), day.format(Date(System.currentTimeMillis() - daysAgo * 86400000L)) + "-101010-Uploaded").apply { writeText("") }
        val old = uploaded(8)
        val recent = uploaded(7)

        val online = launch()
        assertTrue(pin(online)!!.isAdded)
        assertTrue(savedUser()!!.isOnline)
        // The 8-day-old entry is gone after start while the 7-day-old one remains, which pins
        // where the splash prunes uploaded entries.
        assertFalse(old.exists())
        assertTrue(recent.exists())

        // Without a network the splash still shows the PIN screen but saves the user with isOnline
        // false, and unlocking opens the main screen with its search bar hidden.
        networkOff()
        val offline = launch()
        assertFalse(savedUser()!!.isOnline)
        typePin(offline, "1234")
        assertEquals(app.getString(R.string.no_network_offline), latestToast())
        assertEquals(View.INVISIBLE, next(offline, ActivityMain::class.java).findViewById<View>(R.id.search_layout).visibility)

        // An empty saved user file counts as none.
        val userFile = File(app.filesDir, app.getString(R.string.user_file))
        // Both cases run with the network still off, so the splash has neither a user nor a
        // connection: no PIN screen, the no-network toast, then the activity finishes.
        for (noUser in listOf({ userFile.writeText("") }, { userFile.delete() })) {
            noUser()
            val neither = launch()
            assertNull(pin(neither))
            assertEquals(app.getString(R.string.no_network_connection), latestToast())
            // The finish is only asserted after a further idle(1000).
            idle(1000)
            assertTrue(neither.isFinishing)
        }
    }

    @Test
    fun logInChecksFieldsShowsServerMessageAndOpensMain() {
        // Built directly with no saved user, so each click below passes through the screen's field
        // and network checks in turn.
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        val button = login.findViewById<TextView>(R.id.login_btn)
        button.performClick()
        assertEquals(app.getString(R.string.empty_username), latestToast())
        networkOff()
        // The username is still empty, yet the toast is about the network, so the connection check
        // runs before the username check.
        button.performClick()
        assertEquals(app.getString(R.string.no_network_connection), latestToast())
        // Restores a connected Wi-Fi network (subtype 0, available, CONNECTED), which the later
        // clicks need to reach the password and server checks.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        login.findViewById<EditText>(R.id.login_email).setText("juan")
        button.performClick()
        // With a username but no password, the empty-password toast shows the username check now
        // passes.
        assertEquals(app.getString(R.string.empty_password), latestToast())
        login.findViewById<EditText>(R.id.login_password).setText("wrong")
        button.performClick()
        // From here the check goes to the server, so the test waits for the toast; the rejection
        // text is a literal string, not an app resource.
        waitUntil { latestToast() == "Wrong username or password." }
        // While serverAnswers("{}") is in effect the app shows its generic login_error; serverBack
        // restores the normal answers before the correct password is tried.
        serverAnswers("{}")
        button.performClick()
        waitUntil { latestToast() == app.getString(R.string.login_error) }
        serverBack()
        login.findViewById<EditText>(R.id.login_password).setText("farm123")
        button.performClick()
        waitUntil { latestToast() == app.getString(R.string.welcome, "Juan Reyes") }
        next(login, ActivityMain::class.java)
        // The saved user file now holds the username that was typed.
        assertEquals("juan", savedUser()!!.username)
    }

    @Test
    fun pinUnlocksToMainRejectsWrongCodeAndLogsOut() {
        logIn()
        val splash = controller(launch()).recreate().get()   // a rotation keeps the PIN screen and what it opens
        typePin(splash, "1111")
        // A wrong code keeps the PIN screen up and shows its error view instead of a toast.
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.pin_error).visibility)
        typePin(splash, "1235<4") // a wrong last digit deleted and typed again
        // The correct code greets the user by the full name saved at login.
        assertEquals(app.getString(R.string.welcome_back, "Juan Reyes"), latestToast())
        next(splash, ActivityMain::class.java)

        val again = launch()
        // Logging out from the PIN screen opens login and removes the saved user, so the next
        // start has no PIN to offer.
        pin(again)!!.requireView().findViewById<View>(R.id.pinLogoutBtn).performClick()
        next(again, ActivityLogin::class.java)
        assertNull(savedUser())
    }

    @Test
    fun idleTimeoutLocksMainUntilTheRightPin() {
        val main = logIn()
        // logIn has started LockService; the test builds the service from that start intent, as
        // Robolectric does not run started services on its own.
        val service = shadowOf(app).nextStartedService
        assertEquals(LockService::class.java.name, service.component!!.className)
        Robolectric.buildService(LockService::class.java, service).create()
        // After idle(61000) the lock's PIN fragment sits on the main screen itself, not on a
        // splash.
        idle(61000)
        val lock = pin(main)!!
        assertEquals(app.getString(R.string.idle_text), lock.requireView().findViewById<TextView>(R.id.title).text.toString())
        typePin(main, "1234")
        // The right code removes the lock fragment and leaves FLAG_KEEP_SCREEN_ON set on the main
        // window.
        assertNull(pin(main))
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun logoutOnExpiredSessionAndFromSettingsClearsUserAndEntries() {
        // waitForLookupFiles lets the first login's lookup download finish before the server is
        // replaced.
        waitForLookupFiles(logIn())
        broilerFolder().mkdirs()
        // Restarting on the same port keeps the URLs the app uses but drops the session issued at
        // login.
        server.stop()
        server = FarmServer.start(8089)
        // The next day the PIN screen opens the main screen, whose lookup download meets the unknown session.
        val expired = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        waitUntil { latestToast() == app.getString(R.string.session_expired_message) }
        next(expired, ActivityLogin::class.java)
        assertNull(savedUser())
        // The session-expired path removes the broiler folder as well as the user file.
        assertFalse(broilerFolder().exists())

        val main = logIn()
        broilerFolder().mkdirs()
        // An entry not yet uploaded is left in place to show that logout from settings, after its
        // confirmation dialog, removes it too.
        File(broilerFolder(), "20250101-101010-Unupload").writeText("")
        menu(main, R.id.menu_settings)
        main.findViewById<View>(R.id.logout_btn).performClick()
        latestDialog().ok()
        next(main, ActivityLogin::class.java)
        assertNull(savedUser())
        assertFalse(broilerFolder().exists())
    }

    @Test
    fun offlineModeSwitchesFromDashboardAndSettingsAndOnConnectionLost() {
        var main = logIn()
        // While online the mode card offers offline_mode; after the tap it offers online_mode.
        assertEquals(app.getString(R.string.offline_mode), cardTitle(main, R.id.mode_card))
        main.findViewById<View>(R.id.mode_card).performClick()
        idle()
        // main is read again from its controller after the switch, so the checks look at the
        // activity the controller now holds.
        main = controller(main).get()
        assertFalse(savedUser()!!.isOnline)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.search_layout).visibility)
        assertEquals(app.getString(R.string.online_mode), cardTitle(main, R.id.mode_card))

        menu(main, R.id.menu_settings)
        // In offline mode the PIN and password change buttons only toast an error.
        main.findViewById<View>(R.id.change_pin_btn).performClick()
        assertEquals(app.getString(R.string.offline_change_pin_error), latestToast())
        main.findViewById<View>(R.id.change_password_btn).performClick()
        assertEquals(app.getString(R.string.offline_change_password_error), latestToast())
        // The settings button's label names the mode it switches to.
        val modeButton = main.findViewById<TextView>(R.id.set_mode_btn)
        assertEquals(app.getString(R.string.activate_online_mode), modeButton.text.toString())
        modeButton.performClick()
        idle()
        main = controller(main).get()
        assertTrue(savedUser()!!.isOnline)

        // With the network gone, opening the customers tab raises a dialog; confirming it switches
        // to offline mode and opens a new main screen with search hidden.
        networkOff()
        menu(main, R.id.menu_customers)
        latestDialog().ok()
        assertFalse(savedUser()!!.isOnline)
        val offline = next(main, ActivityMain::class.java)
        assertEquals(View.INVISIBLE, offline.findViewById<View>(R.id.search_layout).visibility)
    }

    @Test
    fun dashboardCountsEntriesOpensEachCategoryAndSearchesCustomers() {
        val main = logIn()
        // Each card opens ActivityEntries with its Category extra; no entries exist yet, so every
        // list shows its own empty-state text.
        for ((card, category, empty) in listOf(Triple(R.id.visit_card, "Today", R.string.empty_entries_today),
                Triple(R.id.draft_card, "Draft", R.string.empty_entries_draft),
                Triple(R.id.unupload_card, "Unupload", R.string.empty_entries_unupload),
                Triple(R.id.upload_card, "Uploaded", R.string.empty_entries_uploaded))) {
            main.findViewById<View>(card).performClick()
            val entries = next(main, ActivityEntries::class.java)
            assertEquals(category, entries.intent.getStringExtra("Category"))
            assertEquals(View.VISIBLE, entries.findViewById<View>(R.id.no_item_frame).visibility)
            assertEquals(app.getString(empty), entries.findViewById<TextView>(R.id.no_item_text).text.toString())
            // Back from the entries list resumes the main screen.
            controller(main).pause().resume()
        }

        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
        val folder = app.getString(R.string.broiler_folder)
        // The card counts below follow from these four files: Today counts the two dated today
        // (Draft and the first Unupload) = 2, Draft = 1, Unupload counts both Unupload files
        // whatever their date = 2, Uploaded = 1.
        for ((name, date) in listOf("20250101-101010-Draft" to today, "20250101-101011-Unupload" to today,
                "20250101-101012-Unupload" to "2025-01-01", "20250101-101013-Uploaded" to "2025-01-01")) {
            // Each file body is a Gson-serialized Broiler with only dateOfVisit set.
            files.writeFile(folder, name, Gson().toJson(Broiler().apply { dateOfVisit = date }))
        }
        // The cards count again when the main screen resumes.
        controller(main).pause().resume()
        assertEquals("2", cardNumber(main, R.id.visit_card))
        assertEquals("1", cardNumber(main, R.id.draft_card))
        assertEquals("2", cardNumber(main, R.id.unupload_card))
        assertEquals("1", cardNumber(main, R.id.upload_card))

        val search = main.findViewById<EditText>(R.id.dashboard_searchbar)
        // Done on the dashboard search moves to the customers tab and hands the text to that tab's
        // own search bar.
        search.setText("Valley")
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        val customers = main.supportFragmentManager.findFragmentByTag("customer") as FragmentCustomers
        assertEquals("Valley", customers.requireView().findViewById<EditText>(R.id.customer_searchbar).text.toString())
        assertEquals(R.id.menu_customers, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        // waitUntil holds until the searched list has exactly one row.
        val searched = main.list()
        waitUntil { searched.adapter!!.itemCount == 1 }
        assertEquals("Valley Fresh Farms", searched.rows().single().findViewById<TextView>(R.id.cust_name).text.toString())
    }

    @Test
    fun reportsLoadTheUsersChartPage() {
        val main = logIn()
        menu(main, R.id.menu_reports)
        // The reports tab loads the chart page for user id 1 from the same server.
        val url = shadowOf(main.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        assertEquals("http://localhost:8089/digifarm/api/view_chart.php?id=1", url)
    }

    @Test
    fun changePinAndPasswordValidateThenWorkNextTime() {
        var main = logIn()
        menu(main, R.id.menu_settings)
        main.findViewById<View>(R.id.change_pin_btn).performClick()
        idle()
        // A rotation closes the dialog, which cannot get its user back; the button opens it again.
        main = controller(main).recreate().get()
        // The change-PIN dialog is looked up by tag in the child fragment manager of the fragment
        // in fragment_container; after the recreate it is not there.
        assertNull(main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.findFragmentByTag("dialog_change_pin"))
        main.findViewById<View>(R.id.change_pin_btn).performClick()
        idle()
        var dialog = latestDialog()
        // Fills both fields of the current dialog and presses its positive button; the dialog
        // stays open on an error, so the next attempt reuses it.
        fun attempt(first: String, second: String, ids: IntArray) {
            dialog.findViewById<EditText>(ids[0])!!.setText(first)
            dialog.findViewById<EditText>(ids[1])!!.setText(second)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        fun error(layout: Int) = dialog.findViewById<TextInputLayout>(layout)!!.error.toString()
        val pinIds = intArrayOf(R.id.new_pin, R.id.confirm_pin)
        // Errors come in order: "12" fails the PIN rule, "4321" with an empty confirmation fails
        // the retype check, and "4321" against "4322" fails as a mismatch.
        attempt("12", "", pinIds)
        assertEquals(app.getString(R.string.pin_validation), error(R.id.new_pin_layout))
        attempt("4321", "", pinIds)
        assertEquals(app.getString(R.string.retype_pin_validation), error(R.id.confirm_pin_layout))
        attempt("4321", "4322", pinIds)
        assertEquals(app.getString(R.string.retype_pin_error), error(R.id.confirm_pin_layout))
        attempt("4321", "4321", pinIds)
        waitUntil { latestToast() == app.getString(R.string.pin_change_success) }

        main.findViewById<View>(R.id.change_password_btn).performClick()
        idle()
        main = controller(main).recreate().get()
        main.findViewById<View>(R.id.change_password_btn).performClick()
        idle()
        dialog = latestDialog()
        val passwordIds = intArrayOf(R.id.new_password, R.id.confirm_password)
        // For passwords an empty value is the first error; barn789 and barn780 differ only in the
        // last character and fail as a mismatch.
        attempt("", "", passwordIds)
        assertEquals(app.getString(R.string.password_validation), error(R.id.new_password_layout))
        attempt("barn789", "", passwordIds)
        assertEquals(app.getString(R.string.retype_password_validation), error(R.id.confirm_password_layout))
        attempt("barn789", "barn780", passwordIds)
        assertEquals(app.getString(R.string.retype_password_error), error(R.id.confirm_password_layout))
        attempt("barn789", "barn789", passwordIds)
        waitUntil { latestToast() == app.getString(R.string.password_change_success) }

        // Both changes must hold on a fresh start: the PIN screen accepts 4321, and logIn succeeds
        // with barn789.
        val splash = launch()
        typePin(splash, "4321")
        next(splash, ActivityMain::class.java)
        logIn(password = "barn789")
    }

    @Test
    fun crashLogIsListedOpenedAndCopied() {
        val main = logIn()
        // Calling generateErrorLog directly toasts and writes exactly one file into the crash log
        // folder.
        main.generateErrorLog("Camera", RuntimeException("lens cap on"))
        assertEquals(app.getString(R.string.crash_log_message), latestToast())
        assertEquals(1, File(app.filesDir, app.getString(R.string.crash_log_folder)).list()!!.size)

        menu(main, R.id.menu_settings)
        main.findViewById<View>(R.id.show_crash_btn).performClick()
        val crash = next(main, ActivityCrash::class.java)
        idle()
        val list = crash.findViewById<RecyclerView>(R.id.crash_recycler_view)
        // Tapping the first row opens the detail fragment in the crash screen's
        // fragment_container.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val detail = crash.supportFragmentManager.findFragmentById(R.id.fragment_container) as FragmentCrash
        detail.requireView().findViewById<View>(R.id.copy_btn).performClick()
        // The copied clip contains the exception message, so the log text reached the system
        // clipboard.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("lens cap on"))
        assertEquals(app.getString(R.string.error_log_clipboard), latestToast())
        // A rotation goes back to the list, as the detail cannot get its log back.
        assertNull(controller(crash).recreate().get().supportFragmentManager.findFragmentById(R.id.fragment_container))
    }
}
