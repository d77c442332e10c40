/*
 * Shows one cell per date, with a short weekday name and the day number, and tracks a single
 * selected position. init finds the first selection once, by matching day, month and year. A click
 * rebinds only the old and new rows, then passes the position to the listener.
 */
package com.evtelio.digifarm.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One row per day of the month in dates. The selected day is the date of changeMonth, or of
 * currentDate (today) when changeMonth is null; a click moves the selection to the clicked day.
 */
class CalendarAdapter(val ctx: Context, var dataSet: ArrayList<Date>, currentDate: Calendar, changeMonth: Calendar?) : RecyclerView.Adapter<CalendarAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    private var onItemClickListener: OnItemClickListener? = null
    /**
     * -1 means nothing is selected. This happens when the selected date is not in dataSet, and no
     * row is highlighted until a click.
     */
    private var selectedPosition = -1

    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val calendarItem = view.findViewById(R.id.calendar_item) as LinearLayout
        val dayName = view.findViewById(R.id.calendar_day_name) as TextView
        val dayNumber = view.findViewById(R.id.calendar_day_number) as TextView
    }

    init {
        val selected = changeMonth ?: currentDate
        // One Calendar is reused for every date. Only DATE, MONTH and YEAR are compared, so 10:00
        // and 23:59 on the same day both match.
        val dayCal = Calendar.getInstance()
        selectedPosition = dataSet.indexOfFirst {
            dayCal.time = it
            dayCal.get(Calendar.DATE) == selected.get(Calendar.DATE) &&
                    dayCal.get(Calendar.MONTH) == selected.get(Calendar.MONTH) &&
                    dayCal.get(Calendar.YEAR) == selected.get(Calendar.YEAR)
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_calendar, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val date = dataSet[position]
        // Formatters are built on each bind with the default locale. "EEE" gives a short weekday
        // such as "Mon", and "d" gives a day without a leading zero, such as "5".
        holder.dayName.text = SimpleDateFormat("EEE", Locale.getDefault()).format(date)
        holder.dayNumber.text = SimpleDateFormat("d", Locale.getDefault()).format(date)

        // The selected day is filled with the primary colour and white text.
        if (position == selectedPosition) {
            holder.calendarItem.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
            holder.dayName.setTextColor(ContextCompat.getColor(ctx, R.color.white))
            holder.dayNumber.setTextColor(ContextCompat.getColor(ctx, R.color.white))
        } else {
            // Both branches set every colour because holders are recycled. Without the else, a
            // reused row would keep the highlight.
            holder.calendarItem.setBackgroundColor(Color.TRANSPARENT)
            holder.dayName.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
            holder.dayNumber.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
        }

        // Each rebind sets a fresh listener, so the captured position matches the row. Clicking
        // the day that is already selected keeps it and still calls the listener.
        holder.itemView.setOnClickListener {
            val previousPosition = selectedPosition
            selectedPosition = position
            // The guard skips notifyItemChanged when there was no earlier selection, since -1
            // names no row.
            if (previousPosition != -1) {
                notifyItemChanged(previousPosition)
            }
            notifyItemChanged(position)
            onItemClickListener?.onItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        return dataSet.count()
    }
}
