/*
 * Robolectric tests walk from the main screen through customers, farms, houses, cycles and the
 * cycle form, as a user taps through them, against the shared test server. The helpers at the top
 * fill the breed and vaccine dialogs, read texts from list rows, and check the chooser intent used
 * for cycle reports. readCycle reads the house screen's private cycle field by reflection, because
 * several steps must wait until that cycle has loaded. Some tests make the server stop, hold an
 * answer behind a Semaphore, or answer without data, and then check that each screen closes with
 * the timeout toast. Two tests switch the default locale and restore it in finally.
 */
package com.evtelio.digifarm

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.activities.ActivityCustomer
import com.evtelio.digifarm.activities.ActivityCycle
import com.evtelio.digifarm.activities.ActivityCycleForm
import com.evtelio.digifarm.activities.ActivityFarm
import com.evtelio.digifarm.activities.ActivityHouse
import com.evtelio.digifarm.adapters.BreedRecyclerViewAdapter
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.profiles.Broiler
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Semaphore

/** Customers, farms, houses and cycles, driven from the main screen as a user does. */
class CyclesTest : AppTest() {

    // ---- helpers -------------------------------------------------------------------------------

    private fun RecyclerView.texts(id: Int) = rows().map { it.findViewById<TextView>(id).text.toString() }

    /**
     * The view is expected to be a TextView and to exist, and the result is its text as a String.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The PDF of a cycle report, opened through a chooser as the app does. */
    private fun assertReport(from: Activity, cycleId: Int) {
        // The report is not opened directly. The chooser wraps a view intent of PDF type whose
        // address ends with the cycle id as the cid parameter.
        val chooser = shadowOf(from).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        assertEquals("http://localhost:8089/digifarm/api/view_cycle_report.php?cid=$cycleId", view.data.toString())
    }

    /** The user comes back to the screen from the app it started. */
    private fun ActivityController<*>.comeBack() {
        // Pausing and resuming runs the screen's resume path again, which these screens use to
        // reload from the server.
        pause().resume()
    }

    /** The cycle the house screen has read from the server (id 0 until then). */
    private fun ActivityHouse.readCycle() =
        ActivityHouse::class.java.getDeclaredField("cycle").apply { isAccessible = true }.get(this) as com.evtelio.digifarm.profiles.Cycle

    private fun fillBreed(dialog: AlertDialog, name: String, doc: String, sex: String, quantity: String) {
        // The three autocomplete fields are set with false, so no suggestion popup opens. The
        // quantity is typed as plain text, and then ok is called on the dialog.
        dialog.findViewById<AutoCompleteTextView>(R.id.breed_name)!!.setText(name, false)
        dialog.findViewById<AutoCompleteTextView>(R.id.doc_source)!!.setText(doc, false)
        dialog.findViewById<AutoCompleteTextView>(R.id.sex)!!.setText(sex, false)
        dialog.findViewById<EditText>(R.id.quantity)!!.setText(quantity)
        dialog.ok()
    }

