/*
 * Shows a broiler's daily mortality in a table sorted by day, with accumulated mortality and
 * percentage rates against the flock population, and manages mortality photos in a grid.
 * onCreateView takes the Broiler and the preview and draft flags from the hosting
 * ActivityBroilerForm, rebuilds rows from the saved records, and opens DialogMortality from the
 * add button. addMortality creates or updates a row, keeps layoutMap, mortalityMap and rowMap
 * keyed by day in step, then recomputes accumulations and, unless the form is a draft, rates.
 * Deleting asks for confirmation, and days loaded at start cannot be deleted. save() writes
 * mortalityMap and the photos back to the Broiler.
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
import com.evtelio.digifarm.dialogs.DialogMortality
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerPhoto
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Mortality
import com.evtelio.digifarm.profiles.Photo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TreeMap

class BroilerMortality: Fragment() {
    private lateinit var ctx: Context
    private lateinit var broiler: Broiler
    private lateinit var activity: Activity
    private lateinit var mortalityButton: Button
    private lateinit var mortalityTable: TableLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var mortalityList: ArrayList<Mortality>
    /**
     * Day to the row's TextViews under "day", "mortality", "acc", "rate" and "accRate". Being a
     * TreeMap, it iterates in ascending day order, which the running sum in updateAcc depends on.
     */
    private lateinit var layoutMap: TreeMap<Int, HashMap<String, TextView>>
    /**
     * Day to its Mortality record. save() reads records from here, and updateAcc and updateRates
     * write computed values into them.
     */
    private lateinit var mortalityMap: HashMap<Int, Mortality>
    /**
     * Day to its table row, used to attach or strip long-press listeners.
     */
    private lateinit var rowMap: TreeMap<Int, TableRow>
    private lateinit var photoLayout: RelativeLayout
    private lateinit var photoList: ArrayList<Photo>
    private lateinit var recyclerViewAdapter: PhotoRecyclerViewAdapter
    private lateinit var noItemText: TextView
    private lateinit var handlerAlert: HandlerAlert
    private lateinit var handlerPhoto: HandlerPhoto
    /**
     * Days present in broiler.mortality when the view was built; deleteMortality refuses these.
     */
    private lateinit var lockedMortalityDay: ArrayList<Int>
    private lateinit var buttonLayout: LinearLayout
    private lateinit var fm: FragmentManager
    private var isPreview = false
    /**
     * When true, updateRates is skipped, so the rate columns keep their "0" placeholders.
     */
    private var isDraft = false
    companion object {
        const val CATEGORY = "Mortality"
    }


    /**
     * The maps and the locked-day list are created before initMortality runs, because addMortality
     * writes into them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.broiler_mortality, null)

        ctx = requireContext()
        activity = requireActivity()
        fm = childFragmentManager
        handlerPhoto = HandlerPhoto(ctx, activity)

        noItemText = view.findViewById(R.id.no_item_text)
        photoLayout = view.findViewById(R.id.photo_layout)


        handlerAlert = HandlerAlert(ctx, activity)
        // The cast throws ClassCastException unless the host activity is an ActivityBroilerForm.
        broiler = (activity as ActivityBroilerForm).broiler
        isPreview = (activity as ActivityBroilerForm).isPreview
        isDraft = (activity as ActivityBroilerForm).isDraft
        buttonLayout = view.findViewById(R.id.mortality_btn_layout)
        mortalityButton = view.findViewById(R.id.mortality_btn)
        mortalityTable = view.findViewById(R.id.table_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        mortalityList = broiler.mortality
        mortalityMap = HashMap()
        rowMap = TreeMap()
        lockedMortalityDay = ArrayList()
        layoutMap = TreeMap()

        if (mortalityList.isNotEmpty()){
            initMortality()
        }

        initLongClickListeners()

        mortalityButton.setOnClickListener {
            val mortalityDialog = DialogMortality()
            mortalityDialog.show(fm, "mortality_dialog")
        }

        // The adapter holds the same photoList reference that savePhoto and deletePhoto change, so
        // notifyDataSetChanged shows their edits.
        photoList = (activity as ActivityBroilerForm).broiler.mortalityPhotos
        recyclerViewAdapter = PhotoRecyclerViewAdapter(ctx, activity, photoList, CATEGORY)
        recyclerView.layoutManager = GridLayoutManager(ctx, 3)
        recyclerView.adapter = recyclerViewAdapter

        // when photoList is empty, hide photo layout
        if (photoList.isEmpty()){
            photoLayout.visibility = View.GONE
        } else {
            photoLayout.visibility = View.VISIBLE
        }

        // Preview mode is applied last, so it strips the long-press listeners that initMortality
        // and initLongClickListeners just attached.
        if (isPreview){
            setEditable(false)
        }

        (activity as ActivityBroilerForm).load()
        return view
    }

    /**
     * Attaches the same delete handler as addMortality to every row in rowMap; setEditable(true)
     * uses it to restore listeners removed in preview.
     */
    private fun initLongClickListeners(){
        for ((day, tableRow) in rowMap){
            tableRow.setOnLongClickListener {
                deleteMortality(day, it)
                true
            }
        }
    }

    private fun deleteMortality(day: Int, row: View){
        // user cannot delete add mortality with previous day
        if (day in lockedMortalityDay){
            handlerAlert.setToast(getString(R.string.delete_previous_mortality))
            return
        }

        // create dialog builder
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.CustomMaterialDialog)
        dialogBuilder.setTitle(getString(R.string.dialog_warning_title))
        dialogBuilder.setMessage(getString(R.string.delete_mortality_confirmation, day.toString()))
        dialogBuilder.background = ContextCompat.getDrawable(ctx, R.drawable.dark_blue)

        // layoutMap and rowMap drop the day before recomputing, so the day leaves the running sum.
        // Example: days 1, 3 and 5 with 2, 1 and 4 give acc 2, 3 and 7; deleting day 3 gives 2 and
        // 6. mortalityMap is cleared afterwards; the updates only touch days still in layoutMap.
        val positiveButtonClick = { dialog: DialogInterface, _: Int ->
            // remove table row if it's in the layout
            mortalityTable.removeView(row)
            // remove mortality from other collections
            layoutMap.remove(day)
            rowMap.remove(day)
            updateAcc()

            if (!isDraft){
                updateRates()
            }

            mortalityMap.remove(day)
            if (mortalityMap.isEmpty()){
                mortalityTable.visibility = View.GONE
            }
            handlerAlert.setToast(getString(R.string.day_delete_success, day.toString()))
            dialog.dismiss()

        }
        val negativeButtonClick = { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }


        // show dialog
        dialogBuilder.setPositiveButton(getString(R.string.yes), positiveButtonClick)
        dialogBuilder.setNegativeButton(getString(R.string.no), negativeButtonClick)
        val dialog = dialogBuilder.create()
        // The dialog closes only through Yes or No, not by tapping outside it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Both branches end by rebinding the photo adapter so its holders pick up the new isEditable
     * value.
     */
    fun setEditable(isEditable: Boolean){
        if (!isEditable){
            //  hide buttonLayout
            buttonLayout.visibility = View.GONE

            // remove longHoldListener for each row
            recyclerViewAdapter.isEditable = false
            for (tableRow in rowMap.values){
                tableRow.setOnLongClickListener(null)
            }

            // when mortalityList is empty
            if (mortalityList.isEmpty()){
                noItemText.visibility = View.VISIBLE

                // when image layout if empty and mortalityList is empty, and user can't edit form, then make noItemText in center
                if (photoList.isEmpty()){
                    noItemText.gravity = Gravity.CENTER
                } else {
                    noItemText.gravity = Gravity.CENTER_HORIZONTAL
                }
            }

        }else{
            // show buttonLayout
            buttonLayout.visibility = View.VISIBLE

            // add longHoldListener for each row
            recyclerViewAdapter.isEditable = true
            initLongClickListeners()

            // when noItemText is visible, hide it
            if (noItemText.visibility == View.VISIBLE){
                noItemText.visibility = View.GONE
            }

        }
        // notify to rebind every holder object
        recyclerViewAdapter.notifyDataSetChanged()
    }


    /**
     * Each loaded day is locked before its row is added. A day repeated in the list updates the
     * existing entry rather than adding a second row.
     */
    private fun initMortality(){
        // when mortalityList is not empty, show table
        if (mortalityList.isNotEmpty()){
            mortalityTable.visibility = View.VISIBLE
        }
        for (mortality in mortalityList){
            lockedMortalityDay.add(mortality.day)
            addMortality(Pair(mortality.day, mortality.mortality.toString()))
            updateAcc()
            if (!isDraft){
                updateRates()
            }
        }
    }

    /**
     * second must parse as an Int, or toInt throws NumberFormatException. Updating an existing day
     * changes only its value; the row keeps its place in the table.
     */
    fun addMortality(inputPair: Pair<Int, String>){
        val day: Int = inputPair.first
        val mortality: String = inputPair.second

        mortalityTable.visibility = View.VISIBLE

        // if day is in mortalityMap then update it
        if (day in mortalityMap) {
                // set new value for mortality
                mortalityMap[day]!!.mortality = mortality.toInt()
                layoutMap[day]?.get("mortality")?.text = mortality

        } else {
            // create tableRow and its children and parameters first
            val tableRow = TableRow(ctx)
            val dayTextView = generateTextView(day.toString(), true)
            val mortalityTextView = generateTextView(mortality)
            // "0" placeholders are overwritten by updateAcc and, unless draft, updateRates below.
            val accTextView = generateTextView("0")
            val rateTextView = generateTextView("0")
            val accRateTextView = generateTextView("0")
            // updateAcc and updateRates read these keys with !!, so the names must match exactly.
            layoutMap[day] = hashMapOf("day" to dayTextView, "mortality" to mortalityTextView, "acc" to accTextView, "rate" to rateTextView, "accRate" to accRateTextView)
            tableRow.addView(dayTextView)
            tableRow.addView(mortalityTextView)
            tableRow.addView(accTextView)
            tableRow.addView(rateTextView)
            tableRow.addView(accRateTextView)

            // long press on the row asks to delete it
            tableRow.setOnLongClickListener {
                deleteMortality(day, it)
                true
            }

            // add mortality to mortalityMap
            val mortalityObj = Mortality(day = day, mortality = mortality.toInt())
            mortalityMap[day] = mortalityObj


            // insert the row before the first row with a later day (row 0 is the header)
            var isInserted = false
            // Row 0 is the header. Each later child is expected to be a TableRow whose first cell
            // holds the day. Example: with days 2, 5 and 9, adding 7 stops at index 3 (day 9) and
            // inserts there, giving 2, 5, 7, 9.
            for (index in 1 until mortalityTable.childCount){
                val currentRow = mortalityTable.getChildAt(index) as TableRow
                val currentDayTextView = currentRow.getChildAt(0) as TextView
                val tempDay = currentDayTextView.text.toString().toInt()

                if (day < tempDay) {
                    mortalityTable.addView(tableRow, index)
                    isInserted = true
                    break
                }
            }

            // A day later than every existing row, or the first row, is appended at the end.
            if (!isInserted){
                mortalityTable.addView(tableRow)
            }

            rowMap[day] = tableRow
        }

        updateAcc()
        if (!isDraft){
            updateRates()
        }
    }

    private fun generateTextView(value: String, isDay: Boolean = false): TextView {
        // create param where height and width are wrap_content and have 5dp margin
        val fiveDp = (5 * ctx.resources.displayMetrics.density).toInt()
        val layoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(fiveDp, fiveDp, fiveDp, fiveDp)

        // set params to textView and also parameters: text, padding, gravity, textColor, textSize, fontFace
        val textView = TextView(ctx)
        textView.text = value
        textView.layoutParams = layoutParams
        textView.setPadding(fiveDp, fiveDp, fiveDp, fiveDp)
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textView.setTextColor(ctx.getColor(R.color.colorPrimary))
        // if isDay is true, set text size to 15f, else float size to 12f
        if (isDay) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }


        // return textView
        return textView
    }

    /**
     * Rebuilds the running total from the displayed mortality texts in ascending day order, adding
     * each day's value to the previous day's acc. Example: 2, 1 and 4 give 2, 3 and 7. Each total
     * is mirrored into Mortality.acc.
     */
    private fun updateAcc(){
        var isFirst = true
        var previousDay = 0

        for ((day, textviewMap) in layoutMap){
            var accInt = textviewMap["mortality"]!!.text.toString().toInt()

            if (isFirst){
                textviewMap["acc"]!!.text = accInt.toString()
                isFirst = false
            } else {
                accInt += layoutMap[previousDay]!!["acc"]!!.text.toString().toInt()
                textviewMap["acc"]!!.text = accInt.toString()
            }
            mortalityMap[day]!!.acc = accInt
            previousDay = day
        }
    }

    /**
     * Each rate is that day's mortality divided by population, times 100, rounded to two decimals.
     * Example: population 1000, mortality 3 and acc 7 give 0.30 and 0.70. With population 0, the
     * double division gives Infinity, or NaN when mortality is 0, instead of throwing.
     */
    private fun updateRates(){
        val population = broiler.population

        for ((day, textviewMap) in layoutMap){
            val mortality = textviewMap["mortality"]!!.text.toString().toInt()
            val accMortality = textviewMap["acc"]!!.text.toString().toInt()
            val rates = String.format(Locale.US, "%.2f", (mortality.toDouble()/population) * 100)
            val accRates = String.format(Locale.US, "%.2f", (accMortality.toDouble()/population) * 100)
            textviewMap["rate"]!!.text = rates
            textviewMap["accRate"]!!.text = accRates
            mortalityMap[day]!!.rate = rates.toDouble()
            mortalityMap[day]!!.accRate = accRates.toDouble()
        }
    }


    // bridge function for activity to save photo and delete photo
    fun savePhoto(photo: Photo){
        // when actually save image, update layout
        if (photoLayout.visibility == View.GONE){
            photoLayout.visibility = View.VISIBLE
        }
        photoList.add(photo)

        recyclerViewAdapter.notifyDataSetChanged()
    }

    fun deletePhoto(photo: Photo){
        // Removes the first equal photo; the section is hidden once none remain.
        photoList.remove(photo)
        if (photoList.isEmpty()){
            photoLayout.visibility = View.GONE
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    fun save(){
        // Records come from a HashMap, so the saved list is not ordered by day. mortalityList is
        // also replaced, which changes what setEditable checks.
        mortalityList = ArrayList(mortalityMap.values)
        broiler.mortality = mortalityList
        broiler.mortalityPhotos = photoList
    }
}
