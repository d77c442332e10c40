/*
 * Drives the entry screens under Robolectric the way a user would. Each test logs in, opens an
 * entry-list card on the dashboard, and works drafts, the binding dialog, the broiler form, batch
 * upload and deletion by clicks. It then checks which files HandlerFiles holds under "Broiler",
 * and which toasts, dialogs and empty-list texts appear. The file name's suffix (-Draft,
 * -Unupload, -Uploaded) shows the entry's state, so most assertions compare the sorted file list.
 * Calls that stop, hold, stub or restore the server switch between failure modes, and waitUntil
 * polls for the results of background requests.
 */
package com.evtelio.digifarm

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.activities.ActivityEntries
import com.evtelio.digifarm.activities.ActivityMain
import com.evtelio.digifarm.adapters.EntryRecyclerViewAdapter
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.profiles.Broiler
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import farmserver.FarmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Semaphore

/** Drafts, binding, entry lists, batch upload and delete, from the dashboard cards as a user goes. */
class EntriesTest : AppTest() {

    // ---- helpers -------------------------------------------------------------------------------

    private val files by lazy { Robolectric.buildActivity(Activity::class.java).create().get().let { HandlerFiles(it, it) } }
    /**
     * Sorted, so that comparisons with expected lists do not depend on the order the directory
     * listing returns.
     */
    private fun broilerFiles(): List<String> = files.listFiles("Broiler").sorted()
    /**
     * Parses the JSON stored on disk with Gson, so tests check fields as persisted rather than as
     * the screen holds them.
     */
    private fun stored(name: String): Broiler = Gson().fromJson(files.readFile("Broiler", name), Broiler::class.java)

    /** Logs in as juan and waits for the offline lookup files; the main screen stays under a controller. */
    private fun main(): ActivityController<ActivityMain> {
        val main = logIn()
        waitForLookupFiles(main)
        // Returned as a controller so that card() can pause and resume the dashboard before each
        // tap.
        return controller(main)
    }

    /** Comes back to the dashboard (its cards rescan on resume) and taps a card. */
    private fun card(main: ActivityController<ActivityMain>, id: Int): ActivityEntries {
        // idle() then runs the queued work, so the rescanned counts reach the card before it is
        // clicked.
        main.pause().resume()
        idle()
        main.get().findViewById<View>(id).performClick()
        // next() yields the ActivityEntries started by the click, which is the list the card
        // opens.
        return next(main.get(), ActivityEntries::class.java)
    }

    private fun ActivityEntries.rows() = findViewById<RecyclerView>(R.id.recycler_view).rows()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Returns null whenever the empty frame is hidden, so tests assert null to mean the list has
     * rows; text() is called on the text view itself, whose findViewById matches its own id.
     */
    private fun ActivityEntries.emptyText(): String? =
        if (findViewById<View>(R.id.no_item_frame).visibility == View.VISIBLE) findViewById<View>(R.id.no_item_text).text(R.id.no_item_text) else null

