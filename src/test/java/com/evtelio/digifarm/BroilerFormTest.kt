/*
 * Robolectric tests drive the broiler visit form end to end. Each test walks to a house's cycle
 * screen, starts or opens a visit, and fills the tabbed pages through their views and dialogs. It
 * then saves the visit and reads the stored JSON entry back with Gson. The helpers at the bottom
 * keep a user's order of steps: a page is reached by selecting its tab and idling before its
 * fragment is looked up, and every save goes through the confirmation dialog. One test stops the
 * shared FarmServer and has to start it again on the same port so that later steps and tests still
 * reach it.
 */
package com.evtelio.digifarm

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.activities.ActivityCycle
import com.evtelio.digifarm.activities.ActivityPhoto
import com.evtelio.digifarm.adapters.FormRecyclerViewAdapter
import com.evtelio.digifarm.broiler.BroilerCases
import com.evtelio.digifarm.broiler.BroilerCulling
import com.evtelio.digifarm.broiler.BroilerFecal
import com.evtelio.digifarm.broiler.BroilerFinalize
import com.evtelio.digifarm.broiler.BroilerGeneral
import com.evtelio.digifarm.broiler.BroilerMortality
import com.evtelio.digifarm.broiler.BroilerPMFindings
import com.evtelio.digifarm.broiler.BroilerSampling
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Feed
import com.evtelio.digifarm.utils.photoutils.DynamicImageView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import farmserver.FarmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Locale

/** The broiler visit form, reached from a cycle as a logged-in user reaches it. */
class BroilerFormTest : AppTest() {