    private fun fillVaccine(dialog: AlertDialog, name: String, age: String, route: String) {
        // The vaccine name is a plain EditText, while age and route are autocomplete fields set
        // without filtering.
        dialog.findViewById<EditText>(R.id.vaccine_name)!!.setText(name)
        dialog.findViewById<AutoCompleteTextView>(R.id.administer_age)!!.setText(age, false)
        dialog.findViewById<AutoCompleteTextView>(R.id.administer_route)!!.setText(route, false)
        dialog.ok()
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    fun customersFilteredByMillAndSearchThenOpened() {
        val main = logIn()
        val list = customers(main)
        // The mill chip narrows the list to two customers. Their names are sorted because the
        // list's order is not asserted.
        main.findViewById<Chip>(R.id.chip_gcs).performClick()
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Dela Paz Agri Ventures", "Sunrise Livestock Corp"), list.texts(R.id.cust_name).sorted())
        main.findViewById<ChipGroup>(R.id.chip_group).clearCheck()      // no chip: no mill filter
        waitUntil { list.adapter!!.itemCount == 10 }
        // The search matches farm names as well as customer names, so a farm's name alone finds
        // its customer.
        main.findViewById<EditText>(R.id.customer_searchbar).setText("tiaong")   // a farm's name
        waitUntil { list.adapter!!.itemCount == 1 }
        main.findViewById<Chip>(R.id.chip_all).performClick()
        main.findViewById<EditText>(R.id.customer_searchbar).setText("reyes")    // a customer's name
        waitUntil { list.adapter!!.itemCount == 1 }
        list.rows()[0].performClick()
        assertEquals("Reyes Poultry Farms", next(main, ActivityCustomer::class.java).text(R.id.cust_name))
        controller(main).recreate()     // the system rebuilds the list's tab after a rotation

        // Another menu picked while the list still loads: its late timeout needs no screen that is gone.
        val again = logIn()
        waitForLookupFiles(again)
        // The Semaphore starts with no permits, so the server holds the customers answer until
        // release. The menu can therefore be switched while the request is still pending.
        val answer = Semaphore(0)
        serverHolds("retrieve_all_customers.php", answer)
        val menu = again.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        menu.selectedItemId = R.id.menu_customers
        idle()
        menu.selectedItemId = R.id.menu_settings
        idle()
        // Resetting the toasts before the release means only a toast raised after the held answer
        // arrives can meet the wait below.
        ShadowToast.reset()
        answer.release()
        waitUntil { latestToast() == app.getString(R.string.connection_timeout_message) }
    }

    @Test
    fun customerShowsItsFarmsWithLastVisitAndSearch() {
        val main = logIn()
        customers(main).row(R.id.cust_name, "Reyes Poultry Farms").performClick()
        val screen = next(main, ActivityCustomer::class.java)
        // The contact numbers shown are the customer's own. The farm list then shows each farm's
        // last visit date and who made it.
        assertEquals("0442345678", screen.text(R.id.cust_contact))
        assertEquals("09170001111", screen.text(R.id.cust_alt_contact))
        val farms = screen.list()
        waitUntil { farms.adapter!!.itemCount == 2 }
        val plaridel = farms.row(R.id.farm_name, "Plaridel Farm")
        assertEquals("04-12-2025", plaridel.findViewById<TextView>(R.id.visit_date).text.toString())
        assertEquals(View.VISIBLE, plaridel.findViewById<View>(R.id.visit_by_layout).visibility)
        // The farm search narrows the list to a single farm, and tapping it opens that farm's
        // screen.
        screen.findViewById<EditText>(R.id.farm_searchbar).setText("pulilan")
        waitUntil { farms.adapter!!.itemCount == 1 }
        farms.rows()[0].performClick()
        assertEquals("Pulilan Farm", next(screen, ActivityFarm::class.java).text(R.id.farm_name))
        controller(screen).recreate()
    }

    @Test
    fun farmCallsMapsAndListsHouses() {
        val screen = openFarm("Reyes Poultry Farms", "Plaridel Farm")
        val farm = screen.get()
        assertEquals("RPF-01", farm.text(R.id.farm_site_code))
        farm.findViewById<Button>(R.id.call_btn).performClick()
        // The call button starts a dial intent with the farm's number instead of calling.
        shadowOf(farm).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:09170001112", it.data.toString())
        }
        screen.comeBack()
        farm.findViewById<Button>(R.id.location_btn).performClick()
        // The location button targets the maps app's package with a geo uri built from the farm's
        // coordinates.
        shadowOf(farm).nextStartedActivity.let {
            assertEquals("com.google.android.apps.maps", it.`package`)
            assertTrue(it.data.toString().startsWith("geo:14.8872,120.8570?q="))
        }
        screen.comeBack()
        val houses = farm.list()
        waitUntil { houses.adapter!!.itemCount == 2 }
        val house1 = houses.row(R.id.house_name, "House 1")
        assertEquals("Tunnel Ventilated", house1.findViewById<TextView>(R.id.house_type).text.toString())
        // House 1 shows the badge for an ongoing cycle, and House 2 shows the badge for none.
        assertEquals(View.VISIBLE, house1.findViewById<View>(R.id.house_cycle_true).visibility)
        assertEquals(View.VISIBLE, houses.row(R.id.house_name, "House 2").findViewById<View>(R.id.house_cycle_false).visibility)
        house1.performClick()
        assertEquals("H1", next(farm, ActivityHouse::class.java).text(R.id.house_code))
        screen.recreate()
    }

    @Test
    fun farmWithoutContactOrCoordinatesSaysSo() {
        // A farm without a contact number or coordinates shows a toast for each button, and the
        // test expects no intent.
        val farm = openFarm("Sunrise Livestock Corp", "Tiaong Farm").get()
        farm.findViewById<Button>(R.id.call_btn).performClick()
        assertEquals(farm.getString(R.string.no_contact_message), latestToast())
        farm.findViewById<Button>(R.id.location_btn).performClick()
        assertEquals(farm.getString(R.string.no_coordinates_message), latestToast())
    }

