/*
 * Shows and edits a broiler's culling records as a table ordered by day, with running totals,
 * percentage rates and a photo grid. On creation it reads the Broiler and the preview and draft
 * flags from the hosting ActivityBroilerForm, rebuilds rows from the stored entries and wires a
 * button that opens DialogCulling. New entries arrive through addCulling, which keeps cullingMap,
 * rowMap and layoutMap in step, keyed by day, and then recomputes totals and, outside draft mode,
 * rates. The totals and rates are computed from text read back out of the row TextViews. Edits
 * reach the Broiler only when save copies cullingMap and the photo list back onto it.
 */
package com.evtelio.digifarm.broiler

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.adapters.PhotoRecyclerViewAdapter
import com.evtelio.digifarm.dialogs.DialogCulling
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerPhoto
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Culling
import com.evtelio.digifarm.profiles.Photo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import java.util.TreeMap

class BroilerCulling : Fragment() {
    companion object {
        const val CATEGORY = "Culling"
    }

    private lateinit var ctx : Context
    private lateinit var activity: Activity
    private lateinit var fm : FragmentManager
    private lateinit var broiler: Broiler
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: PhotoRecyclerViewAdapter
    private lateinit var handlerPhoto: HandlerPhoto
    private lateinit var handlerAlert: HandlerAlert
    private lateinit var photoLayout: RelativeLayout
    private lateinit var photoList: ArrayList<Photo>

    // Logic
    private lateinit var cullingList : ArrayList<Culling>
    /**
     * Holds one Culling per day, and updateAcc and updateRates write their results into it; save
     * copies its values back onto the Broiler.
     */
    private lateinit var cullingMap: HashMap<Int, Culling>
    /**
     * A TreeMap, so iterating it visits rows by ascending day.
     */
    private lateinit var rowMap: TreeMap<Int, TableRow>
    /**
     * Holds each day's five cells under the keys "day", "culling", "acc", "rate" and "accRate".
     * The ascending order is required because updateAcc reads the previous day's total.
     */
    private lateinit var layoutMap: TreeMap<Int, HashMap<String, TextView>>
    /**
     * Days loaded from the Broiler at creation; deleteCulling refuses to remove them.
     */
    private lateinit var lockedCullingDay: ArrayList<Int>

    // Layout
    private lateinit var buttonLayout: LinearLayout
    private lateinit var cullingButton: Button
    private lateinit var cullingTable: TableLayout
    private lateinit var noItemText: TextView

