/*
 * Shows post-mortem finding categories, read from the general JSON profile file, as a selectable
 * list with a photo grid beneath it for the broiler held by the host ActivityBroilerForm.
 * onCreateView takes the broiler and preview flag from that activity, builds both lists and fills
 * the category catalogue through retrievePM. In preview it shows the saved selections read-only.
 * savePhoto and deletePhoto edit the broiler's photo list in place, and save copies the adapter's
 * selections, drops empty ones and stores them on the broiler.
 */
package com.evtelio.digifarm.broiler

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.adapters.PMRecyclerViewAdapter
import com.evtelio.digifarm.adapters.PhotoRecyclerViewAdapter
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerPhoto
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Photo
import com.evtelio.digifarm.profiles.PostMortem

import java.util.ArrayList

import org.json.JSONObject

class BroilerPMFindings : Fragment() {

    private lateinit var ctx: Context
    private lateinit var activity: Activity

    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerPhoto: HandlerPhoto

    private lateinit var fm: FragmentManager

    private lateinit var broiler: Broiler
    /**
     * Starts as the same list object as broiler.pmFindings; save replaces it with the adapter's
     * selections.
     */
    lateinit var selectedPMList: ArrayList<PostMortem>
    /**
     * Holds one entry per profile category with an empty finding list, built by retrievePM.
     */
    lateinit var emptyPMList: ArrayList<PostMortem>
    private lateinit var photoList: ArrayList<Photo>
    private var isPreview = false

    companion object {
        /**
         * Passed to the photo adapter as the category of photos shown here.
         */
        const val CATEGORY = "PM"
    }

    private lateinit var noItemText: TextView
    private lateinit var photoLayout: RelativeLayout

    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: PMRecyclerViewAdapter
    /**
     * Holds the full catalogue, with every sub-finding of each category; this is the adapter's
     * data set while editing.
     */
    private lateinit var pmList: ArrayList<PostMortem>

    private lateinit var photoRecyclerView: RecyclerView
    private lateinit var photoRecyclerViewAdapter: PhotoRecyclerViewAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val v: View = inflater.inflate(R.layout.broiler_pmfinding, null)

        ctx = requireContext()
        activity = requireActivity()

        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerFiles = HandlerFiles(ctx, activity)
        handlerPhoto = HandlerPhoto(ctx, activity)

        fm = childFragmentManager

        pmList = ArrayList()
        emptyPMList = ArrayList()

        // The cast throws ClassCastException unless the host activity is an ActivityBroilerForm.
        broiler = (activity as ActivityBroilerForm).broiler
        isPreview = (activity as ActivityBroilerForm).isPreview

        selectedPMList = broiler.pmFindings

        noItemText = v.findViewById(R.id.no_item_text)
        photoLayout = v.findViewById(R.id.photo_layout)

        recyclerView = v.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerViewAdapter = PMRecyclerViewAdapter(ctx, activity, pmList, this, recyclerView)
        recyclerView.adapter = recyclerViewAdapter

        // Aliases the broiler's photo list, so savePhoto and deletePhoto change the broiler's data
        // directly.
        photoList = broiler.pmFindingsPhotos
        photoRecyclerView = v.findViewById(R.id.photo_recycler_view)
        photoRecyclerViewAdapter = PhotoRecyclerViewAdapter(ctx, activity, photoList, CATEGORY)
        photoRecyclerView.layoutManager = GridLayoutManager(ctx, 3)
        photoRecyclerView.adapter = photoRecyclerViewAdapter

        photoLayout.visibility = if (photoList.isNotEmpty()) View.VISIBLE else View.GONE

        // Must run after the adapter exists, since it notifies it, and before the preview branch,
        // which falls back to the filled pmList.
        retrievePM()