    @Test
    fun newVisitFilledOnEightPagesIsSavedUploadedAndShownOnTheCycle() {
        // The cycle screen is opened first and waits for its two existing visits, so the new form
        // starts from the cycle's own mortality, culling and feed lists.
        val cycle = openCycle()
        val form = openNewForm(cycle.get()).get()
        // The indices passed to page below follow this tab order, from 0 for General to 7 for
        // Finalize.
        val tabs = form.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("General", "Fecal", "Mortality", "Culling", "PM Findings", "Cases", "Sampling", "Finalize"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val general = form.page<BroilerGeneral>(0)
        general.requireView().findViewById<View>(R.id.visit_date_btn).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(2025, 11, 10)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        general.requireView().run {
            // The age of 20 is expected as soon as the date is confirmed, with nothing typed, and
            // the same number is later saved as ageOfFlocks.
            assertEquals("20", text(R.id.age_of_flocks))
            findViewById<View>(R.id.complaint_check).performClick()
            put(R.id.complaint, "Birds panting")
            put(R.id.wind_speed, "2.5"); put(R.id.rh, "70"); put(R.id.water_flow, "1.2"); put(R.id.temperature, "30")
            put(R.id.flock_uniformity, "Good")
            put(R.id.body_weight, "2000"); put(R.id.cfi, "3000")
            // Feed intake and FCR refresh as body weight and cumulative feed intake change. The
            // FCR values asserted here and below agree with cfi × 1000 / body weight, for example
            // 3000 × 1000 / 2000 = 1500.00.
            assertEquals("250.00", text(R.id.feed_intake))
            assertEquals("1500.00", text(R.id.fcr))
            // This opens the feed dialog that is checked further down, after the breed weights.
            findViewById<View>(R.id.feed_btn).performClick()
        }
        // Breed weights fill Body weight with their rounded average, and FCR follows it.
        general.weightInputList[0].setText("1520")
        // Each setText triggers the recomputation. After both, (1520 + 1490) / 2 = 1505 replaces
        // the 2000 typed earlier, and FCR becomes 3000 × 1000 / 1505 ≈ 1993.36.
        general.weightInputList[1].setText("1490")
        general.requireView().run {
            assertEquals("1505", text(R.id.body_weight))
            // Once breed weights supply the body weight, the field is disabled and the user can no
            // longer type over the average.
            assertFalse(findViewById<View>(R.id.body_weight).isEnabled)
            assertEquals("1993.36", text(R.id.fcr))
        }
        general.dialog("feed_dialog").run {
            // Pressing ok on an empty dialog is refused first, and the feed source error shows.
            ok(); assertEquals(form.getString(R.string.feed_source_validation), error(R.id.feed_source_layout))
            put(R.id.feed_source, "Commercial"); put(R.id.feed_phase, "Starter"); put(R.id.feed_form, "Pellet")
            put(R.id.feed_period_from, "15"); put(R.id.feed_period_to, "12")
            // A period ending before it starts (15 to 12) gets a one-space error that only marks
            // the field, and the dialog stays open. Setting the end to 20 is accepted and closes
            // it.
            ok(); assertEquals(" ", error(R.id.feed_period_to_layout)); assertTrue(isShowing)
            put(R.id.feed_period_to, "20"); ok(); assertFalse(isShowing)
        }

        // The fecal score typed here comes back as the saved fecalScore of 2.
        form.page<BroilerFecal>(1).requireView().run { put(R.id.fecal_score, "2"); put(R.id.fecal_type, "Watery") }

        val mortality = form.page<BroilerMortality>(2)
        mortality.requireView().findViewById<View>(R.id.mortality_btn).performClick()
        // The mortality dialog checks the day before the count. Each refused press leaves the same
        // dialog open, so the following put calls keep editing it.
        mortality.dialog("mortality_dialog").run {
            ok(); assertEquals(form.getString(R.string.day_validation), error(R.id.day_layout))
            put(R.id.day, "3"); ok(); assertEquals(form.getString(R.string.mortality_validation), error(R.id.mortality_layout))
            put(R.id.mortality, "12"); ok()
        }
        // The cells are day, count, running total and two rates. The rates agree with percentages
        // of the cycle's 12000 birds: 12 / 12000 × 100 = 0.10 and 42 / 12000 × 100 = 0.35, so
        // earlier days of the cycle account for 30 of the 42.
        assertEquals(listOf("3", "12", "42", "0.10", "0.35"), row(mortality, "3"))

        val culling = form.page<BroilerCulling>(3)
        culling.requireView().findViewById<View>(R.id.culling_btn).performClick()
        culling.dialog("culling_dialog").run {
            put(R.id.day, "4"); ok(); assertEquals(form.getString(R.string.culling_validation), error(R.id.culling_layout))
            put(R.id.culling, "6"); ok()
        }
        // Here the running total equals the 6 entered, and both rates come to 6 / 12000 × 100 =
        // 0.05.
        assertEquals(listOf("4", "6", "6", "0.05", "0.05"), row(culling, "4"))

        // Each click selects a group and then one item under it. The saved entry keeps a single
        // group holding only that item.
        form.page<BroilerPMFindings>(4).requireView().run { click("Respiratory"); click("Tracheitis") }
        form.page<BroilerCases>(5).requireView().run { click("Management"); click("Heat Stress") }

        val sampling = form.page<BroilerSampling>(6)
        sampling.requireView().findViewById<View>(R.id.sampling_btn).performClick()
        sampling.dialog("sampling_dialog").run {
            // The sampling type is the only field this dialog requires before it accepts.
            ok(); assertEquals(form.getString(R.string.sampling_validation), error(R.id.sampling_type_layout))
            put(R.id.sampling_type, "Necropsy"); ok()
        }

        val finalize = form.page<BroilerFinalize>(7)
        finalize.requireView().run {
            put(R.id.observation, "Heat stress signs"); put(R.id.action_plan, "Add fans"); put(R.id.prescription, "Vitamins")
            findViewById<View>(R.id.medication_btn).performClick()
        }
        finalize.dialog("med_dialog").run {
            // Medication is required. The period days are given with it and end up in the cycle's
            // medication list.
            ok(); assertEquals(form.getString(R.string.med_validation), error(R.id.medication_layout))
            put(R.id.medication, "Electrolytes"); put(R.id.med_period_from, "18"); put(R.id.med_period_to, "22"); ok()
        }

        // After the confirmation, the form finishes by itself once the upload is answered, so the
        // test polls isFinishing instead of asserting right away.
        saveAndConfirm(form)
        waitUntil { form.isFinishing }
        assertEquals(form.getString(R.string.uploaded_message), latestToast())
        val names = entries(form)
        assertEquals(1, names.size)
        // The "-Uploaded" suffix and the non-zero id mark a stored entry the server accepted. The
        // next test shows an unaccepted one with id 0 and "-Unupload".
        assertTrue(names[0], names[0].endsWith("-Uploaded"))
        val saved = entry(form, names[0])
        assertEquals(5, saved.id)
        assertEquals("2025-12-10", saved.dateOfVisit)
        assertTrue(saved.hasComplaint)
        assertEquals(listOf(1520, 1490), saved.breedWeights.map { it.weight })
        // The saved body weight is the breed-weight average of 1505, not the 2000 typed before the
        // breed weights were filled.
        assertEquals(listOf(2, 1505, 3000, 20), listOf(saved.fecalScore, saved.bodyWeight, saved.cumulativeFeedIntake, saved.ageOfFlocks))
        assertEquals(1993.36, saved.fcr, 0.0)
        assertEquals(listOf("Tracheitis"), saved.pmFindings.single().child)
        assertEquals(listOf("Heat Stress"), saved.cases.single().child)
        assertEquals("Necropsy", saved.samplings.single().type)

        // Back on the cycle, the reload lists the new visit with the server's running lists.
        cycle.pause().resume()
        val list = cycle.get().findViewById<RecyclerView>(R.id.form_recycler_view)
        waitUntil { list.adapter!!.itemCount == 3 && cycle.get().progressFrame.visibility == View.GONE }
        idle()
        assertNotNull(list.find("10-12-2025"))
        val c = cycle.get().cycle
        // These lists come from the reload, so each row entered on this visit has to have reached
        // the server and come back on the cycle.
        assertEquals(12, c.mortalityList.single { it.day == 3 }.mortality)
        assertEquals(6, c.cullingList.single { it.day == 4 }.culling)
        assertTrue(c.feedList.any { it.source == "Commercial" && it.periodTo == 20 })
        assertTrue(c.medicationList.any { it.medication == "Electrolytes" })
    }

    @Test
    fun backAsksFirstCycleDaysStayLockedAndAnUnreachableServerLeavesTheEntryUnuploaded() {
        // Going back from an untouched new form still asks first. The negative button dismisses
        // the warning and keeps the form open.
        val form = openNewForm(openCycle().get()).get()
        form.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(form.getString(R.string.lost_data_message), ask.findViewById<TextView>(android.R.id.message)!!.text)
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(form.isFinishing)

        // Days that came with the cycle are locked; a day added on this visit can be deleted.
        val mortality = form.page<BroilerMortality>(2)
        // Day 2 came with the cycle, so a long press only shows a toast and deletes nothing. Day 2
        // is still among the saved days at the end.
        tableRow(mortality, "2").performLongClick()
        assertEquals(form.getString(R.string.delete_previous_mortality), latestToast())
        mortality.requireView().findViewById<View>(R.id.mortality_btn).performClick()
        mortality.dialog("mortality_dialog").run { put(R.id.day, "7"); put(R.id.mortality, "3"); ok() }
        // Day 7 was added on this visit, so a long press asks for confirmation, and the positive
        // button removes it.
        tableRow(mortality, "7").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(form.getString(R.string.day_delete_success, "7"), latestToast())

        // With the server stopped, the upload fails. The restart sits in finally so the server is
        // back even if the wait or an assertion fails.
        server.stop()
        try {
            saveAndConfirm(form)
            waitUntil { form.isFinishing }
        } finally {
            server = FarmServer.start(8089)
        }
        assertEquals(form.getString(R.string.connection_timeout_message), latestToast())
        val names = entries(form)
        // A failed upload still stores the entry, with the "-Unupload" suffix, id 0 and the
        // cycle's id 2.
        assertTrue(names.toString(), names.single().endsWith("-Unupload"))
        assertEquals(0, entry(form, names.single()).id)
        assertEquals(2, entry(form, names.single()).cycleId)
        // Days 2, 5 and 12 came with the cycle, and the deleted day 7 is absent. The list is
        // sorted because the stored order is not asserted.
        assertEquals(listOf(2, 5, 12), entry(form, names.single()).mortality.map { it.day }.sorted())
    }

    @Test
    fun aDecimalCommaLocaleStillComputesAndSavesRatesFcrAndFeedIntake() {
        // The German locale formats decimals with a comma. The default is restored in finally
        // because Locale.setDefault changes the whole JVM and would otherwise affect later tests.
        val default = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            // The cycle's mortality and culling rows get their rates as the form loads.
            val form = openNewForm(openCycle().get()).get()
            form.page<BroilerGeneral>(0).requireView().run { put(R.id.body_weight, "2000"); put(R.id.cfi, "3000") }
            saveAndConfirm(form)
            waitUntil { form.isFinishing }
            val saved = entry(form, entries(form).single())
            // The same 2000 and 3000 as in the first test give FCR 1500 and feed intake 250. The
            // rates of day 12 are computed while the form loads, before anything is typed on those
            // pages.
            assertEquals(listOf(1500.0, 250.0, 0.21, 0.07), listOf(saved.fcr, saved.feedIntake,
                saved.mortality.single { it.day == 12 }.rate, saved.culling.single { it.day == 12 }.rate))
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraAndGalleryPhotosBecomeThumbnailsThatOpenAndDelete() {
        val ctl = openNewForm(openCycle().get())
        val form = ctl.get()
        val tabs = form.findViewById<TabLayout>(R.id.tab_layout)
        val photoButton = form.findViewById<View>(R.id.action_button)
        // The photo button shows on Fecal, Mortality, Culling, PM Findings and Finalize, and stays
        // hidden on General, Cases and Sampling.
        val shown = (0..7).map { tabs.getTabAt(it)!!.select(); idle(); photoButton.visibility == View.VISIBLE }
        assertEquals(listOf(false, true, true, true, true, false, false, true), shown)

        // Camera on the fecal page: the camera writes the FileProvider's temp.jpg.
        tabs.getTabAt(1)!!.select(); idle()
        photoButton.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.capture_img_btn).performClick()
        // Robolectric records the camera intent without starting anything. The test then writes
        // the temp.jpg file that the camera would have produced.
        val camera = shadowOf(form).nextStartedActivityForResult.intent
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        jpeg(File(form.filesDir, "temp.jpg"), Color.RED)
        // The camera result carries no data intent, so the photo has to come from temp.jpg. It is
        // filed under fecalPhotos because the Fecal tab was active.
        returnTo(ctl, camera, null)
        val fecal = form.page<BroilerFecal>(1)
        assertEquals(1, form.broiler.fecalPhotos.size)

        // Gallery on the finalize page: a single picked image comes back as the result's data uri.
        tabs.getTabAt(7)!!.select(); idle()
        photoButton.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.choose_gallery_btn).performClick()
        val gallery = shadowOf(form).nextStartedActivityForResult.intent
        val picked = File(form.filesDir, "picked.jpg").also { jpeg(it, Color.BLUE) }
        val uri = FileProvider.getUriForFile(form, form.getString(R.string.file_provider), picked)
        // The picked file is offered through the app's own FileProvider authority, as a gallery
        // uri would be.
        returnTo(ctl, gallery, Intent().setData(uri))
        // Photos taken on the Finalize page are kept in generalPhotos, with names starting
        // "Photo-General-".
        assertEquals(1, form.broiler.generalPhotos.size)
        assertTrue(form.broiler.generalPhotos[0].name.startsWith("Photo-General-"))

        tabs.getTabAt(1)!!.select(); idle()
        // Returning to the Fecal tab shows the camera photo as the first thumbnail. A non-null
        // drawable means the bitmap was decoded.
        val thumb = fecal.requireView().findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).findViewById<ImageView>(R.id.img_thumbnail)
        assertNotNull(thumb.drawable)
        thumb.performClick()
        // A tap on the thumbnail opens ActivityPhoto, whose image view must show the photo.
        val photo = next(form, ActivityPhoto::class.java)
        assertNotNull(photo.findViewById<DynamicImageView>(R.id.imageView).drawable)