    // Status
    private var isPreview = false
    /**
     * In draft mode the rate columns are never computed and stay at "0".
     */
    private var isDraft = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.broiler_culling, null)
        ctx = requireContext()
        activity = requireActivity()
        fm = childFragmentManager
        handlerPhoto = HandlerPhoto(ctx, activity)
        handlerAlert = HandlerAlert(ctx, activity)
        noItemText = view.findViewById(R.id.no_item_text)
        photoLayout = view.findViewById(R.id.photo_layout)
        broiler = (activity as ActivityBroilerForm).broiler
        isPreview = (activity as ActivityBroilerForm).isPreview
        isDraft = (activity as ActivityBroilerForm).isDraft
        buttonLayout = view.findViewById(R.id.culling_btn_layout)
        cullingButton = view.findViewById(R.id.culling_btn)
        cullingTable = view.findViewById(R.id.table_layout)
        recyclerView = view.findViewById(R.id.recycler_view)

        cullingList = broiler.culling
        cullingMap = hashMapOf()
        rowMap = TreeMap()
        lockedCullingDay = arrayListOf()
        layoutMap = TreeMap()

        // Rows are rebuilt only when stored entries exist, so the table keeps its layout default
        // otherwise.
        if (cullingList.isNotEmpty()) {
            initCulling()
        }

        initLongClickListeners()

        cullingButton.setOnClickListener {
            DialogCulling().show(fm, "culling_dialog")
        }

        // The adapter gets the same list instance this fragment holds, so savePhoto and
        // deletePhoto change the grid directly.
        photoList = (activity as ActivityBroilerForm).broiler.cullingPhotos
        recyclerViewAdapter = PhotoRecyclerViewAdapter(ctx, activity, photoList, CATEGORY)
        recyclerView.layoutManager = GridLayoutManager(ctx, 3)
        recyclerView.adapter = recyclerViewAdapter
        photoLayout.visibility = when(photoList.isEmpty()) {
            true -> View.GONE
            else -> View.VISIBLE
        }
        // Preview mode makes the whole page read-only, including long-press deletion and the photo
        // adapter.
        if (isPreview) {
            setEditable(false)
        }

        (activity as ActivityBroilerForm).load()

        return view
    }

    private fun initLongClickListeners() {
        for ((day, tableRow: TableRow) in rowMap) {
            tableRow.setOnLongClickListener {
                deleteCulling(day, tableRow)
                true
            }
        }
    }

    /**
     * Entries loaded at creation only produce a toast. Entries added in this session can be
     * removed after confirmation.
     */
    private fun deleteCulling(day: Int, row: View) {
        when (day in lockedCullingDay) {
            true -> handlerAlert.setToast(getString(R.string.delete_previous_culling))
            else -> {
                val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog)
                dialogBuilder.setTitle(getString(R.string.dialog_warning_title))
                dialogBuilder.setMessage(getString(R.string.delete_culling_confirmation, day.toString()))
                dialogBuilder.setBackground(ContextCompat.getDrawable(ctx, R.drawable.dark_blue))

                dialogBuilder.setPositiveButton(getString(R.string.yes)) { dialogInterface: DialogInterface, i: Int ->
                    cullingTable.removeView(row)
                    // The day leaves layoutMap before updateAcc runs, so the recomputed totals
                    // skip it. For days 3, 5 and 7 with culls 2, 4 and 1, the totals go from 2, 6,
                    // 7 to 2, 3 after deleting day 5.
                    layoutMap.remove(day)
                    rowMap.remove(day)
                    updateAcc()
                    if (!isDraft) {
                        updateRates()
                    }
                    cullingMap.remove(day)

                    // Hides the table, header row included, once the last entry is gone.
                    if (cullingMap.isEmpty()) {
                        cullingTable.visibility = View.GONE
                    }
                    handlerAlert.setToast(getString(R.string.day_delete_success, day.toString()))
                    dialogInterface.dismiss()
                }

                dialogBuilder.setNegativeButton(getString(R.string.no)) { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                }

                val dialog=dialogBuilder.create()
                // Only the Yes or No buttons close the dialog.
                dialog.setCanceledOnTouchOutside (false)
                dialog.show()
            }
        }
    }

    /**
     * Toggles the add button, the photo adapter's edit flag and the long-press delete handlers
     * together.
     */
    fun setEditable(isEditable: Boolean) {
        when (isEditable) {
            false -> {
                buttonLayout.visibility = View.GONE
                recyclerViewAdapter.isEditable = false
                for (tableRow in rowMap.values) {
                    tableRow.setOnLongClickListener(null)
                }
                // This checks cullingList, which holds the entries loaded or last saved, not
                // cullingMap. The empty text is fully centred when there are no photos, and only
                // horizontally centred otherwise, leaving room for the grid.
                if (cullingList.isEmpty()) {
                    noItemText.visibility = View.VISIBLE
                    noItemText.gravity = when (photoList.isEmpty()) {
                        true -> Gravity.CENTER
                        else -> Gravity.CENTER_HORIZONTAL
                    }
                }
            }
            else -> {
                buttonLayout.visibility = View.VISIBLE
                recyclerViewAdapter.isEditable = true
                initLongClickListeners()
                if (noItemText.visibility == View.VISIBLE) {
                    noItemText.visibility = View.GONE
                }
            }
        }
        // Rebinds the photo items so they pick up the new edit flag.
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Every stored day is locked against deletion. addCulling already recomputes totals and rates,
     * so this loop repeats that work once per entry.
     */
    private fun initCulling() {
        if (cullingList.isNotEmpty()) {
            cullingTable.visibility = View.VISIBLE
        }
        for (culling in cullingList) {
            lockedCullingDay.add(culling.day)
            addCulling(Pair(culling.day, culling.culling.toString()))
            updateAcc()
            if (!isDraft) {
                updateRates()
            }
        }
    }

    /**
     * The pair is a day and a cull count as text; the text must parse as an Int. A day already in
     * cullingMap has its count replaced, not added to, and keeps its row.
     */
    fun addCulling(inputPair: Pair<Int, String>) {
        val day = inputPair.first
        val culling = inputPair.second

        cullingTable.visibility = View.VISIBLE

        if (cullingMap.containsKey(day)) {
            cullingMap[day]!!.culling = culling.toInt()
            layoutMap[day]?.get("culling")?.text = culling
        } else {
            val tableRow = TableRow(ctx)
            val dayTextView= generateTextView(day.toString(), true)
            val cullingTextView= generateTextView(culling)
            val accTextView= generateTextView("0")
            val rateTextView= generateTextView("0")
            val accRateTextView= generateTextView("0")
            layoutMap[day] = hashMapOf(
                "day" to dayTextView,
                "culling" to cullingTextView,
                "acc" to accTextView,
                "rate" to rateTextView,
                "accRate" to accRateTextView)

            tableRow.addView(dayTextView)
            tableRow.addView(cullingTextView)
            tableRow.addView(accTextView)
            tableRow.addView(rateTextView)
            tableRow.addView(accRateTextView)

            tableRow.setOnLongClickListener {
                deleteCulling(day, tableRow)
                true
            }
            val cullingObj = Culling(day, culling = culling.toInt())
            cullingMap[day] = cullingObj

            var isInsert = false
            var tempChild: TextView

            // Insert the row in day order, skipping the first table row
            for (i in 1 until cullingTable.childCount) {
                // Reads the day from the first cell of each row. Index 0, the header, is skipped.
                // With rows for days 3 and 7, adding day 5 stops at index 2 and inserts before day
                // 7.
                tempChild = (cullingTable.getChildAt(i) as TableRow).getChildAt(0) as TextView
                val tempDay = tempChild.text.toString().toInt()
                if (day < tempDay) {
                    cullingTable.addView(tableRow, i)
                    isInsert = true
                    break
                }
            }
            // No larger day was found, so the row goes at the end.
            if (!isInsert) {
                cullingTable.addView(tableRow)
            }
            rowMap[day] = tableRow
        }
        updateAcc()
        if (!isDraft) {
            updateRates()
        }
    }

    /**
     * Margin and padding are 5dp converted to pixels, so density 2.0 gives 10px. Day cells use
     * 15sp bold text and all other cells use 12sp.
     */
    private fun generateTextView(value: String, isDay: Boolean = false): TextView {
        val margin = (5 * ctx.resources.displayMetrics.density).toInt()
        val layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(margin, margin, margin, margin)
        val textView = TextView(ctx)
        textView.text = value
        textView.layoutParams = layoutParams
        val padding = (5 * ctx.resources.displayMetrics.density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textView.setTextColor(ctx.getColor(R.color.colorPrimary))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isDay) { 15.0f } else { 12.0f })

        if (isDay) {
            textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }
        return textView
    }

    /**
     * Walks days in ascending order. Each total is that day's cull plus the previous day's total,
     * read back from its "acc" TextView. Culls 2, 4 and 1 give totals 2, 6 and 7.
     */
    private fun updateAcc() {
        var first = true
        var lastDay = 0
        var accCull: Int

        for ((day, textviewMap: HashMap<String, TextView>) in layoutMap) {
            val cullingText: TextView = textviewMap["culling"]!!
            val cull: Int = cullingText.text.toString().toInt()
            accCull = cull
            if (first) {
                val accText = textviewMap["acc"]
                accText!!.text = accCull.toString()
                first = false
            }
            else {
                accCull += layoutMap[lastDay]!!["acc"]!!.text.toString().toInt()
                val accText = textviewMap["acc"]
                accText!!.text = accCull.toString()
            }
            cullingMap[day]!!.accumulative = accCull
            lastDay = day
        }
    }

    /**
     * Each rate is the cull divided by population, times 100, shown with two decimals. For
     * population 500, a cull of 4 gives 0.80 and a total of 6 gives 1.20.
     */
    private fun updateRates() {
        val population = broiler.population
        for ((day, textviewMap: HashMap<String, TextView>) in layoutMap) {
            val cull = textviewMap["culling"]!!.text.toString().toInt()
            val accCull = textviewMap["acc"]!!.text.toString().toInt()

            val rates = String.format(Locale.US, "%.2f", (cull.toDouble()/population * 100))
            val accRates =String.format(Locale.US, "%.2f", (accCull.toDouble()/population * 100))
            textviewMap["rate"]!!.text = rates
            textviewMap["accRate"]!!.text = accRates
            cullingMap[day]!!.rate = rates.toDouble()
            cullingMap[day]!!.accumulativeRate = accRates.toDouble()
        }
    }

    /**
     * Reveals the photo section when the first photo is added.
     */
    fun savePhoto(photo: Photo) {
        if (photoLayout.visibility == View.GONE) {
            photoLayout.visibility = View.VISIBLE
        }
        photoList.add(photo)
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Removes the first equal photo and hides the section when the list becomes empty.
     */
    fun deletePhoto(photo: Photo) {
        photoList.remove(photo)
        if (photoList.isEmpty()) {
            photoLayout.visibility = View.GONE
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    fun save() {
        // Built from HashMap values, so the list is not guaranteed to be in day order. Reassigning
        // cullingList also changes what setEditable(false) checks for emptiness.
        cullingList = ArrayList(cullingMap.values)
        broiler.culling = cullingList
        broiler.cullingPhotos = photoList
    }
}