        if (isPreview) {
            recyclerViewAdapter.dataSet = selectedPMList
            // With no saved selections, the full catalogue is shown instead; setEditable(false)
            // then hides it because selectedPMList is empty.
            if (recyclerViewAdapter.itemCount == 0) recyclerViewAdapter.dataSet = pmList
            setEditable(false)
        }

        (activity as ActivityBroilerForm).load()

        return v

    }

    private fun retrievePM() {

        // Clearing first keeps a repeated call from duplicating categories.
        recyclerView.removeAllViews()
        pmList.clear()

        val profile = handlerFiles.readFile(getString(R.string.general_file))
        val profileJSONObject = JSONObject(profile)
        // org.json throws JSONException if the key is absent; each entry must carry a "name"
        // string and a "sub" array of strings.
        val profileJSONArray = profileJSONObject.getJSONArray("PM_FINDING")

        if (profileJSONArray.length() > 0) {
            repeat (profileJSONArray.length()) {i ->

                val pmObject = profileJSONArray.getJSONObject(i)

                val pmChildJSONArray = pmObject.getJSONArray("sub")
                val pmChild = ArrayList<String>()
                // Any non-string item in "sub" makes the cast throw ClassCastException.
                repeat (pmChildJSONArray.length()) { j ->
                    pmChild.add(pmChildJSONArray[j] as String)
                }
                // Placeholder entry without selected findings
                val emptyPM = PostMortem(pmObject.getString("name"), ArrayList())
                // broiler.pmFindings is the same list as selectedPMList, so outside preview every
                // category not yet in it is added once as a placeholder with no findings; save()
                // strips these again.
                if (!isPreview && broiler.pmFindings.none { it.name == emptyPM.name }) broiler.pmFindings.add(emptyPM)
                emptyPMList.add(emptyPM)

                // The catalogue copy carries all sub-findings, unlike the empty placeholder built
                // from the same name.
                pmList.add(PostMortem(pmObject.getString("name"), pmChild))
                recyclerViewAdapter.notifyDataSetChanged()

            }
        }
    }

    fun setEditable(isEditable: Boolean) {
        if (!isEditable) {
            recyclerViewAdapter.setEditable(false)
            photoRecyclerViewAdapter.isEditable = false

            // In read-only mode with nothing selected, the list is replaced by the no-item text.
            // It is fully centered when there are no photos; otherwise it is centered only
            // horizontally.
            if (selectedPMList.isEmpty()) {
                recyclerView.visibility = View.GONE
                noItemText.apply {
                    visibility = View.VISIBLE
                    gravity = if (photoList.isEmpty()) Gravity.CENTER else Gravity.CENTER_HORIZONTAL
                }
            }
        } else {
            recyclerView.visibility = View.VISIBLE
            // Editing always switches back to the full catalogue, even after a preview showed only
            // saved selections.
            recyclerViewAdapter.dataSet = pmList
            recyclerViewAdapter.setEditable(true)
            photoRecyclerViewAdapter.isEditable = true

            if (noItemText.visibility == View.VISIBLE) noItemText.visibility = View.GONE
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    fun savePhoto(photo: Photo) {
        // The first added photo reveals the hidden photo panel.
        if (photoLayout.visibility == View.GONE) photoLayout.visibility = View.VISIBLE
        photoList.add(photo)
        photoRecyclerViewAdapter.notifyDataSetChanged()
    }

    fun deletePhoto(photo: Photo) {
        photoList.remove(photo)
        // Removing the last photo hides the panel again.
        if (photoList.isEmpty()) photoLayout.visibility = View.GONE
        photoRecyclerViewAdapter.notifyDataSetChanged()
    }

    fun save() {
        selectedPMList = recyclerViewAdapter.selectedPMList
        // This mutates the adapter's list object in place. For example, a placeholder category
        // whose child list is still empty is dropped here.
        selectedPMList.removeIf { it.child.isEmpty() }
        broiler.pmFindings = selectedPMList
        broiler.pmFindingsPhotos = photoList
    }

}
