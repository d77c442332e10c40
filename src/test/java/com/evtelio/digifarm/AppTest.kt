package com.evtelio.digifarm

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.activities.ActivityCustomer
import com.evtelio.digifarm.activities.ActivityFarm
import com.evtelio.digifarm.activities.ActivityHouse
import com.evtelio.digifarm.activities.ActivityLogin
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.handlers.HandlerFiles
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import farmserver.FarmServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Semaphore

/** Base of the app's tests: the farm server replacement (stubs/) runs on localhost while each test runs. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: FarmServer
    private var standIn: HttpServer? = null
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = FarmServer.start(8089)
    }

    @After
    fun stopServer() {
        server.stop()
        standIn?.stop(0)
    }

    /** In the farm server's place, answers every request with [body] (HTTP 200), as a server in trouble may. */
    fun serverAnswers(body: String) = replaceServer { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }

    /** The farm server is down: a stand-in answers 503, holding each request to [path] until [answer] is released. */
    fun serverHolds(path: String, answer: Semaphore) =
        replaceServer { if (it.requestURI.path.endsWith(path)) answer.acquire(); it.sendResponseHeaders(503, -1); it.close() }

    /** Puts [handler] on the farm server's port in its place. */
    private fun replaceServer(handler: HttpHandler) {
        server.stop()
        standIn?.stop(0)
        standIn = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0).apply {
            createContext("/", handler)
            start()
        }
    }

    /** The farm server is back after [serverAnswers] or [serverHolds]; a fresh start knows no session. */
    fun serverBack() {
        standIn?.stop(0)
        standIn = null
        server = FarmServer.start(8089)
    }

    /** Runs the main looper (and its delayed posts) until [done] holds, while background work answers. */
    fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Lets delayed posts of [ms] run, with background threads given time. */
    fun idle(ms: Long = 500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** The next activity the app started from [from] (ActivityMain's permission request passed over), built with setup(). */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): ActivityController<T> {
        waitUntil {
            shadowOf(from).peekNextStartedActivity()?.takeIf { it.component == null }?.let { shadowOf(from).nextStartedActivity }
            shadowOf(from).peekNextStartedActivity() != null
        }
        val started = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, started.component?.className)
        return Robolectric.buildActivity(cls, started).setup()
    }

    fun <T : Activity> next(from: Activity, cls: Class<T>): T = follow(from, cls).get()

    fun <T : Activity> controller(activity: T): ActivityController<T> = ReflectionHelpers.getField(shadowOf(activity), "controller")

    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.ok() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Picks [item] from a drop-down as a tap on its row does, once the background fetch has filled it. */
    fun AutoCompleteTextView.pick(item: String) {
        waitUntil { (0 until adapter.count).any { adapter.getItem(it).toString() == item } }
        val pos = (0 until adapter.count).first { adapter.getItem(it).toString() == item }
        setText(item, false)
        onItemClickListener.onItemClick(ListView(context).also { it.adapter = adapter }, this, pos, pos.toLong())
        idle()
    }

    /** Lays the whole list out and returns the row views. */
    fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun RecyclerView.row(id: Int, text: String) = rows().first { it.findViewById<TextView>(id).text.toString() == text }

    fun Activity.list(id: Int = R.id.recycler_view): RecyclerView {
        waitUntil { findViewById<RecyclerView>(id)?.adapter != null }
        return findViewById(id)
    }

    /** The dialog of a DialogFragment that this activity, or this fragment for its own dialogs, showed under [tag], once it shows. */
    fun LifecycleOwner.dialog(tag: String): AlertDialog {
        idle()
        val fragments = if (this is Fragment) childFragmentManager else (this as FragmentActivity).supportFragmentManager
        waitUntil { (fragments.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (fragments.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /** Waits until the form has built all eight pages. */
    fun ActivityController<ActivityBroilerForm>.loaded(): ActivityBroilerForm {
        waitUntil { get().supportFragmentManager.fragments.count { it.view != null } >= 8 }
        return get()
    }

    /** Waits until ActivityMain has written all four offline lookup files, each whole (it decrypts). */
    fun waitForLookupFiles(main: Activity) {
        val files = HandlerFiles(main, main)
        waitUntil {
            listOf(R.string.general_file, R.string.customers_file, R.string.farms_file, R.string.houses_file)
                .all { runCatching { files.readFile(main.getString(it)).isNotEmpty() }.getOrDefault(false) }
        }
    }

    /** Logs in through ActivityLogin as a user does, and returns the main screen it opens. */
    fun logIn(username: String = "juan", password: String = "farm123"): ActivityMain {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_email).setText(username)
        login.findViewById<EditText>(R.id.login_password).setText(password)
        login.findViewById<TextView>(R.id.login_btn).performClick()
        return next(login, ActivityMain::class.java)
    }

    /** Menu Customers, once all ten customers are listed. */
    fun customers(main: ActivityMain): RecyclerView {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_customers
        idle()
        val list = main.list()
        waitUntil { list.adapter!!.itemCount == 10 }
        return list
    }

    /** Logs in, then Customers → customer → farm, tapping rows as a user does. */
    fun openFarm(customer: String, farm: String): ActivityController<ActivityFarm> {
        val main = logIn()
        waitForLookupFiles(main)
        customers(main).row(R.id.cust_name, customer).performClick()
        val custScreen = next(main, ActivityCustomer::class.java)
        custScreen.list().let { waitUntil { it.adapter!!.itemCount > 0 }; it.row(R.id.farm_name, farm).performClick() }
        return follow(custScreen, ActivityFarm::class.java)
    }

    fun openHouse(customer: String, farm: String, house: String): ActivityController<ActivityHouse> {
        val farmScreen = openFarm(customer, farm).get()
        farmScreen.list().let { waitUntil { it.adapter!!.itemCount > 0 }; it.row(R.id.house_name, house).performClick() }
        return follow(farmScreen, ActivityHouse::class.java)
    }
}