    /** "New draft" in the Draft list → the form → save with a remark; the list gets the form's result. */
    private fun newDraft(entries: ActivityEntries, remark: String): String {
        // Snapshot taken before saving, so the new draft is found as the one file that was not
        // there before.
        val before = broilerFiles()
        entries.findViewById<View>(R.id.button).performClick()
        val ctl = follow(entries, ActivityBroilerForm::class.java)
        val form = ctl.loaded()
        form.findViewById<View>(R.id.save_btn).performClick()
        val dialog = form.dialog("dialog_draft")
        dialog.findViewById<EditText>(R.id.remark)!!.setText(remark)
        dialog.ok()
        assertEquals(app.getString(R.string.saved_message), latestToast())
        assertTrue(form.isFinishing)
        // Robolectric does not deliver the form's result by itself; receiveResult hands it to the
        // list, which then refreshes.
        shadowOf(entries).receiveResult(ctl.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        idle()
        // single() fails the test if saving made no file or more than one.
        return (broilerFiles() - before.toSet()).single()
    }

    /** Link mode → tap the draft row → pick House 1 of Lipa Hills Farm (GCS), which has cycle 3 ongoing; the dialog waits for OK. */
    private fun bindingDialog(entries: ActivityEntries, row: Int = 0): AlertDialog {
        // Link mode must be on first; without it the same tap opens the draft in the form, as the
        // first test shows.
        entries.findViewById<View>(R.id.link_button).performClick()
        entries.rows()[row].performClick()
        val dialog = entries.dialog("binding_dialog")
        // Filled in the order mill, customer, farm, house, which is the order in which OK reports
        // missing fields in the binding test.
        dialog.findViewById<AutoCompleteTextView>(R.id.mill)!!.pick("GCS")
        dialog.findViewById<AutoCompleteTextView>(R.id.customer)!!.pick("Dela Paz Agri Ventures")
        dialog.findViewById<AutoCompleteTextView>(R.id.farm)!!.pick("Lipa Hills Farm")
        dialog.findViewById<AutoCompleteTextView>(R.id.house)!!.pick("House 1")
        return dialog
    }

    private fun bind(entries: ActivityEntries): ActivityController<ActivityBroilerForm> {
        // OK with a valid house binds the draft and starts the form; follow() returns that form's
        // controller.
        bindingDialog(entries).ok()
        return follow(entries, ActivityBroilerForm::class.java)
    }

    /** A pending (-Unupload) entry made by the app: a draft bound to a cycle, left with Back → yes. */
    private fun pendingEntry(main: ActivityController<ActivityMain>): String {
        val entries = card(main, R.id.draft_card)
        newDraft(entries, "Pending")
        val form = bind(entries).loaded()
        // Back, then confirming the dialog, leaves the bound entry on disk under its -Unupload
        // name.
        form.onBackPressed()
        latestDialog().ok()
        assertTrue(form.isFinishing)
        return broilerFiles().single { it.endsWith("-Unupload") }
    }

    private fun offline() {
        // With no active network info, the shadowed ConnectivityManager reports the device as
        // offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    fun draftIsSavedWithItsRemarkOfflineOpenedAndDeleted() {
        val main = main()
        // The server is stopped and the network is gone, so creating, opening and deleting a draft
        // must work with neither.
        server.stop()
        offline()
        val entries = card(main, R.id.draft_card)
        assertEquals(app.getString(R.string.empty_entries_draft), entries.emptyText())

        val name = newDraft(entries, "North shed, resume later")
        // The name is eight digits, a dash, six digits, then -Draft.
        assertTrue(name.matches(Regex("\\d{8}-\\d{6}-Draft")))
        assertEquals("North shed, resume later", stored(name).draftRemark)
        assertEquals(1, stored(name).userId)
        assertEquals(null, entries.emptyText())
        val row = entries.rows().single()
        // A draft has no customer yet, so its remark is shown in the customer-name slot; with an
        // empty remark the next test sees "DRAFT".
        assertEquals("North shed, resume later", row.text(R.id.customer_name))

        // Tap opens the draft in the form, ready to be edited.
        row.performClick()
        val form = follow(entries, ActivityBroilerForm::class.java).loaded()
        assertTrue(form.isDraft)
        assertEquals("North shed, resume later", form.broiler.draftRemark)
        assertEquals(app.getString(R.string.broiler_draft_preview_title), form.supportActionBar!!.title)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.draft_frame).visibility)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.action_button).visibility)

        // Long-press asks first, then deletes the file.
        entries.rows().single().performLongClick()
        // The long press only opens a confirmation; the file is removed after OK.
        latestDialog().ok()
        assertEquals(emptyList<String>(), broilerFiles())
        assertEquals(app.getString(R.string.empty_entries_draft), entries.emptyText())
    }

    @Test
    fun draftIsBoundToAnOngoingCycleThenOpensAsPendingToFinish() {
        val main = main()
        var entries = card(main, R.id.draft_card)
        val draft = newDraft(entries, "")
        // An empty remark falls back to the "DRAFT" label.
        assertEquals("DRAFT", entries.rows().single().text(R.id.customer_name))

        entries.findViewById<View>(R.id.link_button).performClick()
        entries.rows().single().performClick()
        entries.dialog("binding_dialog")
        // A rotation closes the dialog, which cannot get its draft back; the row opens it again.
        entries = controller(entries).recreate().get()
        // After recreate no fragment has the dialog's tag, so the test opens it again through link
        // mode and the row.
        assertNull(entries.supportFragmentManager.findFragmentByTag("binding_dialog"))
        entries.findViewById<View>(R.id.link_button).performClick()
        entries.rows().single().performClick()
        val dialog = entries.dialog("binding_dialog")
        val errors = mutableListOf<String>()
        // Presses OK and records the error on the given layout; OK must leave the dialog open
        // while a field is invalid.
        fun okAndError(layout: Int) {
            dialog.ok()
            errors += dialog.findViewById<TextInputLayout>(layout)!!.error.toString()
        }
        // Each OK is pressed with one more field filled, so each press yields the error for the
        // next unfilled field.
        okAndError(R.id.mill_layout)
        dialog.findViewById<AutoCompleteTextView>(R.id.mill)!!.pick("GCS")
        okAndError(R.id.customer_layout)
        dialog.findViewById<AutoCompleteTextView>(R.id.customer)!!.pick("Dela Paz Agri Ventures")
        okAndError(R.id.farm_layout)
        dialog.findViewById<AutoCompleteTextView>(R.id.farm)!!.pick("Lipa Hills Farm")
        okAndError(R.id.house_layout)
        // House 2 has no ongoing cycle, so OK now fails with no_cycle_error instead of a
        // missing-field error.
        dialog.findViewById<AutoCompleteTextView>(R.id.house)!!.pick("House 2")
        okAndError(R.id.house_layout)
        assertEquals(listOf(R.string.mill_validation, R.string.customer_validation, R.string.farm_validation,
            R.string.house_validation, R.string.no_cycle_error).map { app.getString(it) }, errors)
        dialog.findViewById<AutoCompleteTextView>(R.id.house)!!.pick("House 1")
        dialog.ok()

        val form = follow(entries, ActivityBroilerForm::class.java).loaded()
        // Binding keeps the timestamp part of the name and swaps -Draft for -Unupload, which is
        // why the draft list turns empty.
        val pending = draft.replace("Draft", "Unupload")
        assertEquals(listOf(pending), broilerFiles())
        assertEquals(app.getString(R.string.empty_entries_draft), entries.emptyText())
        // The form takes its values from the bound cycle: cycle 3, house id 5, population 8000 and
        // the cycle's intake date.
        assertEquals(3, form.cycle.id)
        assertEquals(3, form.broiler.cycleId)
        assertEquals(5, form.broiler.houseId)
        assertEquals(8000, form.broiler.population)
        assertEquals("2025-12-01", form.broiler.intakeDate)
        // Not a preview, so the entry can still be edited and finished.
        assertFalse(form.isPreview)
    }

    @Test
    fun entryListsNameTheVisitAndOpenItReadOnly() {
        val main = main()
        val pending = pendingEntry(main)
        val entries = card(main, R.id.unupload_card)
        val row = entries.rows().single()
        // A bound entry's row shows the customer, farm and house in their own fields.
        assertEquals(listOf("Dela Paz Agri Ventures", "Lipa Hills Farm", "House 1"),
            listOf(R.id.customer_name, R.id.farm_name, R.id.house_name).map { row.text(it) })
        row.performClick()
        val ctl = follow(entries, ActivityBroilerForm::class.java)
        // The row passes the entry's file name to the form in the "FileName" extra.
        assertEquals(pending, ctl.intent.getStringExtra("FileName"))
        val form = ctl.loaded()
        // Entries opened from the pending list are read-only: preview title, and no save or action
        // button.
        assertTrue(form.isPreview)
        assertEquals(app.getString(R.string.broiler_preview_title), form.supportActionBar!!.title)
        assertEquals(View.GONE, form.findViewById<View>(R.id.save_btn).visibility)
        assertEquals(View.GONE, form.findViewById<View>(R.id.action_button).visibility)
    }

    @Test
    fun pendingEntriesSelectedAllAreUploaded() {
        val main = main()
        // A second pending entry is copied from the app-made one under a fixed timestamp-style
        // name, giving a batch of two.
        val pending = listOf("20251201-080000-Unupload", pendingEntry(main))
        files.writeFile("Broiler", pending[0], files.readFile("Broiler", pending[1]))

        // The server is down: an upload waits for the test's word, then gets 503. The first failure
        // ends the batch without a success message, and both entries stay pending.
        val answer = Semaphore(0)
        // Each held upload request waits for a permit on the semaphore; a permit is released only
        // when the test decides.
        serverHolds("upload_form.php", answer)
        var entries = card(main, R.id.unupload_card)
        entries.findViewById<CheckBox>(R.id.select_all_box).performClick()
        entries.findViewById<View>(R.id.button).performClick()
        answer.release()
        // The timeout toast marks the failed first upload; the existing comment says the batch
        // stops there.
        waitUntil { latestToast() == app.getString(R.string.connection_timeout_message) }
        answer.release()
        // The progress frame going GONE marks the end of the batch, success or failure.
        waitUntil { entries.progressFrame.visibility == View.GONE }
        assertEquals(app.getString(R.string.connection_timeout_message), latestToast())
        assertEquals(pending, broilerFiles())

        // A reply without the upload status ends the batch the same way.
        serverAnswers("{}")
        entries.findViewById<CheckBox>(R.id.select_all_box).performClick()
        entries.findViewById<View>(R.id.button).performClick()
        waitUntil { entries.progressFrame.visibility == View.GONE }
        assertEquals(pending, broilerFiles())

        // The server is back (a fresh start knows no session, so the user logs in again).
        serverBack()
        // Clears earlier toasts so that only this run's toast can satisfy the wait below.
        ShadowToast.reset()
        val again = main()
        entries = card(again, R.id.unupload_card)
        entries.findViewById<CheckBox>(R.id.select_all_box).performClick()
        entries.findViewById<View>(R.id.button).performClick()
        waitUntil { latestToast() == app.getString(R.string.entries_uploaded_message) }
        // A successful upload renames each file from -Unupload to -Uploaded.
        val uploaded = pending.map { it.replace("Unupload", "Uploaded") }
        assertEquals(uploaded, broilerFiles())
        // Every uploaded entry stores an id above zero.
        assertTrue(uploaded.all { stored(it).id > 0 })
        assertEquals(app.getString(R.string.empty_entries_unupload), entries.emptyText())
        // Both entries now appear in the uploaded list.
        assertEquals(listOf("Dela Paz Agri Ventures", "Dela Paz Agri Ventures"),
            card(again, R.id.upload_card).rows().map { it.text(R.id.customer_name) })
    }

    @Test
    fun draftStaysADraftWhenTheScreensCycleRequestFails() {
        // Gathers every draft made, since failures leave earlier drafts on disk and the final
        // check compares the full list.
        val drafts = mutableListOf<String>()
        // The dialog's own cycle request answered without the cycle binds nothing.
        val screen = card(main(), R.id.draft_card)
        drafts += newDraft(screen, "")
        val dialog = bindingDialog(screen)
        // Set after the dialog is filled, so the stubbed reply applies to the request OK sends.
        serverAnswers("{}")
        dialog.ok()
        waitUntil { latestToast() == app.getString(R.string.connection_timeout_message) }
        // cycleId 0 means the draft stayed unbound.
        assertEquals(0, stored(drafts.last()).cycleId)
        serverBack()
        // The dialog's own request binds the draft; then the server is down, or answers without the cycle.
        for (failure in listOf({ server.stop() }, { serverAnswers("{}") })) {
            val entries = card(main(), R.id.draft_card)
            drafts += newDraft(entries, "")
            // Several drafts exist by now, so the row is located by the draft's position in
            // entryFiles.
            bindingDialog(entries, entries.entryFiles.indexOf(drafts.last())).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Polls every 20 ms, for at most 15 seconds, until the stored draft shows cycle 3.
            // runCatching treats a failed read or parse as not yet.
            val end = System.currentTimeMillis() + 15000
            while (runCatching { stored(drafts.last()).cycleId }.getOrNull() != 3) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
            // The failure is applied only after the draft was bound, so it hits the screen's later
            // cycle request.
            failure()
            waitUntil { entries.isFinishing }
            assertEquals(app.getString(R.string.connection_timeout_message), latestToast())
            // Every file still has its -Draft name, so the failed request renamed nothing.
            assertEquals(drafts, broilerFiles())
            serverBack()
        }
    }

    @Test
    fun selectedPendingEntryIsDeletedAfterConfirm() {
        val main = main()
        val pending = pendingEntry(main)
        // More entries than the screen shows, so scrolling in selection mode reuses row views.
        val others = (1..9).map { "2025110$it-080000-Unupload" }
        others.forEach { files.writeFile("Broiler", it, files.readFile("Broiler", pending)) }
        val entries = card(main, R.id.unupload_card)
        val list = entries.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as EntryRecyclerViewAdapter
        list.getChildAt(0).performLongClick()
        // The long press selects exactly one entry.
        val selected = adapter.checkedEntries.single()
        // Scrolls 12 times by 200 px, checking every visible row after each step.
        repeat(12) {
            list.scrollBy(0, 200)
            idle()
            for (row in (0 until list.childCount).map { list.getChildAt(it) }) {
                // A row's checkbox, and its stroke (2 when selected, 0 otherwise), must follow the
                // data at its position, not the state of a recycled view.
                val isSelected = adapter.dataSet[list.getChildAdapterPosition(row)] == selected
                assertEquals(isSelected, row.findViewById<CheckBox>(R.id.checkbox).isChecked)
                assertEquals(if (isSelected) 2 else 0, (row as MaterialCardView).strokeWidth)
            }
        }
        entries.findViewById<View>(R.id.delete_button).performClick()
        latestDialog().ok()
        // Only the selected entry is removed.
        assertEquals((others + pending).sorted() - selected, broilerFiles())
        // The success message is formatted with "Entry" as its argument.
        assertEquals(app.getString(R.string.entry_delete_success, "Entry"), latestToast())
        // Select-all followed by delete clears the rest of the list.
        entries.findViewById<CheckBox>(R.id.select_all_box).performClick()
        entries.findViewById<View>(R.id.delete_button).performClick()
        latestDialog().ok()
        assertEquals(emptyList<String>(), broilerFiles())
        assertEquals(app.getString(R.string.empty_entries_unupload), entries.emptyText())
    }

    // ---- rules the jobs rest on ----------------------------------------------------------------

    @Test
    fun emptyListsAndRefusalsShowTheirMessages() {
        val main = main()
        val draftList = card(main, R.id.draft_card)
        assertEquals(app.getString(R.string.empty_entries_draft), draftList.emptyText())
        // Link mode refuses to start while there are no drafts to bind.
        draftList.findViewById<View>(R.id.link_button).performClick()
        assertEquals(app.getString(R.string.bind_empty_draft_message), latestToast())
        val pendingList = card(main, R.id.unupload_card)
        assertEquals(app.getString(R.string.empty_entries_unupload), pendingList.emptyText())
        // Upload and delete both refuse an empty selection with the same message.
        pendingList.findViewById<View>(R.id.button).performClick()
        assertEquals(app.getString(R.string.empty_selected_entries), latestToast())
        // Both refusals show the same text, so the toasts are cleared to prove the second one is
        // new.
        ShadowToast.reset()
        pendingList.findViewById<View>(R.id.delete_button).performClick()
        assertEquals(app.getString(R.string.empty_selected_entries), latestToast())

        // Offline mode, switched on from the dashboard's mode card.
        main.get().findViewById<View>(R.id.mode_card).performClick()
        idle()
        // In offline mode, binding and uploading are refused, each with its own message.
        card(main, R.id.draft_card).findViewById<View>(R.id.link_button).performClick()
        assertEquals(app.getString(R.string.offline_bind_message), latestToast())
        card(main, R.id.unupload_card).findViewById<View>(R.id.button).performClick()
        assertEquals(app.getString(R.string.offline_upload_message), latestToast())
    }

}
