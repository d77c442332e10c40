/*
 * Launches the splash, follows every activity it starts until none follows, saves a PNG of each
 * screen reached, and asserts that a first start with no saved user ends on a visible login form.
 */
package com.evtelio.digifarm

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.evtelio.digifarm.activities.ActivityLogin
import com.evtelio.digifarm.activities.ActivitySplash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: launches ActivitySplash as the launcher does, lets the app route as on a phone
 * and writes a screenshot of each screen it reaches to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    @Test
    fun freshStartRoutesToLogin() {
        var activity: Activity = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        screenshot(activity)
        while (true) {
            idle(2500)
            // Each pass waits idle(2500), then builds the next started activity from its intent;
            // no further start ends the loop.
            val intent = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            screenshot(activity)
        }
        assertEquals(ActivityLogin::class.java, activity.javaClass)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login_email).visibility)
    }

    private fun screenshot(activity: Activity) {
        val view = activity.window.decorView
        // A window not yet laid out can report 0 by 0, and Bitmap.createBitmap rejects zero sizes,
        // so both are raised to at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/${activity.javaClass.simpleName}.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
