/*
 * Edits the fecal score, fecal type and fecal photos of the Broiler record held by the hosting
 * ActivityBroilerForm. onCreateView reads that record and the preview flag from the activity,
 * loads the type choices from a JSON profile file, fills both dropdowns with the current values
 * and binds the photo list to a three-column grid. The host then uses savePhoto and deletePhoto to
 * change the photo list, and save to write the fields back into the Broiler. All of these rely on
 * views set in onCreateView, so that method must run before any of them is called.
 */
package com.evtelio.digifarm.broiler

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.adapters.PhotoRecyclerViewAdapter
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerPhoto
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Photo
import com.google.android.material.textfield.TextInputLayout

import java.util.ArrayList

import org.json.JSONObject

class BroilerFecal : Fragment() {

    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var handlerPhoto: HandlerPhoto
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var fm: FragmentManager
    private lateinit var broiler: Broiler

    private var isPreview: Boolean = false

    private lateinit var fecalScoreLayout: TextInputLayout
    private lateinit var fecalTypeLayout: TextInputLayout
    private lateinit var fecalScoreInput: AutoCompleteTextView
    private lateinit var fecalTypeInput: AutoCompleteTextView
    private lateinit var photoLayout: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: PhotoRecyclerViewAdapter

    private lateinit var dropDownAdapter: ArrayAdapter<String>
    private lateinit var fecalTypeList: ArrayList<String>
    private lateinit var fecalScoreList: List<String>

    private lateinit var photoList: ArrayList<Photo>

    override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.broiler_fecal, null)

        ctx = requireContext()
        activity = requireActivity()
        handlerPhoto = HandlerPhoto(ctx, activity)
        handlerFiles = HandlerFiles(ctx, activity)
        fm = childFragmentManager

        // Both casts assume the host is ActivityBroilerForm; any other activity throws
        // ClassCastException here.
        broiler = (activity as ActivityBroilerForm).broiler
        isPreview = (activity as ActivityBroilerForm).isPreview
        fecalScoreLayout = view.findViewById(R.id.fecal_score_layout)
        fecalTypeLayout = view.findViewById(R.id.fecal_type_layout)
        fecalScoreInput = view.findViewById(R.id.fecal_score)
        fecalTypeInput = view.findViewById(R.id.fecal_type)
        photoLayout = view.findViewById(R.id.photo_layout)
        recyclerView = view.findViewById(R.id.recycler_view)

        // This must run before the adapters below are built, because it fills both choice lists.
        initProfiles()

        // A score of 0 means no score and is shown as an empty field; save maps an empty field
        // back to 0.
        fecalScoreInput.setText(if (broiler.fecalScore == 0) "" else
            broiler.fecalScore.toString())
        fecalTypeInput.setText(broiler.fecalType)

        dropDownAdapter = ArrayAdapter(ctx, R.layout.list_dropdown, fecalScoreList)
        fecalScoreInput.setAdapter(dropDownAdapter)
        // The same field is reused for the second adapter; the score input keeps its own adapter
        // reference, so the first one stays in use.
        dropDownAdapter = ArrayAdapter(ctx, R.layout.list_dropdown, fecalTypeList)
        fecalTypeInput.setAdapter(dropDownAdapter)

        // The first entry ("None") clears the field
        fecalScoreInput.setOnItemClickListener { _, _, position, _ ->
            if (position == 0) {
                fecalScoreInput.setText("")
                fecalScoreLayout.clearFocus()
            }
        }
        fecalTypeInput.setOnItemClickListener { _, _, position, _ ->
            if (position == 0) {
                fecalTypeInput.setText("")
                fecalTypeLayout.clearFocus()
            }
        }

        photoList = broiler.fecalPhotos

        recyclerViewAdapter = PhotoRecyclerViewAdapter(ctx, activity, photoList, CATEGORY)
        recyclerView.layoutManager = GridLayoutManager(ctx, 3)
        recyclerView.adapter = recyclerViewAdapter

        // The photo section is hidden while there are no photos; savePhoto and deletePhoto keep
        // this visibility in step with the list.
        photoLayout.visibility = if (photoList.isEmpty()) View.GONE else View.VISIBLE

        // Preview mode locks the inputs before the host's load() is called, once all views are
        // ready.
        if (isPreview) setEditable(false)
        (activity as ActivityBroilerForm).load()

        return view
    }

    companion object {
        /**
         * This value is passed to the photo adapter to identify which section the photos belong
         * to.
         */
        const val CATEGORY = "Fecal"
    }

    /**
     * Reads the general profile file and expects a "FECAL_TYPE" array of objects that each have a
     * "name"; if either key is missing, a JSONException is thrown. "None" is inserted at index 0
     * after the loop so that it is position 0, which the click listeners treat as clear. For
     * example, names [A, B] give [None, A, B].
     */
    private fun initProfiles() {
        fecalTypeList = ArrayList()
        fecalScoreList = listOf("None", "1", "2", "3", "4")

        val profileStr = handlerFiles.readFile(getString(R.string.general_file))
        val profile = JSONObject(profileStr)

        val fecalArray = profile.getJSONArray("FECAL_TYPE")

        for (i in 0 until fecalArray.length()) {
            val fecalObject = fecalArray.getJSONObject(i)
            val fecalName = fecalObject.getString("name")

            fecalTypeList.add(fecalName)
        }
        fecalTypeList.add(0, "None")
    }

    /**
     * Toggles the dropdown icons, the inputs and the adapter's edit flag together; the final
     * notify rebinds the rows so they pick up the new flag.
     */
    fun setEditable(isEditable: Boolean) {
        if (!isEditable) {
            fecalScoreLayout.isEndIconVisible = false
            fecalTypeLayout.isEndIconVisible = false
            fecalScoreInput.isEnabled = false
            fecalTypeInput.isEnabled = false
            recyclerViewAdapter.isEditable = false
        }
        else {
            fecalScoreLayout.isEndIconVisible = true
            fecalTypeLayout.isEndIconVisible = true
            fecalScoreInput.isEnabled = true
            fecalTypeInput.isEnabled = true
            recyclerViewAdapter.isEditable = true
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    fun savePhoto(photo: Photo) {
        // The section is shown again when the first photo arrives.
        if (photoLayout.visibility == View.GONE) photoLayout.visibility = View.VISIBLE
        photoList.add(photo)
        recyclerViewAdapter.notifyDataSetChanged()
    }

    fun deletePhoto(photo: Photo) {
        photoList.remove(photo)
        // The section is hidden when the last photo is removed; removing a photo that is not in
        // the list leaves it unchanged.
        if (photoList.isEmpty()) photoLayout.visibility = View.GONE
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Writes the current inputs into the Broiler, for example "3" becomes fecalScore 3 and an
     * empty field becomes 0. The type text is stored as it is, so choosing "None" stores an empty
     * string.
     */
    fun save() {
        if (fecalScoreInput.text.toString().isNotEmpty())
            broiler.fecalScore = fecalScoreInput.text.toString().toInt()
        else
            broiler.fecalScore = 0
        broiler.fecalType = fecalTypeInput.text.toString()
        broiler.fecalPhotos = photoList
    }
}
