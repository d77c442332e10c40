/*
 * Shows the disease and issue cases for a broiler record in a fragment hosted by
 * ActivityBroilerForm, reading that activity's broiler and isPreview when the view is created.
 * Case names and their child options come from a JSON file and fill the adapter's catalog. Unless
 * previewing, the broiler record gains an empty-child entry for each name it lacks. The host
 * switches between viewing and editing through setEditable, and save writes the adapter's
 * selection back onto the broiler.
 */
package com.evtelio.digifarm.broiler

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.adapters.CaseRecyclerViewAdapter
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Case
import org.json.JSONObject

class BroilerCases : Fragment() {

    private lateinit var activity: Activity
    private lateinit var ctx: Context
    private lateinit var broiler: Broiler
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles

    private lateinit var fm: FragmentManager

    private lateinit var noItemText: TextView
    private lateinit var recyclerView: RecyclerView

    private lateinit var caseList: ArrayList<Case>
    private lateinit var recyclerViewAdapter: CaseRecyclerViewAdapter

    /**
     * Read from the host; when true the list is read-only and broiler.cases is not extended.
     */
    private var isPreview = false
    lateinit var selectedCaseList: ArrayList<Case>
    lateinit var emptyCaseList: ArrayList<Case>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.broiler_cases, null)
        ctx = requireContext()
        activity = requireActivity()
        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerFiles = HandlerFiles(ctx, activity)

        fm = childFragmentManager

        caseList = ArrayList()
        emptyCaseList = ArrayList()
        broiler = (activity as ActivityBroilerForm).broiler
        isPreview = (activity as ActivityBroilerForm).isPreview
        selectedCaseList = broiler.cases

        noItemText = view.findViewById(R.id.no_item_text)
        recyclerView = view.findViewById(R.id.recycler_view)

        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerViewAdapter = CaseRecyclerViewAdapter(ctx, activity, caseList, this, recyclerView)
        recyclerView.adapter = recyclerViewAdapter

        retrieveCases()

        // In preview the adapter shows the saved selection, falling back to the whole catalog when
        // that has no items; a broiler with zero saved cases therefore lists every case, yet
        // setEditable(false) still shows the empty-list text because selectedCaseList is empty.
        if (isPreview) {
            recyclerViewAdapter.dataSet = selectedCaseList
            if (recyclerViewAdapter.itemCount == 0) {
                recyclerViewAdapter.dataSet = caseList
            }
            setEditable(false)
        }
        (activity as ActivityBroilerForm).load()
        return view
    }

    /**
     * Rebuilds caseList from the general file's DISEASE/ISSUES array, each entry an object with a
     * name and a sub array of strings; a malformed file or missing key makes org.json throw, and a
     * non-string sub item fails the cast. For entries A with sub [x, y] and B with sub [],
     * caseList becomes A(x, y), B(), and outside preview broiler.cases gains A() and B() if not
     * already named there.
     */
    private fun retrieveCases() {
        // Clearing first lets a repeated call replace rather than append to the catalog.
        recyclerView.removeAllViews()
        caseList.clear()
        val inputFileName = getString(R.string.general_file)
        val input = handlerFiles.readFile(inputFileName)
        val jsonObject = JSONObject(input)
        val jsonArrayDataSet = jsonObject.getJSONArray("DISEASE/ISSUES")
        val items = jsonArrayDataSet.length()
        if (items > 0) {
            for (i in 0 until items) {
                val groupObject = jsonArrayDataSet.getJSONObject(i)

                val childArray = groupObject.getJSONArray("sub")
                val childList: ArrayList<String> = ArrayList()
                val childItems = childArray.length()
                if (childItems > 0) {
                    for (j in 0 until childItems) {
                        childList.add(childArray[j] as String)
                    }
                }
                // Each name gets two Case instances: this one has an empty child list for the
                // broiler record (added once per name), and the one built below holds the
                // selectable children for the adapter.
                val broilerCase = Case(groupObject.getString("name"), ArrayList())
                // The name check stops a broiler that already has saved cases from getting a
                // second entry with the same name.
                if (!isPreview && broiler.cases.none { it.name == broilerCase.name }) {
                    broiler.cases.add(broilerCase)
                }
                emptyCaseList.add(broilerCase)

                caseList.add(Case(groupObject.getString("name"), childList))
                recyclerViewAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * False locks the adapter and shows the empty-list text only when nothing is selected; true
     * swaps back to the full catalog so every case can be chosen, and hides that text.
     */
    fun setEditable(isEditable: Boolean) {
        if (!isEditable) {
            recyclerViewAdapter.setEditable(false)
            if (selectedCaseList.isEmpty()) noItemText.visibility = View.VISIBLE
        } else {
            recyclerViewAdapter.dataSet = caseList
            recyclerViewAdapter.setEditable(true)
            if (noItemText.visibility == View.VISIBLE) noItemText.visibility = View.GONE
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    fun save() {
        // Keep only cases that have selected child items
        selectedCaseList = recyclerViewAdapter.selectedCaseList
        // For example, a selection of A(x) and B() leaves only A(x) on the broiler.
        selectedCaseList.removeIf { x: Case -> x.child.size == 0 }
        broiler.cases = selectedCaseList
    }
}
