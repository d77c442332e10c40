/*
 * Exercises the field-visit tab and what it opens. This covers the day's visit list by mill and
 * date, the report chooser and form preview, the sampling page with its JavaScript interface and
 * file chooser, the document viewer's display and download, and HandlerDatabase's row operations.
 * The helpers form one path: openVisits, openVisitForm, openSamplingPage and openDocument each
 * build the next activity from the intent the previous one started. The visits come from the
 * server on port 8089, on the day pickFourthOfDecemberLastYear reaches.
 */
package com.evtelio.digifarm

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.activities.ActivitySampling
import com.evtelio.digifarm.activities.ActivityViewer
import com.evtelio.digifarm.handlers.HandlerDatabase
import com.evtelio.digifarm.utils.HorizontalCalendar
import com.evtelio.digifarm.utils.WebViewJavaScriptInterface
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/**
 * Each screen test starts from a fresh login; the database test works without any screen.
 */
class VisitsTest : AppTest() {

    /** Logs in, waits for the lookup files and opens menu 2 (field visits) on today's date. */
    private fun openVisits(): ActivityMain {
        val main = logIn()
        waitForLookupFiles(main)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.menu_visits
        // The calendar view exists only once the visits fragment is inflated, so its presence
        // marks the tab as ready.
        waitUntil { main.findViewById<View?>(R.id.calendar) != null }
        return main
    }

    /** Waits for the day's list: the empty state (no [customer]) or one row, of [customer]. */
    private fun rows(main: Activity, customer: String? = null): View? {
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        val empty = main.findViewById<View>(R.id.no_item_frame)
        // With no customer the wait ends when the empty frame is visible; otherwise it ends when
        // there is exactly one row and its customer_name matches.
        waitUntil {
            if (customer == null) empty.visibility == View.VISIBLE
            else list.childCount == 1 && text(list.getChildAt(0), R.id.customer_name) == customer
        }
        // On the empty state getChildAt returns null; callers that want a row use !!.
        return list.getChildAt(0)
    }

    /** Goes back a year with the calendar's previous button and taps the 4th of that month. */
    private fun pickFourthOfDecemberLastYear(main: Activity) {
        // Twelve presses of the previous button step back twelve months to the same month a year
        // earlier, with idle(300) after each so the strip redraws.
        repeat(12) {
            main.findViewById<View>(R.id.cal_left).performClick()
            idle(300)
        }
        tapDay(main, 4)
    }

    /** Taps [day] in the calendar's strip of days. */
    private fun tapDay(main: Activity, day: Int) {
        val days = main.findViewById<RecyclerView>(R.id.calendar_recycler_view)
        // Day d sits at adapter position d - 1, so day 31 is position 30; scrolling first lays the
        // row out, since findViewHolderForAdapterPosition returns null for unbound positions.
        days.scrollToPosition(day - 1)
        idle()
        days.findViewHolderForAdapterPosition(day - 1)!!.itemView.performClick()
        idle()
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun visitsOfADayAndMillOpenTheirReportAndForm() {
        val main = openVisits()
        rows(main) // today (the machine's date) has no visits: empty state
        pickFourthOfDecemberLastYear(main)

        val row = rows(main, "Reyes Poultry Farms")!!
        assertEquals("Plaridel Farm", text(row, R.id.farm_name))
        assertEquals("House 1", text(row, R.id.house_name))
        assertEquals("04-12-2025", text(row, R.id.visit_date))

        row.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.view_report_btn).performClick()
        // The report button starts a chooser, and its EXTRA_INTENT is the PDF view intent for cid
        // 2.
        val chooser = shadowOf(main).nextStartedActivity
        val pdf = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://localhost:8089/digifarm/api/view_cycle_report.php?cid=2", pdf.dataString)
        assertEquals("application/pdf", pdf.type)

        row.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.open_form_btn).performClick()
        // The form is started for a result, so its intent comes from nextStartedActivityForResult;
        // built from it, the form opens in preview on entry 3.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ActivityBroilerForm::class.java.name, started.component!!.className)
        val form = Robolectric.buildActivity(ActivityBroilerForm::class.java, started).setup().get()
        assertTrue(form.isPreview)
        assertEquals("2025-12-04", form.broiler.dateOfVisit)
        assertEquals(3, form.broiler.id)
        assertEquals(3, controller(form).recreate().get().broiler.id)     // a rotation keeps the previewed entry

