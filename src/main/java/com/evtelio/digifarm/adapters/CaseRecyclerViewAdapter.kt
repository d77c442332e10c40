/*
 * Shows a list of cases, each as a title button above a hidden layout of checkboxes built at bind
 * time from the case's children. Tapping a title opens that row and closes any other. Ticking a
 * box updates the selection list it shares with the BroilerCases fragment. setEditable switches to
 * preview, which disables all input, opens every row and rebuilds the selection on top of the
 * fragment's empty case list.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.evtelio.digifarm.R
import com.evtelio.digifarm.broiler.BroilerCases
import com.evtelio.digifarm.profiles.Case
import com.google.android.material.checkbox.MaterialCheckBox

class CaseRecyclerViewAdapter(
    var context: Context,
    var activity: Activity,
    var dataSet: ArrayList<Case>,
    var fragment: Fragment,
    var recyclerView: androidx.recyclerview.widget.RecyclerView
) : androidx.recyclerview.widget.RecyclerView.Adapter<CaseRecyclerViewAdapter.ViewHolder>() {

    /**
     * Looks up the title button and the checkbox container once for each inflated row.
     */
    class ViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        var caseTitle: Button
        var caseLayout: LinearLayout

        init {
            caseTitle = view.findViewById(R.id.title)
            caseLayout = view.findViewById(R.id.case_layout)
        }
    }

    /**
     * True in read-only mode, set by setEditable(false).
     */
    private var isPreview = false
    /**
     * Holds the checkboxes attached to bound rows, so setEditable can change their enabled state
     * right away.
     */
    private var checkBoxList = ArrayList<CheckBox>()
    /**
     * Both lists come from the host fragment, so the cast throws unless fragment is a
     * BroilerCases. Changes reach the fragment's list only until the preview rebuild reassigns
     * selectedCaseList.
     */
    var selectedCaseList = (fragment as BroilerCases).selectedCaseList
    private val emptyCaseList = (fragment as BroilerCases).emptyCaseList

    /**
     * Index of the single open row, or -1 when every row is collapsed.
     */
    private var mExpandedPosition = -1


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // getItemViewType returns the position, so each position gets its own holder, and this
        // rebuild runs once per newly created row while in preview.
        if (isPreview) {
            // Rebuild the selection on top of the empty case list, carrying over the selected children
            val tempSelectedCase = ArrayList<Case>()
            // addAll copies references, so the child assignment below also changes the Case
            // objects inside emptyCaseList, which then share the selected case's child list.
            tempSelectedCase.addAll(emptyCaseList)
            for(selCase in selectedCaseList){
                for(tempCase in tempSelectedCase){
                    if(selCase.name == tempCase.name){
                        tempCase.child = selCase.child
                    }
                }

            }
            selectedCaseList = tempSelectedCase
        }

        val view = inflater.inflate(R.layout.list_case, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val c = dataSet[position]
        val childSize = c.child.size

        var isExpanded = position == mExpandedPosition

        // Collects this row's checked labels. It starts empty, is filled from the stored
        // selection, and replaces the stored entry whenever a box changes.
        val selectedCase = Case(c.name, ArrayList())

        holder.caseTitle.isEnabled = !isPreview
        // The checkboxes this view showed before are dropped from the list along with the views.
        checkBoxList.removeAll { it.parent == holder.caseLayout }
        holder.caseLayout.removeAllViews()
        holder.caseTitle.text = c.name

        // The do-while runs its body before testing, so this guard stops an empty child list from
        // reading c.child[0].
        if (childSize > 0) {
            var i = 0
            do {
                // Labels are shown, stored and matched with spaces, so "low_water" becomes "low
                // water".
                val str = c.child[i].replace("_", " ")
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.CENTER

                val checkBox = MaterialCheckBox(context)
                checkBox.layoutParams = params
                checkBox.textSize = 18f
                checkBox.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                checkBox.layoutDirection = View.LAYOUT_DIRECTION_RTL
                checkBox.text = str


                for (tempCase in selectedCaseList) {

                    if (tempCase.name == c.name) {
                        if (tempCase.child.contains(str)) {
                            // The box is ticked before its listener is attached, so restoring the
                            // state fires no callback.
                            checkBox.isChecked = true
                            selectedCase.child.add(str)
                        }
                    }

                }


                checkBox.setOnCheckedChangeListener { _, isChecked ->

                    if (isChecked) {
                        selectedCase.child.add(str)
                    } else {
                        selectedCase.child.remove(str)
                    }

                    // Only the entry whose name equals c.name is replaced. If the selection has no
                    // such entry, the change stays in selectedCase and is lost on the next bind.
                    selectedCaseList.forEachIndexed { index, item ->

                        if(item.name == c.name){
                            selectedCaseList[index] = selectedCase
                        }

                    }

                }


                // In preview, every row with children is forced open and its boxes are made
                // read-only.
                if (isPreview) {
                    isExpanded = true
                    checkBox.isEnabled = false
                }

                checkBoxList.add(checkBox)
                holder.caseLayout.addView(checkBox)
                i++
            } while (i < childSize)

        }

        holder.caseLayout.visibility = if (isExpanded) View.VISIBLE else View.GONE
        holder.itemView.isActivated = isExpanded


        holder.caseTitle.setOnClickListener {
            if (!isPreview) {
                // isExpanded and position are captured at bind time. Tapping the open row stores
                // -1 and collapses it, and tapping another row opens that row instead.
                mExpandedPosition = if (isExpanded) -1 else position
                // The transition starts before notifyDataSetChanged, so the visibility changes
                // from the rebind animate over 100 ms.
                TransitionManager.beginDelayedTransition(
                    recyclerView, AutoTransition().setDuration(100)
                )
                notifyDataSetChanged()
            }

        }

    }


    /**
     * Flips preview mode and updates the tracked checkboxes at once. It then rebinds every row, so
     * titles, expansion and the selection follow the new mode.
     */
    fun setEditable(isEditable: Boolean) {
        isPreview = !isEditable
        if (isEditable) for (checkBox in checkBoxList) {
            checkBox.isEnabled = true
        } else for (checkBox in checkBoxList) {
            checkBox.isEnabled = false
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = dataSet.size

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Gives every row its own view type, so holders are never reused across positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
