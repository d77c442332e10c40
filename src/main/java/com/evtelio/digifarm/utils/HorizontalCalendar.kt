/*
 * Builds a compound view for picking a day in the current year or the five years before it,
 * without moving past the current month. One working Calendar, cal, holds the chosen date. The
 * prev and next buttons, the month and year dropdowns and clicks on a day all change cal. Each of
 * these then posts cal to selectedCalendar; all but the day click first rebuild the day strip
 * through setUpCalendar, and all but the init block and the day click re-check the arrows through
 * validateCalButton. The init block fills months and years in setUpMonth and setUpYear before any
 * listener can read them, and CenterLayoutManager scrolls the chosen day to the middle of the
 * strip.
 */
package com.evtelio.digifarm.utils

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.CalendarAdapter
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HorizontalCalendar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private var ctx = context

    private lateinit var monthLayout: TextInputLayout
    private lateinit var yearLayout: TextInputLayout
    private lateinit var monthTextView: AutoCompleteTextView
    private lateinit var yearTextView: AutoCompleteTextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var prevButton: ImageButton
    private lateinit var nextButton: ImageButton

    /**
     * Working date that every control moves; setUpCalendar also copies its time of day into each
     * date it builds.
     */
    private lateinit var cal: Calendar
    /**
     * Today's date, read once at construction; the three current fields below hold its day, month
     * and year.
     */
    private lateinit var currentDate: Calendar
    private var currentDay: Int = 0
    private var currentMonth: Int = 0
    private var currentYear: Int = 0
    private var selectedDay: Int = 0
    private var selectedMonth: Int = 0
    private var selectedYear: Int = 0

    /**
     * Receives cal itself after each button press, dropdown pick or day click; postValue hands it
     * to observers on the main thread.
     */
    val selectedCalendar: MutableLiveData<Calendar> = MutableLiveData()
    /**
     * Filled again by every setUpCalendar call, so index 0 is day 1 of cal's month and a click
     * position maps straight to a date.
     */
    private var dates = ArrayList<Date>()
    private var months = ArrayList<String>()
    private var years = ArrayList<String>()

    init {
        LayoutInflater.from(context).inflate(R.layout.horizontal_calendar, this, true)

        monthLayout = findViewById(R.id.month_layout)
        yearLayout = findViewById(R.id.year_layout)
        monthTextView = findViewById(R.id.month)
        yearTextView = findViewById(R.id.year)
        recyclerView = findViewById(R.id.calendar_recycler_view)
        prevButton = findViewById(R.id.cal_left)
        nextButton = findViewById(R.id.cal_right)

        // The view opens on the current month, which is already the latest month allowed.
        nextButton.isEnabled = false
        nextButton.setColorFilter(Color.GRAY)

        cal = Calendar.getInstance()
        currentDate = Calendar.getInstance()

        currentDay = currentDate.get(Calendar.DATE)
        currentMonth = currentDate.get(Calendar.MONTH)
        currentYear = currentDate.get(Calendar.YEAR)

        selectedDay = currentDay
        selectedMonth = currentMonth
        selectedYear = currentYear

        setUpMonth()
        setUpYear()
        setUpCalendar()

        prevButton.setOnClickListener {
            cal.add(Calendar.MONTH, -1)
            // Keeps the day inside the new month, e.g. selectedDay 31 moving from March to
            // February in a non-leap year gives min(31, 28) = 28.
            cal.set(Calendar.DATE, minOf(selectedDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
            setUpCalendar(cal)
            // The months list is built in Calendar.MONTH order, so the month constant is also the
            // adapter index.
            monthTextView.setText((monthTextView.adapter.getItem(cal.get(Calendar.MONTH))).toString(), false)

            // Going back only changes the year when it wraps into December; the loop finds the
            // matching entry in years, and a year missing from the list leaves the text as it was.
            if (cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
                for (i in 0..(years.size - 1)) {
                    if (cal.get(Calendar.YEAR).toString() == years[i]) {
                        yearTextView.setText((yearTextView.adapter.getItem(i)).toString(), false)
                    }
                }
            }

            validateCalButton()
            selectedCalendar.postValue(cal)
        }

        nextButton.setOnClickListener {
            cal.add(Calendar.MONTH, 1)
            cal.set(Calendar.DATE, minOf(selectedDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
            setUpCalendar(cal)
            monthTextView.setText((monthTextView.adapter.getItem(cal.get(Calendar.MONTH))).toString(), false)

            // Going forward only changes the year when it wraps into January.
            if (cal.get(Calendar.MONTH) == Calendar.JANUARY) {
                for (i in 0..(years.size - 1)) {
                    if (cal.get(Calendar.YEAR).toString() == years[i]) {
                        yearTextView.setText((yearTextView.adapter.getItem(i)).toString(), false)
                    }
                }
            }

            validateCalButton()
            selectedCalendar.postValue(cal)
        }
    }

    /**
     * Rebuilds the day strip for cal's month and resets the selected fields from changeMonth, or
     * from today when it is null (which only the init block passes). A new adapter is created on
     * each call, and its click listener writes the tapped day back into cal.
     */
    private fun setUpCalendar(changeMonth: Calendar? = null) {
        val monthCalendar = cal.clone() as Calendar
        val maxDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        var currentPosition = 0

        if (changeMonth != null) {
            selectedDay = changeMonth.get(Calendar.DATE)
            selectedMonth = changeMonth.get(Calendar.MONTH)
            selectedYear = changeMonth.get(Calendar.YEAR)
        } else {
            selectedDay = currentDay
            selectedMonth = currentMonth
            selectedYear = currentYear
        }

        dates.clear()
        // Counts from day 1 until one date per day is stored, e.g. 30 dates for a 30-day month,
        // with selectedDay 15 giving currentPosition 14.
        monthCalendar[Calendar.DAY_OF_MONTH] = 1
        while (dates.size < maxDaysInMonth) {
            if (monthCalendar.get(Calendar.DATE) == selectedDay) {
                currentPosition = dates.size
            }

            dates.add(monthCalendar.time)
            monthCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        // A fresh layout manager starts with isInit true, so the scroll to the selected day right
        // after a rebuild uses the default speed.
        val layoutManager = CenterLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager

        val calendarAdapter = CalendarAdapter(ctx, dates, currentDate, changeMonth)
        recyclerView.adapter = calendarAdapter

        recyclerView.smoothScrollToPosition(currentPosition)

        calendarAdapter.setOnItemClickListener(object : CalendarAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val clickCalendar = Calendar.getInstance()
                clickCalendar.time = dates[position]
                selectedDay = clickCalendar.get(Calendar.DATE)

                cal.set(Calendar.DATE, selectedDay)
                selectedCalendar.postValue(cal)

                (recyclerView.layoutManager as CenterLayoutManager).isInit = false
                recyclerView.smoothScrollToPosition(position)
            }
        })
    }

    /**
     * Fills months with the twelve month names in the default locale, then wires the month
     * dropdown so that a pick moves cal to that month.
     */
    private fun setUpMonth() {
        val monthCal = Calendar.getInstance()
        val monthSdf = SimpleDateFormat("MMMM", Locale.getDefault())

        for (i in 0..11) {
            monthCal[Calendar.MONTH] = i
            val monthName = monthSdf.format(monthCal.time)
            months.add(monthName)
        }

        monthLayout.isEndIconVisible = false
        monthTextView.setText(months[cal.get(Calendar.MONTH)])

        val monthAdapter = ArrayAdapter(ctx, R.layout.list_dropdown, months)
        monthTextView.setAdapter(monthAdapter)
        monthTextView.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            // Day 1 while the month changes, so day 31 does not roll over; a later month of the
            // current year gives the current month.
            cal.set(Calendar.DATE, 1)
            cal.set(Calendar.MONTH, if (cal.get(Calendar.YEAR) == currentYear) minOf(position, currentMonth) else position)
            cal.set(Calendar.DATE, minOf(selectedDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
            setUpCalendar(cal)
            monthTextView.setText(months[cal.get(Calendar.MONTH)], false)

            // validateCalButton below runs the same check again and also re-enables the button
            // when it fails.
            if (cal.get(Calendar.MONTH) >= currentMonth && cal.get(Calendar.YEAR) >= currentYear) {
                disableButton(nextButton)
            }

            validateCalButton()
            selectedCalendar.postValue(cal)
            monthLayout.clearFocus()
        }
    }

    /**
     * Fills years with the current year and the five years before it, newest first, then wires the
     * year dropdown.
     */
    private fun setUpYear() {
        val yearCal = Calendar.getInstance()
        val yearSdf = SimpleDateFormat("yyyy", Locale.getDefault())

        // Current year followed by the five years before it
        for (i in 0..5) {
            if (i != 0) yearCal.add(Calendar.YEAR, -1)
            val yearName = yearSdf.format(yearCal.time)
            years.add(yearName)
        }

        yearLayout.isEndIconVisible = false
        yearTextView.setText(cal.get(Calendar.YEAR).toString())

        val yearAdapter = ArrayAdapter(ctx, R.layout.list_dropdown, years)
        yearTextView.setAdapter(yearAdapter)
        yearTextView.setOnItemClickListener { adapterView: AdapterView<*>?, _: View?, position: Int, _: Long ->
            val selectedVal = adapterView?.getItemAtPosition(position) as String
            // Day 1 during the year change, so 29 February does not roll into March when the new
            // year is not a leap year.
            cal.set(Calendar.DATE, 1)
            cal.set(Calendar.YEAR, selectedVal.toInt())
            // In the current year, a later month gives the current month.
            if (cal.get(Calendar.YEAR) == currentYear) cal.set(Calendar.MONTH, minOf(cal.get(Calendar.MONTH), currentMonth))
            cal.set(Calendar.DATE, minOf(selectedDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
            setUpCalendar(cal)
            // The month may have been pulled back to the current month, so its text is refreshed
            // as well.
            monthTextView.setText(months[cal.get(Calendar.MONTH)], false)

            validateCalButton()
            selectedCalendar.postValue(cal)
            yearLayout.clearFocus()
        }
    }

    /**
     * Enables or disables the two arrows to keep cal between January of the oldest listed year and
     * the current month. A button is only re-enabled when it was disabled.
     */
    private fun validateCalButton() {
        // years is newest first, so its last entry is the oldest year offered.
        if (cal.get(Calendar.MONTH) == Calendar.JANUARY && cal.get(Calendar.YEAR).toString() == years.last()) {
            disableButton(prevButton)
        } else if (prevButton.isEnabled.not()) {
            enableButton(prevButton)
        }

        if (cal.get(Calendar.MONTH) >= currentMonth && cal.get(Calendar.YEAR) == currentYear) {
            disableButton(nextButton)
        } else if (nextButton.isEnabled.not()) {
            enableButton(nextButton)
        }
    }

    private fun disableButton(button: ImageButton) {
        button.isEnabled = false
        button.setColorFilter(Color.GRAY)
    }

    private fun enableButton(button: ImageButton) {
        button.isEnabled = true
        button.clearColorFilter()
    }

    /**
     * Linear layout manager whose smooth scrolls put the target item in the centre of the strip
     * instead of just bringing it into view.
     */
    class CenterLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
        LinearLayoutManager(context, orientation, reverseLayout) {
        /**
         * True until the first tap on a day; read by the inner scroller to pick its speed.
         */
        var isInit = true

        override fun smoothScrollToPosition(
            recyclerView: RecyclerView,
            state: RecyclerView.State,
            position: Int
        ) {
            val centerSmoothScroller = CenterSmoothScroller(recyclerView.context)
            centerSmoothScroller.targetPosition = position
            startSmoothScroll(centerSmoothScroller)
        }

        private inner class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
                // After a tap, each pixel takes 500 / densityDpi ms, e.g. 500 / 320 ≈ 1.56 ms on a
                // 320 dpi screen.
                return if (isInit) super.calculateSpeedPerPixel(displayMetrics) else 500f / displayMetrics!!.densityDpi

            }

            // Scroll so that the target view ends up centered in the visible area
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ): Int {
                // Box centre minus view centre, e.g. box 0–1000 and view 100–200 give 500 − 150 =
                // 350, which moves the view's centre to 500.
                return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }
        }
    }
}