        // Another mill on the same day: GCPK's visit 4.
        main.findViewById<View>(R.id.visit_chip_gcpk).performClick()
        assertEquals("Pakil Lakeside Farm", text(rows(main, "Laguna Lake Farms")!!, R.id.farm_name))
        main.findViewById<View>(R.id.visit_chip_gcs).performClick()
        rows(main)
        // A mill picked while another mill's list still loads lists only its own visits.
        main.findViewById<View>(R.id.visit_chip_gcpk).performClick()
        // CPA is tapped right after GCPK without waiting, so CPA's list must not be replaced by
        // GCPK's late result.
        main.findViewById<View>(R.id.visit_chip_cpa).performClick()
        rows(main, "Reyes Poultry Farms")
        main.findViewById<ChipGroup>(R.id.chip_group).clearCheck()     // no chip: the mill stays
        rows(main, "Reyes Poultry Farms")

        // A day the month moved to lacks (the 31st, 29 February) lands in that month, not the next.
        val calendar = main.findViewById<HorizontalCalendar>(R.id.calendar)
        val month = main.findViewById<AutoCompleteTextView>(R.id.month)
        val year = main.findViewById<AutoCompleteTextView>(R.id.year)
        fun shown() = calendar.selectedCalendar.value!!.get(Calendar.MONTH)
        // From 31 January the right arrow must land in February, which has no 31st; the same is
        // tried from 31 March with the left arrow and by picking February from the month list.
        month.pick("January"); tapDay(main, 31); main.findViewById<View>(R.id.cal_right).performClick(); idle()
        assertEquals(Calendar.FEBRUARY, shown())
        month.pick("March"); tapDay(main, 31); main.findViewById<View>(R.id.cal_left).performClick(); idle()
        assertEquals(Calendar.FEBRUARY, shown())
        month.pick("January"); tapDay(main, 31); month.pick("February")
        assertEquals(Calendar.FEBRUARY, shown())
        // The year list is read from index 1 on; a year divisible by 4 is picked for the 29th,
        // then one that is not, and the month must stay February.
        val pastYears = (1 until year.adapter.count).map { year.adapter.getItem(it).toString() }
        year.pick(pastYears.first { it.toInt() % 4 == 0 }); tapDay(main, 29); year.pick(pastYears.first { it.toInt() % 4 != 0 })
        assertEquals(Calendar.FEBRUARY, shown())
    }

    /** The visit's form in preview (visit 3), opened from menu 2 as a user does. */
    private fun openVisitForm(): ActivityBroilerForm {
        val main = openVisits()
        pickFourthOfDecemberLastYear(main)
        rows(main, "Reyes Poultry Farms")!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.open_form_btn).performClick()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(ActivityBroilerForm::class.java, started).setup().get()
    }

    /** The visit's sampling page: form in preview, Sampling tab, documents button. */
    private fun openSamplingPage(): ActivityController<ActivitySampling> {
        val form = openVisitForm()
        // Pages are zero-based, so currentItem 6 is the seventh page.
        form.findViewById<ViewPager2>(R.id.viewpager).currentItem = 6
        idle()
        val button = form.findViewById<TextView>(R.id.sampling_btn)
        assertEquals(form.getString(R.string.documents_button), button.text.toString())
        button.performClick()
        // The sampling activity is started only after a delay, so the test waits until one is
        // queued before taking it.
        waitUntil { shadowOf(form).peekNextStartedActivity() != null }
        val started = shadowOf(form).nextStartedActivity
        assertEquals(ActivitySampling::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(ActivitySampling::class.java, started).setup()
    }

    /** Calls the page's `app` interface as a document link does: app.openDocument(href, data-name). */
    private fun openDocument(sampling: ActivitySampling, url: String, name: String): ActivityViewer {
        val webView = sampling.findViewById<WebView>(R.id.web_view)
        (shadowOf(webView).getJavascriptInterface("app") as WebViewJavaScriptInterface).openDocument(url, name)
        return next(sampling, ActivityViewer::class.java)
    }

    @Test
    fun samplingPageLoadsWithAppInterfaceAndItsLinksOpenTheViewer() {
        val sampling = openSamplingPage().get()
        val webView = sampling.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(webView).lastLoadedUrl
        // The query carries ids seen elsewhere: 1 as in the reports URL, cid 2 as in the cycle
        // report, and bid 3 as the previewed entry's id.
        assertEquals("http://localhost:8089/digifarm/api/view_sampling_doc.php?uid=1&cid=2&bid=3", page)
        assertTrue(shadowOf(webView).getJavascriptInterface("app") is WebViewJavaScriptInterface)

        val url = "http://localhost:8089/digifarm/docs/1/necropsy.pdf"
        val viewer = openDocument(sampling, url, "necropsy.pdf")
        assertEquals(url, viewer.intent.getStringExtra("url"))
        assertEquals("necropsy.pdf", viewer.intent.getStringExtra("name"))

        // The page's file input opens the system chooser.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback<Array<Uri>> { }, params))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(sampling).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun viewerShowsDocumentsAndDownloadsUnderTheirName() {
        val controller = openSamplingPage()
        val sampling = controller.get()
        val png = "http://localhost:8089/digifarm/docs/1/water.png"
        val image = openDocument(sampling, png, "water.png")
        assertEquals(png, shadowOf(image.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        image.findViewById<View>(R.id.download_button).performClick()
        // The download goes through the system DownloadManager, whose shadow records one request
        // with the document URL and a destination ending in the name extra.
        val dm = shadowOf(image.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertEquals(png, request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/water.png"))

        // Pausing and resuming the sampling activity stands in for coming back from the viewer
        // before the next link.
        controller.pause().resume() // back from the viewer to the page
        val report = "http://localhost:8089/digifarm/docs/2/report.pdf"
        val pdf = openDocument(sampling, report, "report.pdf")
        // A PDF is not loaded directly: its URL is wrapped in the Google Docs gview embed address,
        // while the PNG above loads as it is.
        assertEquals("https://docs.google.com/gview?embedded=true&url=$report",
            shadowOf(pdf.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun databaseInsertsReadsUpdatesAndDeletesRows() {
        val db = HandlerDatabase(app)
        // Cursors are Closeable, so use closes each one; the user table starts with one default
        // row.
        db.getAllData("user").use { assertEquals(1, it.count) } // the default row
        db.insertData(ContentValues().apply { put("ID", 5); put("USERNAME", "juan"); put("IS_LOGIN", "YES") }, "user")
        db.getData("USERNAME = 'juan'", "user").use {
            assertTrue(it.moveToFirst())
            assertEquals(5, it.getInt(it.getColumnIndexOrThrow("ID")))
        }
        // With an id, updateData changes only row 5; the following call has no id and updates
        // every row, so both the default row and row 5 get session s1, giving a count of 2.
        db.updateData(ContentValues().apply { put("NAME", "Juan Reyes") }, "user", "5")
        db.getData("ID = 5", "user").use { it.moveToFirst(); assertEquals("Juan Reyes", it.getString(it.getColumnIndexOrThrow("NAME"))) }
        db.updateData(ContentValues().apply { put("SESSION", "s1") }, "user")
        db.getData("SESSION = 's1'", "user").use { assertEquals(2, it.count) }
        // deleteData returns the number of rows removed: 1 the first time, 0 once row 5 is gone.
        assertEquals(1, db.deleteData("5", "user"))
        assertEquals(0, db.deleteData("5", "user"))
        db.deleteAll("user")
        db.getAllData("user").use { assertEquals(0, it.count) }
    }
}