        thumb.performLongClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(form.getString(R.string.delete_photo_confirmation), confirm.findViewById<TextView>(android.R.id.message)!!.text)
        // Confirming the delete empties fecalPhotos and hides the page's photo layout, because no
        // photo is left.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(form.getString(R.string.photo_remove_message), latestToast())
        assertTrue(form.broiler.fecalPhotos.isEmpty())
        assertEquals(View.GONE, fecal.requireView().findViewById<View>(R.id.photo_layout).visibility)

        // A rotation closes an edit dialog, which cannot get its entry back, rather than reopen it to add.
        val general = form.page<BroilerGeneral>(0).apply { addFeed(Feed(source = "Commercial")) }
        general.requireView().findViewById<RecyclerView>(R.id.feed_recycler_view).rows()[0].performClick()
        general.dialog("feed_dialog")
        // recreate returns the rebuilt activity, and no fragment's child manager may hold a
        // feed_dialog any more.
        assertTrue(ctl.recreate().get().supportFragmentManager.fragments.none { it.childFragmentManager.findFragmentByTag("feed_dialog") != null })
    }

    @Test
    fun existingVisitOpensReadOnlyAndItsAuthorCanEditAndReupload() {
        val cycle = openCycle()
        val act = cycle.get()
        val form = openVisit(act, "27-11-2025")
        // A visit opened from the list starts as a preview: it has the preview title, a hidden
        // save button and disabled fields.
        assertEquals(form.getString(R.string.broiler_preview_title), form.supportActionBar!!.title)
        assertEquals(View.GONE, form.findViewById<View>(R.id.save_btn).visibility)
        val wind = form.page<BroilerGeneral>(0).requireView().findViewById<TextView>(R.id.wind_speed)
        assertEquals("1.0", wind.text.toString())
        assertFalse(wind.isEnabled)

        // For the visit's own author, the action button switches the form to editing, shows the
        // toast and enables the fields.
        form.findViewById<View>(R.id.action_button).performClick()
        assertEquals(form.getString(R.string.edit_entry_message), latestToast())
        assertTrue(wind.isEnabled)
        form.page<BroilerFinalize>(7).requireView().put(R.id.observation, "Reviewed on the next visit")
        saveAndConfirm(form)
        waitUntil { form.isFinishing }
        assertEquals(form.getString(R.string.uploaded_message), latestToast())
        // The re-upload keeps the visit's id 2 rather than getting a new one.
        assertEquals(2, entry(form, entries(form).single { it.endsWith("-Uploaded") }).id)

        cycle.pause().resume()
        val list = act.findViewById<RecyclerView>(R.id.form_recycler_view)
        // The cycle still lists two visits, so the edit replaced the visit instead of adding one.
        waitUntil { list.adapter!!.itemCount == 2 && act.progressFrame.visibility == View.GONE }
        idle()
        val visits = (list.adapter as FormRecyclerViewAdapter).dataSet
        assertEquals("Reviewed on the next visit", visits.single { it.id == 2 }.observation)

        // Maria's visit stays read-only for Juan.
        val other = openVisit(act, "04-12-2025")
        // A visit by another user hides both the edit button and the save button.
        assertEquals(View.GONE, other.findViewById<View>(R.id.action_button).visibility)
        assertEquals(View.GONE, other.findViewById<View>(R.id.save_btn).visibility)
    }

    // ---- the app's path and small view helpers ----

    /** Menu Customers → customer → farm → house 1 → view cycle, as the user walks it. */
    private fun openCycle(): ActivityController<ActivityCycle> {
        // The cycle screen is returned only after its two visits have loaded and the progress
        // frame is gone, so callers see a settled list.
        val house = openHouse("Reyes Poultry Farms", "Plaridel Farm", "House 1").get()
        house.findViewById<View>(R.id.view_cycle_btn).performClick()
        val cycle = follow(house, ActivityCycle::class.java)
        val list = cycle.get().findViewById<RecyclerView>(R.id.form_recycler_view)
        waitUntil { list.adapter!!.itemCount == 2 && cycle.get().progressFrame.visibility == View.GONE }
        idle()
        return cycle
    }

    private fun openNewForm(cycle: ActivityCycle): ActivityController<ActivityBroilerForm> {
        cycle.findViewById<View>(R.id.form_button).performClick()
        var intent: Intent? = null
        // The form is started by a click, and the test polls for the started intent rather than
        // expecting it at once.
        waitUntil { intent = shadowOf(cycle).nextStartedActivity; intent != null }
        // Robolectric does not launch the recorded intent, so the test builds the form activity
        // from it.
        val form = Robolectric.buildActivity(ActivityBroilerForm::class.java, intent).setup()
        form.loaded()
        return form
    }

    /** The form goes to the background while the camera or gallery runs, and gets its result on return. */
    private fun returnTo(form: ActivityController<ActivityBroilerForm>, request: Intent, data: Intent?) {
        // Pausing, stopping and restarting follows the lifecycle of a screen covered by another
        // app. receiveResult then delivers the result before resume.
        form.pause().stop().restart()
        shadowOf(form.get()).receiveResult(request, Activity.RESULT_OK, data)
        form.resume()
        idle()
    }

    private fun openVisit(cycle: ActivityCycle, date: String): ActivityBroilerForm {
        // The visit row is matched by its timestamp text, and then the row dialog's open button
        // starts the form.
        cycle.list(R.id.form_recycler_view).row(R.id.timestamp, date).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.open_form_btn).performClick()
        return follow(cycle, ActivityBroilerForm::class.java).loaded()
    }

    /** The page at [index], shown through its tab as the user does. */
    private inline fun <reified T : Fragment> ActivityBroilerForm.page(index: Int): T {
        // Idling after the tab selection lets the page fragment attach. single() fails if no
        // fragment of type T exists, or more than one.
        findViewById<TabLayout>(R.id.tab_layout).getTabAt(index)!!.select()
        idle()
        return supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /**
     * This gives null when the layout shows no error.
     */
    private fun Dialog.error(id: Int) = findViewById<TextInputLayout>(id)!!.error?.toString()

    /**
     * The dialog's decor view is passed on, so dialogs and page views share one way of filling
     * fields.
     */
    private fun Dialog.put(id: Int, value: String) = window!!.decorView.put(id, value)

    private fun View.put(id: Int, value: String) {
        val v = findViewById<TextView>(id)
        // On an AutoCompleteTextView, setText with false does not filter, so no suggestion
        // dropdown opens.
        if (v is AutoCompleteTextView) v.setText(value, false) else v.text = value
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.click(text: String) {
        (find(text) as? CheckBox ?: find(text)!!).performClick()
        idle()
    }

    private fun View.find(text: String): View? {
        // The search is depth-first and pre-order, and the match is exact. Any TextView subclass
        // counts, including checkboxes and buttons.
        if (this is TextView && this.text.toString() == text) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text)?.let { return it }
        return null
    }

    /** The cells of the loss table row of [day]. */
    private fun row(page: Fragment, day: String): List<String> {
        val row = tableRow(page, day)
        // Every cell of the row is read as a TextView, in column order.
        return (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    private fun tableRow(page: Fragment, day: String): TableRow {
        val table = page.requireView().findViewById<TableLayout>(R.id.table_layout)
        // The search starts at child 1 and so skips the table's first row. single() requires
        // exactly one row whose first cell is the day.
        return (1 until table.childCount).map { table.getChildAt(it) as TableRow }
            .single { (it.getChildAt(0) as TextView).text == day }
    }

    private fun saveAndConfirm(form: ActivityBroilerForm) {
        form.findViewById<View>(R.id.save_btn).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Every save is checked to pass through the save confirmation before the positive button
        // is pressed.
        assertEquals(form.getString(R.string.save_entry_message), confirm.findViewById<TextView>(android.R.id.message)!!.text)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * These are the names of the stored entries in the broiler folder. Their suffixes give each
     * entry's upload state.
     */
    private fun entries(a: Activity) = HandlerFiles(a, a).listFiles(a.getString(R.string.broiler_folder))

    private fun entry(a: Activity, name: String): Broiler =
        Gson().fromJson(HandlerFiles(a, a).readFile(a.getString(R.string.broiler_folder), name), Broiler::class.java)

    private fun jpeg(file: File, color: Int) {
        // A 64 × 48 bitmap of one colour, compressed as JPEG at quality 90, gives the photo code a
        // real file to decode.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
