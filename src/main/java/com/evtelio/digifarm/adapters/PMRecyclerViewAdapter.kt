/*
 * Lists post-mortem groups as collapsible rows, each a title button over a layout of checkboxes
 * built at bind time from the group's child strings. The hosting fragment, cast to
 * BroilerPMFindings, supplies selectedPMList and emptyPMList, and checking a box rewrites the
 * matching entry of selectedPMList. One row at a time is expanded through mExpandedPosition, and
 * tapping a title toggles it and rebinds every row. setEditable switches a preview mode that
 * disables checkboxes and titles, opens every row that has children, and makes new view holders
 * rebuild selectedPMList from emptyPMList.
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
import com.evtelio.digifarm.broiler.BroilerPMFindings
import com.evtelio.digifarm.profiles.PostMortem
import com.google.android.material.checkbox.MaterialCheckBox

class PMRecyclerViewAdapter(
    context: Context,
    activity: Activity,
    dataSet: ArrayList<PostMortem>,
    fragment: Fragment,
    recyclerView: RecyclerView
) :
    RecyclerView.Adapter<PMRecyclerViewAdapter.ViewHolder>() {

    var context: Context = context
    var activity: Activity = activity
    var dataSet: ArrayList<PostMortem> = dataSet
    var fragment: Fragment = fragment
    var recyclerView: RecyclerView = recyclerView
    private var checkBoxList: ArrayList<CheckBox> = ArrayList()
    /**
     * Starts as the fragment's own list; in preview, onCreateViewHolder replaces it with a new
     * list, after which this adapter and the fragment hold different lists.
     */
    var selectedPMList: ArrayList<PostMortem> =
        (fragment as BroilerPMFindings).selectedPMList
    private val emptyPMList: ArrayList<PostMortem> =
            (fragment as BroilerPMFindings).emptyPMList
    /**
     * -1 means no row is expanded.
     */
    private var mExpandedPosition = -1
    private var isPreview = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var pmTitle: Button = view.findViewById(R.id.title)
        var pmLayout: LinearLayout = view.findViewById(R.id.pm_layout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Preview rebuilds the selection from emptyPMList, giving each entry the child list of the
        // selected entry with the same name, e.g. empty [A(), B()] and selected [B(x)] give [A(),
        // B(x)]; the entries are the same objects as in emptyPMList, so they change there too.
        if(isPreview){
            val tempSelectedPM = ArrayList<PostMortem>()
            tempSelectedPM.addAll(emptyPMList)
            for(selPM in selectedPMList){
                for(tempPM in tempSelectedPM){
                    if(selPM.name == tempPM.name){
                        tempPM.child = selPM.child
                    }
                }
            }
            selectedPMList = tempSelectedPM
        }
        return ViewHolder(inflater.inflate(R.layout.list_postmortem, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pm: PostMortem = dataSet[position]
        var isExpanded: Boolean = position == mExpandedPosition
        // Fresh per bind, it gathers this group's checked labels; the listener puts it into
        // selectedPMList in place of the entry with the same name, so nothing is stored if no
        // entry has that name.
        val selectedPM = PostMortem(pm.name, arrayListOf())

        holder.pmTitle.isEnabled = !isPreview
        // The checkboxes this view showed before are dropped from the list along with the views.
        checkBoxList.removeAll { it.parent == holder.pmLayout }
        holder.pmLayout.removeAllViews()
        holder.pmTitle.text = pm.name
        val size = pm.child.size
        if (size > 0) {
            for(i in 0 until size){
                // Labels are shown, compared and stored with underscores turned into spaces, e.g.
                // "a_b" becomes "a b".
                val str = pm.child[i].replace("_", " ")
                val params: LinearLayout.LayoutParams =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.gravity = Gravity.CENTER
                val checkBox = MaterialCheckBox(context)
                checkBox.layoutParams = params
                checkBox.textSize = 18f
                checkBox.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                checkBox.layoutDirection = View.LAYOUT_DIRECTION_RTL
                checkBox.text = str

                for(postmortem in selectedPMList){
                    if(postmortem.name == pm.name && postmortem.child.contains(str)){
                        checkBox.isChecked = true
                        selectedPM.child.add(str)
                    }
                }

                // Set after the initial isChecked, so restoring a checked box does not fire it and
                // add the label twice.
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    if(isChecked){
                        selectedPM.child.add(str)
                    }
                    else
                        selectedPM.child.remove(str)
                    selectedPMList.forEachIndexed { i, item ->
                        if(item.name == pm.name)
                            selectedPMList[i] = selectedPM }
                }

                // Preview forces every row with children open; rows without children keep their
                // normal expansion state.
                if(isPreview){
                    isExpanded = true
                    checkBox.isEnabled = false
                }

                checkBoxList.add(checkBox)
                holder.pmLayout.addView(checkBox)
            }
        }

        //Show/Hide layout
        holder.pmLayout.visibility = if (isExpanded) View.VISIBLE else View.GONE
        holder.itemView.isActivated = isExpanded
        // The tap closes this row if open, otherwise opens it and closes the one open before; the
        // full rebind runs inside a 100 ms delayed transition so the change animates.
        holder.pmTitle.setOnClickListener {
            if(!isPreview){
                mExpandedPosition = if (isExpanded) -1 else position
                TransitionManager.beginDelayedTransition(recyclerView, AutoTransition().setDuration(100))
                notifyDataSetChanged()
            }
        }
    }

    /**
     * A distinct view type per position stops holders being reused across rows, so
     * onCreateViewHolder, and with it the preview rebuild, runs for every row.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Only the checkboxes currently listed are switched here; the rebind then builds new boxes,
     * which are disabled only in preview.
     */
    fun setEditable(isEditable: Boolean){
        isPreview = !isEditable
        if(isEditable){
            checkBoxList.forEach { it.isEnabled = true }
        }
        else{
            checkBoxList.forEach { it.isEnabled = false }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = dataSet.size
}
