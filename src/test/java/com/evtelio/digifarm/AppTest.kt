package com.evtelio.digifarm

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.evtelio.digifarm.activities.ActivityLogin
import com.evtelio.digifarm.activities.ActivityMain
import farmserver.FarmServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Base of the app's tests: the farm server replacement (stubs/) runs on localhost while each test runs. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: FarmServer
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = FarmServer.start(8089)
    }

    @After
    fun stopServer() {
        server.stop()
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

    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(from).peekNextStartedActivity(); intent != null }
        val started = shadowOf(from).nextStartedActivity
        check(started.component?.className == cls.name) { "started ${started.component?.className}" }
        return Robolectric.buildActivity(cls, started).setup().get()
    }

    /** Logs in through ActivityLogin as a user does, and returns the main screen it opens. */
    fun logIn(username: String = "juan", password: String = "farm123"): ActivityMain {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_email).setText(username)
        login.findViewById<EditText>(R.id.login_password).setText(password)
        login.findViewById<TextView>(R.id.login_btn).performClick()
        return next(login, ActivityMain::class.java)
    }
}