    @Test
    fun houseShowsStatusAndPreviousCycleReports() {
        val screen = openHouse("Reyes Poultry Farms", "Plaridel Farm", "House 1")
        val house = screen.get()
        assertEquals("ACTIVE", house.text(R.id.cycle_status))
        assertTrue(house.findViewById<Button>(R.id.view_cycle_btn).isEnabled)
        assertEquals(house.getString(R.string.stop_cycle), house.text(R.id.start_stop_btn))
        val previous = house.list(R.id.cycle_recycler_view)
        // The previous cycles list holds only ended cycles. Tapping one opens its report through
        // assertReport.
        assertEquals(listOf("BULF1H1T250801"), previous.texts(R.id.cycle_code))
        assertEquals("12-09-2025", previous.rows()[0].findViewById<TextView>(R.id.end_date).text.toString())
        previous.rows()[0].performClick()
        assertReport(house, 1)
        screen.comeBack()
        house.findViewById<Button>(R.id.view_cycle_btn).performClick()
        // The cycle screen can start after some delay, so the test polls peekNextStartedActivity
        // before reading the intent.
        waitUntil { shadowOf(house).peekNextStartedActivity() != null }
        assertEquals(ActivityCycle::class.java.name, shadowOf(house).nextStartedActivity.component!!.className)
    }

    @Test
    fun startCycleFromHouse() {
        val house = openHouse("Reyes Poultry Farms", "Plaridel Farm", "House 2").get()
        // An inactive house has its view button disabled, and its start button opens the cycle
        // form.
        assertEquals("INACTIVE", house.text(R.id.cycle_status))
        assertFalse(house.findViewById<Button>(R.id.view_cycle_btn).isEnabled)
        house.findViewById<Button>(R.id.start_stop_btn).performClick()
        val request = shadowOf(house).peekNextStartedActivity()
        val form = next(house, ActivityCycleForm::class.java)
        form.findViewById<Button>(R.id.start_cycle_btn).performClick()
        // Starting with nothing entered is refused with a toast, and the form stays open.
        assertEquals(form.getString(R.string.input_insufficient_message), latestToast())

        form.findViewById<Button>(R.id.breed_btn).performClick()
        fillBreed(form.dialog("breed_dialog"), "Ross 308", "Southern Luzon Hatchery", "As Hatched", "4000")
        assertEquals("4000", form.text(R.id.population))
        assertEquals("0.20", form.text(R.id.density))       // 800 sq. m / 4000 birds
        form.findViewById<Button>(R.id.vac_btn).performClick()
        fillVaccine(form.dialog("vaccine_dialog"), "ND-IB", "1", "Spray")
        form.findViewById<Button>(R.id.start_cycle_btn).performClick()
        latestDialog().ok()
        waitUntil { form.isFinishing }
        assertEquals(form.getString(R.string.cycle_create_success), latestToast())
        val cycle = next(form, ActivityCycle::class.java)
        waitUntil { cycle.text(R.id.cycle_population) == "4000" }
        // The date part of the code is computed here, in the app's yyMMdd pattern, so the test
        // does not depend on the day it runs.
        assertEquals("BULF1H2T" + SimpleDateFormat("yyMMdd", Locale.US).format(Date()), cycle.text(R.id.cycle_code))
        assertEquals("YES", cycle.text(R.id.cycle_vac_status))
        // The form's result is handed back to the house by hand, and the house then shows the
        // cycle as active with its view button enabled.
        shadowOf(house).receiveResult(request, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        assertEquals("ACTIVE", house.text(R.id.cycle_status))
        assertTrue(house.findViewById<Button>(R.id.view_cycle_btn).isEnabled)
    }

    @Test
    fun breedAndVaccineDialogsCheckInputAndEditTheList() {
        val house = openHouse("Reyes Poultry Farms", "Plaridel Farm", "House 2").get()
        house.findViewById<Button>(R.id.start_stop_btn).performClick()
        val form = next(house, ActivityCycleForm::class.java)
        fun addBreed(name: String, doc: String, sex: String, quantity: String) {
            form.findViewById<Button>(R.id.breed_btn).performClick()
            fillBreed(form.dialog("breed_dialog"), name, doc, sex, quantity)
        }

        // Each empty required field is named in turn.
        form.findViewById<Button>(R.id.breed_btn).performClick()
        val dialog = form.dialog("breed_dialog")
        val errors = listOf(R.id.breed_name_layout, R.id.doc_source_layout, R.id.sex_layout, R.id.quantity_layout)
        val fields = listOf(R.id.breed_name to "Cobb 500", R.id.doc_source to "Highland Hatchery San Pablo", R.id.sex to "Male")
        for ((i, message) in listOf(R.string.breed_name_validation, R.string.doc_source_validation,
                R.string.sex_validation, R.string.quantity_validation).withIndex()) {
            // Each ok reports only the first empty required field, and that field is filled before
            // the next round. The quantity is the last field checked.
            dialog.ok()
            assertEquals(form.getString(message), dialog.findViewById<TextInputLayout>(errors[i])!!.error)
            if (i < 3) dialog.findViewById<AutoCompleteTextView>(fields[i].first)!!.setText(fields[i].second, false)
        }
        dialog.findViewById<EditText>(R.id.quantity)!!.setText("3000")
        dialog.ok()

        // Duplicate rules: same sex; a new as-hatched entry; an existing as-hatched entry.
        addBreed("Cobb 500", "Highland Hatchery San Pablo", "Male", "10")
        assertEquals("Male Cobb 500 from Highland Hatchery San Pablo is already in the list.", latestToast())
        addBreed("Cobb 500", "Highland Hatchery San Pablo", "As Hatched", "10")
        assertEquals("Cobb 500 from Highland Hatchery San Pablo is already in the list as Male or Female.", latestToast())
        // A different hatchery takes an As Hatched entry, so a Female entry from it is refused
        // afterwards.
        addBreed("Cobb 500", "Central Luzon Hatchery", "As Hatched", "500")
        addBreed("Cobb 500", "Central Luzon Hatchery", "Female", "10")
        assertEquals("Cobb 500 from Central Luzon Hatchery is already in the list as As Hatched.", latestToast())
        // Female beside Male from the same hatchery is accepted, which gives 3000 + 500 + 1000 =
        // 4500.
        addBreed("Cobb 500", "Highland Hatchery San Pablo", "Female", "1000")
        val breeds = form.list(R.id.breed_recycler_view)
        assertEquals(3, breeds.adapter!!.itemCount)
        assertEquals("4500", form.text(R.id.population))

        // Tap edits a row, long-press deletes it; population follows.
        breeds.rows()[2].performClick()
        form.dialog("breed_dialog").let {
            it.findViewById<EditText>(R.id.quantity)!!.setText("5000")
            it.ok()
        }
        assertEquals("8500", form.text(R.id.population))
        breeds.rows()[0].performLongClick()
        latestDialog().ok()
        assertEquals(listOf("500", "5000"), breeds.texts(R.id.quantity))
        assertEquals("5500", form.text(R.id.population))

        // A refused edit changes neither the row nor what the form sends, and the row still takes a valid edit.
        breeds.rows()[1].performClick()
        form.dialog("breed_dialog").let {
            // Moving the Female row to the hatchery that holds an As Hatched entry is refused. The
            // dataSet check below shows the refused value did not stay in the row.
            it.findViewById<AutoCompleteTextView>(R.id.doc_source)!!.setText("Central Luzon Hatchery", false)
            it.ok()
        }
        assertEquals("Cobb 500 from Central Luzon Hatchery is already in the list as As Hatched.", latestToast())
        breeds.rows()[1].performClick()
        form.dialog("breed_dialog").let {
            it.findViewById<EditText>(R.id.quantity)!!.setText("6000")
            it.ok()
        }
        // The later valid edit keeps the original hatchery and raises the quantity: 500 + 6000 =
        // 6500.
        assertEquals(listOf("Central Luzon Hatchery/As Hatched/500", "Highland Hatchery San Pablo/Female/6000"),
            (breeds.adapter as BreedRecyclerViewAdapter).dataSet.map { "${it.docName}/${it.sex}/${it.quantity}" })
        assertEquals("6500", form.text(R.id.population))

        // Vaccines: required name, age and route; tap edits, long-press deletes.
        form.findViewById<Button>(R.id.vac_btn).performClick()
        val vaccine = form.dialog("vaccine_dialog")
        // The vaccine dialog checks name, age and route in that order, one error per ok.
        vaccine.ok()
        assertEquals(form.getString(R.string.vaccine_name_validation), vaccine.findViewById<TextInputLayout>(R.id.vac_name_layout)!!.error)
        vaccine.findViewById<EditText>(R.id.vaccine_name)!!.setText("ND-IB")
        vaccine.ok()
        assertEquals(form.getString(R.string.vaccine_age_validation), vaccine.findViewById<TextInputLayout>(R.id.administer_age_layout)!!.error)
        vaccine.findViewById<AutoCompleteTextView>(R.id.administer_age)!!.setText("1", false)
        vaccine.ok()
        assertEquals(form.getString(R.string.vaccine_route_validation), vaccine.findViewById<TextInputLayout>(R.id.administer_route_layout)!!.error)
        fillVaccine(vaccine, "ND-IB", "1", "Spray")
        form.findViewById<Button>(R.id.vac_btn).performClick()
        fillVaccine(form.dialog("vaccine_dialog"), "Gumboro", "14", "Drinking Water")
        val vaccines = form.list(R.id.vac_recycler_view)
        vaccines.rows()[0].performClick()
        // Tapping a vaccine row opens a dialog tagged med_dialog, which sets the row's remark. The
        // other row keeps an empty remark.
        form.dialog("med_dialog").let {
            it.findViewById<EditText>(R.id.remark)!!.setText("At hatchery")
            it.ok()
        }
        assertEquals(listOf("At hatchery", ""), vaccines.texts(R.id.remark))
        // Long-pressing the second vaccine and confirming leaves only the first.
        vaccines.rows()[1].performLongClick()
        latestDialog().ok()
        assertEquals(listOf("ND-IB"), vaccines.texts(R.id.vaccine_name))
        // A rotation closes an edit dialog, which cannot get its entry back, rather than reopen it to add.
        vaccines.rows()[0].performClick()
        form.dialog("med_dialog")
        assertNull(controller(form).recreate().get().supportFragmentManager.findFragmentByTag("med_dialog"))
    }

    @Test
    fun ongoingCycleShowsBreedsVaccinesAndVisits() {
        val house = openHouse("Reyes Poultry Farms", "Plaridel Farm", "House 1").get()
        house.findViewById<Button>(R.id.view_cycle_btn).performClick()
        val cycle = next(house, ActivityCycle::class.java)
        // The cycle fields load with some delay, so the wait needs both the hidden progress frame
        // and a non-empty code.
        waitUntil { cycle.findViewById<View>(R.id.progress_frame).visibility == View.GONE && cycle.text(R.id.cycle_code).isNotEmpty() }
        assertEquals("BULF1H1T251120", cycle.text(R.id.cycle_code))
        assertEquals("12000", cycle.text(R.id.cycle_population))
        assertEquals("0.1 sq. m per bird", cycle.text(R.id.cycle_density))
        assertEquals("YES", cycle.text(R.id.cycle_vac_status))
        assertEquals("20-11-2025", cycle.text(R.id.cycle_intake_datetime))
        cycle.findViewById<Button>(R.id.breed_button).performClick()
        // The expected counts are written as five cells plus two sets of five for the breeds, and
        // four plus two sets of four for the vaccines.
        assertEquals(5 + 2 * 5, cycle.findViewById<GridLayout>(R.id.breed_grid).childCount)
        cycle.findViewById<Button>(R.id.vaccine_button).performClick()
        assertEquals(4 + 2 * 4, cycle.findViewById<GridLayout>(R.id.vaccine_grid).childCount)

        val forms = cycle.list(R.id.form_recycler_view)
        waitUntil { forms.adapter!!.itemCount == 2 }
        assertEquals(listOf("27-11-2025", "04-12-2025"), forms.texts(R.id.timestamp))
        assertEquals(listOf("Juan Reyes", "Maria Santos"), forms.texts(R.id.visited_by))
        forms.rows()[0].performClick()
        latestDialog().findViewById<Button>(R.id.view_report_btn)!!.performClick()
        assertReport(cycle, 2)
        forms.rows()[0].performClick()
        latestDialog().findViewById<Button>(R.id.open_form_btn)!!.performClick()
        val open = shadowOf(cycle).nextStartedActivity
        assertEquals(ActivityBroilerForm::class.java.name, open.component!!.className)
        // The IsUser extra is true because the current user wrote the first visit. The picked
        // visit is written to the selected file before the form starts.
        assertTrue(open.getBooleanExtra("IsUser", false))          // visit 2 is juan's
        val selected = Gson().fromJson(HandlerFiles(cycle, cycle).readFile(cycle.getString(R.string.selected_broiler_file)), Broiler::class.java)
        assertEquals(2, selected.id)
    }

    @Test
    fun editCycleShowsOnCycleScreen() {
        val house = openHouse("Dela Paz Agri Ventures", "Lipa Hills Farm", "House 1").get()
        house.findViewById<Button>(R.id.view_cycle_btn).performClick()
        val cycleController = follow(house, ActivityCycle::class.java)
        val cycle = cycleController.get()
        waitUntil { cycle.text(R.id.cycle_population) == "8000" }
        // A cycle without vaccines hides its vaccine button, which appears at the end once a
        // vaccine has been added.
        assertEquals(View.GONE, cycle.findViewById<View>(R.id.vaccine_button).visibility)
        // A quick double tap starts the form twice before the cycle screen pauses.
        repeat(2) { cycle.findViewById<Button>(R.id.action_button).performClick() }
        var form = next(cycle, ActivityCycleForm::class.java)
        assertEquals(form.getString(R.string.edit_cycle_button), form.text(R.id.start_cycle_btn))
        assertEquals("8000", form.text(R.id.population))
        form.list(R.id.breed_recycler_view).rows()[0].performClick()
        form.dialog("breed_dialog")
        // After a rotation no breed dialog is left, and the row can still be tapped to edit.
        form = controller(form).recreate().get()
        assertNull(form.supportFragmentManager.findFragmentByTag("breed_dialog"))
        form.list(R.id.breed_recycler_view).rows()[0].performClick()
        val dialog = form.dialog("breed_dialog")
        dialog.findViewById<EditText>(R.id.quantity)!!.setText("7000")
        dialog.ok()
        assertEquals("7000", form.text(R.id.population))
        form.findViewById<Button>(R.id.vac_btn).performClick()
        fillVaccine(form.dialog("vaccine_dialog"), "ND-IB", "1", "Spray")
        form.findViewById<Button>(R.id.start_cycle_btn).performClick()
        latestDialog().ok()
        waitUntil { form.isFinishing }
        assertEquals(form.getString(R.string.cycle_edit_success), latestToast())
        // Resuming the cycle screen reloads it from the server, so the new population, the vaccine
        // status and the button must all come back from there.
        cycleController.pause().resume()
        waitUntil { cycle.text(R.id.cycle_population) == "7000" }
        assertEquals("BATF3H5T251201", cycle.text(R.id.cycle_code))
        assertEquals("YES", cycle.text(R.id.cycle_vac_status))
        assertEquals(View.VISIBLE, cycle.findViewById<View>(R.id.vaccine_button).visibility)
    }

    @Test
    fun screensBackOutWhenTheServerIsDownOrAnswersWithoutTheirData() {
        val farm = openFarm("Reyes Poultry Farms", "Plaridel Farm")
        farm.get().list().let { waitUntil { it.adapter!!.itemCount == 2 }; it.row(R.id.house_name, "House 1").performClick() }
        val house = follow(farm.get(), ActivityHouse::class.java)
        // Waiting for a non-zero cycle id makes sure the house screen has loaded before the server
        // is made to fail.
        waitUntil { house.get().readCycle().id != 0 }
        // A stopped server and an answer without the expected data must both close the new cycle
        // screen with the timeout toast.
        for (failure in listOf({ server.stop() }, { serverAnswers("{}") })) {
            failure()
            house.get().findViewById<Button>(R.id.view_cycle_btn).performClick()
            val cycle = next(house.get(), ActivityCycle::class.java)
            waitUntil { cycle.isFinishing }
            assertEquals(app.getString(R.string.connection_timeout_message), latestToast())
        }
        // Coming back to the house and farm screens reloads them.
        for (screen in listOf(house, farm)) {
            // Once the server fails, resuming the house and farm screens reloads them, and each of
            // them closes as well.
            screen.pause().resume()
            waitUntil { screen.get().isFinishing }
        }
        serverBack()
        val main = logIn()
        customers(main).row(R.id.cust_name, "Reyes Poultry Farms").performClick()
        // The empty answer is set after the row tap and before the customer screen loads, so its
        // own request gets the answer without data.
        serverAnswers("{}")
        val customer = next(main, ActivityCustomer::class.java)
        waitUntil { customer.isFinishing }
        assertEquals(app.getString(R.string.connection_timeout_message), latestToast())
    }

    @Test
    fun refusedStartOrEditShowsTheServersMessageAndKeepsTheForm() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)       // a decimal comma, which the density must not take
        try {
            val farm = openFarm("Dela Paz Agri Ventures", "Lipa Hills Farm").get()
            val houses = farm.list()
            waitUntil { houses.adapter!!.itemCount == 2 }
            houses.row(R.id.house_name, "House 2").performClick()
            val empty = next(farm, ActivityHouse::class.java)
            empty.findViewById<Button>(R.id.start_stop_btn).performClick()
            val start = next(empty, ActivityCycleForm::class.java)
            start.findViewById<Button>(R.id.breed_btn).performClick()
            fillBreed(start.dialog("breed_dialog"), "Ross 308", "Southern Luzon Hatchery", "As Hatched", "4000")
            houses.row(R.id.house_name, "House 1").performClick()
            val ongoing = next(farm, ActivityHouse::class.java)
            ongoing.findViewById<Button>(R.id.view_cycle_btn).performClick()
            val cycle = next(ongoing, ActivityCycle::class.java)
            waitUntil { cycle.findViewById<View>(R.id.progress_frame).visibility == View.GONE && cycle.text(R.id.cycle_population) == "8000" }
            cycle.findViewById<Button>(R.id.action_button).performClick()
            val edit = next(cycle, ActivityCycleForm::class.java)

            serverAnswers("""{"cycle":{"status":"NO","message":"This house already has an ongoing cycle."}}""")
            // The start form stays open behind the cycle and edit screens. Both forms must show
            // the server's message and stay open instead of finishing.
            for (form in listOf(start, edit)) {
                ShadowToast.reset()
                form.findViewById<Button>(R.id.start_cycle_btn).performClick()
                latestDialog().ok()
                waitUntil { latestToast() == "This house already has an ongoing cycle." }
                assertFalse(form.isFinishing)
            }
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun stopCycleRemovesItsEntriesAndOffersReport() {
        val screen = openHouse("Dela Paz Agri Ventures", "Lipa Hills Farm", "House 1")
        var house = screen.get()
        val files = HandlerFiles(house, house)
        val folder = house.getString(R.string.broiler_folder)
        // Two stored entries are written: an unuploaded one for cycle 3, the one being stopped,
        // and a draft for cycle 4.
        files.writeFile(folder, "20251202-090000-Unupload", Gson().toJson(Broiler().apply { cycleId = 3 }))
        files.writeFile(folder, "20251203-090000-Draft", Gson().toJson(Broiler().apply { cycleId = 4 }))
        // The stop button works once the ongoing cycle has been read.
        waitUntil { house.readCycle().id == 3 }
        // A rotation closes the dialog, which cannot get its intake date back; the button opens it again.
        house.findViewById<Button>(R.id.start_stop_btn).performClick()
        house.dialog("stop_cycle_dialog")
        house = screen.recreate().get()
        assertNull(house.supportFragmentManager.findFragmentByTag("stop_cycle_dialog"))
        waitUntil { house.readCycle().id == 3 }

        // The stop dialog takes the cycle's final body weight, feed intake and FCR before it
        // accepts.
        house.findViewById<Button>(R.id.start_stop_btn).performClick()
        val dialog = house.dialog("stop_cycle_dialog")
        dialog.findViewById<EditText>(R.id.body_weight)!!.setText("2100")
        dialog.findViewById<EditText>(R.id.feed_intake)!!.setText("3500")
        dialog.findViewById<EditText>(R.id.fcr)!!.setText("1.6")
        dialog.ok()
        waitUntil { house.text(R.id.cycle_status) == "INACTIVE" }
        assertEquals(house.getString(R.string.start_cycle), house.text(R.id.start_stop_btn))
        assertEquals(listOf("BATF3H5T251201"), house.list(R.id.cycle_recycler_view).texts(R.id.cycle_code))
        // Stopping removes the stored entries of cycle 3 only, so the draft of cycle 4 is left.
        assertEquals(listOf("20251203-090000-Draft"), files.listFiles(folder))
        // After the stop, a dialog offers the report. Calling ok on it opens the report of cycle 3
        // through the chooser.
        latestDialog().ok()
        assertReport(house, 3)
    }
}
