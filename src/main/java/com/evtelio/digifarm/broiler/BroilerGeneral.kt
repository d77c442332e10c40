/*
 * Binds one broiler visit record to an editable form and writes the form back into that record.
 * onCreateView takes the record, its cycle and the preview and draft flags from the host
 * ActivityBroilerForm, then fills every input. It also builds per-breed weight inputs and wires
 * text watchers that compute FCR, feed intake and flock age as the user types. The breed-weight
 * watchers update entries in weightList as values change, while the other fields reach the record
 * only when save() copies them over. Setup order matters: initFlockUniformity feeds the dropdown
 * adapter, initWeight must run before setFocusChange, and preview mode locks the form through
 * setEditable(false) before the host's load() is called.
 */
package com.evtelio.digifarm.broiler

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.SingleLineTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.adapters.FeedRecyclerViewAdapter
import com.evtelio.digifarm.dialogs.DialogFeed
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.BreedWeight
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.Cycle
import com.evtelio.digifarm.profiles.Feed
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import org.json.JSONObject

/**
 * Fragment for the general section of the broiler form; the host activity and the feed adapter
 * call its public methods (addFeed, editFeed, checkRecyclerHeader, setEditable, save).
 */
class BroilerGeneral: Fragment() {
    /**
     * Record that onCreateView reads every input from and that save and saveEmptyBreedWeights
     * write into; it is taken from the host activity, not created here.
     */
    lateinit var broiler: Broiler
    /**
     * Source of breedList, used only when the record has no breed weights yet.
     */
    private lateinit var cycle: Cycle

    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var fm: FragmentManager
    /**
     * Visit date in yyyy-MM-dd form, kept apart from the long display text in visitDateInput; save
     * stores this value, not the visible text.
     */
    private lateinit var selectedDate: String
    /**
     * Starts at the current time and keeps the date last chosen in the picker, so the dialog
     * reopens on that date.
     */
    private lateinit var myCalendar: Calendar

    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles

    // preview mode is for viewing only (true), edit mode is for editing (false)
    private var isPreview: Boolean = false
    /**
     * When true, the watchers and setAgeOfFlocks blank the derived fields (FCR, feed intake, age)
     * instead of computing them.
     */
    private var isDraft: Boolean = false

    /**
     * Dropdown choices for flock uniformity, filled from the general JSON file by
     * initFlockUniformity.
     */
    private lateinit var flockUniformityList: ArrayList<String>
    /**
     * Per-breed, per-sex weight entries; the breed-weight watchers write into these directly as
     * the user types.
     */
    private lateinit var weightList: ArrayList<BreedWeight>

    // declaration of all elements
    private lateinit var calendarBtn: Button
    private lateinit var complaintCheckBox: CheckBox
    private lateinit var feedButton: Button

    private lateinit var visitDateInput: TextInputEditText
    private lateinit var complaintInput: EditText
    private lateinit var windSpeedInput: EditText
    private lateinit var relativeHumidityInput: EditText
    private lateinit var waterFlowInput: EditText
    private lateinit var temperatureInput: EditText
    private lateinit var flockUniformityInput: AutoCompleteTextView
    private lateinit var ageOfFlocksInput: TextInputEditText
    lateinit var bodyWeightInput: TextInputEditText
    lateinit var cfiInput: TextInputEditText
    private lateinit var feedIntakeInput: TextInputEditText
    lateinit var fcrInput: TextInputEditText

    private lateinit var windSpeedLayout: TextInputLayout
    private lateinit var relativeHumidityLayout: TextInputLayout
    private lateinit var waterFlowLayout: TextInputLayout
    private lateinit var temperatureLayout: TextInputLayout
    private lateinit var flockUniformityLayout: TextInputLayout
    private lateinit var bodyWeightLayout: TextInputLayout
    private lateinit var cfiLayout: TextInputLayout

    /**
     * Maps each breed weight input to its own layout, so a single focus listener can clear focus
     * on the matching layout.
     */
    private lateinit var weightLayoutMap: HashMap<TextInputEditText, TextInputLayout>
    /**
     * Every breed weight input that initWeight creates, one or two per breed view; the watchers
     * count them and setEditable toggles them.
     */
    lateinit var weightInputList: ArrayList<TextInputEditText>
    /**
     * Number of non-empty breed weight inputs after the latest edit; each watcher resets it to 0
     * and recounts it from scratch.
     */
    var weightInputCount = 0

    private lateinit var dropDownAdapter: ArrayAdapter<String>

    private lateinit var feedRecyclerView: RecyclerView
    private lateinit var feedRecyclerViewAdapter: FeedRecyclerViewAdapter
    private lateinit var feedRecyclerViewHeader: LinearLayout

    // dynamic preparator elements
    private lateinit var weightPlaceholder: LinearLayout    // for dynamic weight inputs

    // feed list
    private lateinit var feedList: ArrayList<Feed>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.broiler_general, null)

        // Context and activity are captured once here; both handlers and the feed adapter are
        // built on them.
        ctx = requireContext()
        activity = requireActivity()
        handlerUtilities = HandlerUtilities(ctx, activity)
        handlerFiles = HandlerFiles(ctx, activity)

        fm = childFragmentManager

        // get profile
        broiler = (activity as ActivityBroilerForm).broiler
        cycle = (activity as ActivityBroilerForm).cycle

        // get if preview / draft or if edit
        isPreview = (activity as ActivityBroilerForm).isPreview
        isDraft = (activity as ActivityBroilerForm).isDraft

        /* assigning the elements */
        calendarBtn = view.findViewById(R.id.visit_date_btn)
        complaintCheckBox = view.findViewById(R.id.complaint_check)
        feedButton = view.findViewById(R.id.feed_btn)

        visitDateInput = view.findViewById(R.id.visit_date)
        complaintInput = view.findViewById(R.id.complaint)
        windSpeedInput = view.findViewById(R.id.wind_speed)
        relativeHumidityInput = view.findViewById(R.id.rh)
        waterFlowInput = view.findViewById(R.id.water_flow)
        temperatureInput = view.findViewById(R.id.temperature)
        flockUniformityInput = view.findViewById(R.id.flock_uniformity)
        ageOfFlocksInput = view.findViewById(R.id.age_of_flocks)
        bodyWeightInput = view.findViewById(R.id.body_weight)
        cfiInput = view.findViewById(R.id.cfi)
        feedIntakeInput = view.findViewById(R.id.feed_intake)
        fcrInput = view.findViewById(R.id.fcr)

        windSpeedLayout = view.findViewById(R.id.wind_speed_layout)
        relativeHumidityLayout = view.findViewById(R.id.rh_layout)
        waterFlowLayout = view.findViewById(R.id.water_flow_layout)
        temperatureLayout = view.findViewById(R.id.temperature_layout)
        flockUniformityLayout = view.findViewById(R.id.flock_uniformity_layout)
        bodyWeightLayout = view.findViewById(R.id.body_weight_layout)
        cfiLayout = view.findViewById(R.id.cfi_layout)

        weightPlaceholder = view.findViewById(R.id.weight_placeholder)

        feedRecyclerView = view.findViewById(R.id.feed_recycler_view)
        feedRecyclerViewHeader = view.findViewById(R.id.recycler_header)

        // init array lists
        initFlockUniformity()

        /* populate all inputs */

        complaintInput.setText(broiler.natureOfComplaint)
        // A stored 0 is treated as unset and shown blank, so a real zero and a value never entered
        // look the same in the form.
        windSpeedInput.setText(if (broiler.windSpeed == 0.0) "" else broiler.windSpeed.toString())
        relativeHumidityInput.setText(if (broiler.relativeHumidity == 0) "" else broiler.relativeHumidity.toString())
        waterFlowInput.setText(if (broiler.waterFlow == 0.0) "" else broiler.waterFlow.toString())
        temperatureInput.setText(if (broiler.temperature == 0.0) "" else broiler.temperature.toString())
        flockUniformityInput.setText(broiler.flockUniformity)
        ageOfFlocksInput.setText(if (broiler.ageOfFlocks == 0) "" else broiler.ageOfFlocks.toString())
        bodyWeightInput.setText(if (broiler.bodyWeight == 0) "" else broiler.bodyWeight.toString())
        cfiInput.setText(if (broiler.cumulativeFeedIntake == 0) "" else broiler.cumulativeFeedIntake.toString())
        feedIntakeInput.setText(if (broiler.feedIntake == 0.0) "" else broiler.feedIntake.toString())
        fcrInput.setText(if (broiler.fcr == 0.0) "" else broiler.fcr.toString())

        /* init weight */
        initWeight()

        // autocompute fcr field once both body weight and cfi are filled
        var feedInputs by Delegates.observable(false) { _, _, newValue ->
            if (newValue) {
                // Body weight is divided by 1000.0 and the quotient is used as the divisor.
                // Example: body weight 2000 and cfi 4 give 4 / 2.0 = 2.00.
                val bodyWeight = bodyWeightInput.text.toString().toInt() / 1000.0
                val cfi = cfiInput.text.toString().toDouble()
                val fcrResult = cfi / bodyWeight
                fcrInput.setText(String.format(Locale.US, "%.2f", fcrResult))
            } else {
                fcrInput.setText("")
            }
        }

        bodyWeightInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // In draft mode, any edit to body weight blanks FCR instead of computing it.
                if (isDraft) {
                    fcrInput.setText("")
                } else {
                    // True only when both body weight and cfi hold text; false clears FCR through
                    // the observer.
                    feedInputs = (!s.isNullOrEmpty() && !cfiInput.text.isNullOrEmpty())
                }
            }

        })

        cfiInput.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isDraft) {
                    feedIntakeInput.setText("")
                } else {
                    feedInputs = (!s.isNullOrEmpty() && !bodyWeightInput.text.isNullOrEmpty())

                    if (!s.isNullOrEmpty()) {
                        // Feed intake is cfi per bird times 1000. Example: cfi 500 with population
                        // 2000 gives 500 / 2000 * 1000 = 250.00.
                        val cfiValue = s.toString().toDouble()
                        val broilerPop = broiler.population
                        val fiResult = (cfiValue / broilerPop) * 1000
                        feedIntakeInput.setText(String.format(Locale.US, "%.2f", fiResult))
                    } else {
                        feedIntakeInput.setText("")
                    }
                }
            }

        })

        // Shows each value on one line; newlines typed or pasted into these fields are displayed
        // as spaces.
        windSpeedInput.transformationMethod = SingleLineTransformationMethod.getInstance()
        relativeHumidityInput.transformationMethod = SingleLineTransformationMethod.getInstance()
        waterFlowInput.transformationMethod = SingleLineTransformationMethod.getInstance()
        temperatureInput.transformationMethod = SingleLineTransformationMethod.getInstance()
        bodyWeightInput.transformationMethod = SingleLineTransformationMethod.getInstance()
        cfiInput.transformationMethod = SingleLineTransformationMethod.getInstance()

        dropDownAdapter = ArrayAdapter(
            ctx, R.layout.list_dropdown, flockUniformityList
        )

        flockUniformityInput.setAdapter(dropDownAdapter)

        // populate feed list
        feedList = broiler.feeds

        feedRecyclerView.layoutManager = LinearLayoutManager(ctx)
        feedRecyclerViewAdapter = FeedRecyclerViewAdapter(ctx, activity, feedList, this)
        feedRecyclerView.adapter = feedRecyclerViewAdapter

        // DatePicker
        val dbSdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val userSdf = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault())
        myCalendar = Calendar.getInstance()

        selectedDate = dbSdf.format(myCalendar.time)

        // Preview shows the stored visit date, which must parse as yyyy-MM-dd. Otherwise the form
        // defaults to today, and flock age is derived from whichever date is used.
        if (isPreview) {
            val calDate = dbSdf.parse(broiler.dateOfVisit)

            selectedDate = dbSdf.format(calDate!!)
            visitDateInput.setText(userSdf.format(calDate))

            setAgeOfFlocks(calDate)
        } else {
            visitDateInput.setText(userSdf.format(myCalendar.time))

            setAgeOfFlocks(myCalendar.time)
        }

        // DatePicker months are zero-based, the same as Calendar.MONTH, so they are set without
        // any offset; each pick also recomputes flock age.
        val date = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, month)
            myCalendar.set(Calendar.DAY_OF_MONTH, day)

            selectedDate = dbSdf.format(myCalendar.time)
            visitDateInput.setText(userSdf.format(myCalendar.time))

            setAgeOfFlocks(myCalendar.time)
        }

        calendarBtn.setOnClickListener {
            val dpd = DatePickerDialog(
                ctx,
                date,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)
            )

            // The picker is bounded from the record's intake date up to the current moment, so a
            // visit cannot be dated before intake or in the future.
            val intakeDateSdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val intakeDate = intakeDateSdf.parse(broiler.intakeDate)

            dpd.datePicker.maxDate = System.currentTimeMillis()
            dpd.datePicker.minDate = intakeDate!!.time

            dpd.show()
        }

        // The complaint input is shown at start only when the record has a complaint; otherwise it
        // keeps the layout's own visibility.
        if (broiler.hasComplaint) {
            complaintCheckBox.isChecked = true
            complaintInput.visibility = View.VISIBLE
        }

        // Hiding the input does not clear its text; save derives hasComplaint from that text, not
        // from this checkbox.
        complaintCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                complaintInput.visibility = View.VISIBLE
            } else {
                handlerUtilities.hideKeyboard()
                complaintInput.clearFocus()
                complaintInput.visibility = View.GONE
            }
        }

        // The dialog is shown on the child fragment manager under the tag "feed_dialog", and the
        // keyboard is hidden so it does not cover the dialog.
        feedButton.setOnClickListener {
            val feedDialogFragment = DialogFeed()
            feedDialogFragment.show(fm, "feed_dialog")

            handlerUtilities.hideKeyboard()
        }

        // Sets the header visibility from the adapter's item count, which comes from the record's
        // existing feeds.
        setFocusChange()

        checkRecyclerHeader()

        // Preview locks every input after setup, so the watchers and listeners above are still in
        // place if editing is re-enabled later.
        if (isPreview) {
            setEditable(false)
        }

        (activity as ActivityBroilerForm).load()

        return view
    }

    /**
     * Reads the general file through handlerFiles. It expects a JSON object with a
     * FLOCK_UNIFORMITY array of objects, each holding a "name" string; a missing key throws
     * JSONException. Names are added in array order.
     */
    private fun initFlockUniformity() {
        flockUniformityList = ArrayList()
        val generalFileName = getString(R.string.general_file)

        val json = handlerFiles.readFile(generalFileName)
        val jsonObject = JSONObject(json)
        val flockUniformityArray = jsonObject.getJSONArray("FLOCK_UNIFORMITY")

        for (it in 0 until flockUniformityArray.length()) {
            val uniformityObject = flockUniformityArray.getJSONObject(it)
            val uniformityItem = uniformityObject.getString("name")
            flockUniformityList.add(uniformityItem)
        }
    }

    /**
     * Builds one view per breed, keyed by docSource + breedName. The first entry with a given key
     * inflates the view with a single input. A later entry with the same key reuses that view,
     * shows the second input and swaps in sex-specific watchers. The watchers write typed weights
     * into weightList and report through weightInputs whether any breed weight is filled.
     */
    private fun initWeight() {
        weightInputList = ArrayList()
        weightLayoutMap = HashMap()

        weightList = broiler.breedWeights

        val textWatcherMap = HashMap<String, TextWatcher>()

        // true fills the total body weight with the average of the breed weights; false re-enables it
        var weightInputs by BroilerGeneralInitWeightObserver(false, this)

        // Weight entries are created only when the record has none. Each starts at 0, so no input
        // is prefilled.
        if (weightList.isEmpty()) {
            cycle.breedList.forEach {
                // A breed whose sex is the as-hatch string becomes two entries, male then female,
                // both under the same docName and name, so they share one view.
                if (it.sex == getString(R.string.breed_as_hatch)) {
                    val breedWeightMale = BreedWeight(
                        it.docName,
                        it.name,
                        getString(R.string.breed_male),
                        0
                    )
                    val breedWeightFemale = BreedWeight(
                        it.docName,
                        it.name,
                        getString(R.string.breed_female),
                        0
                    )
                    weightList.add(breedWeightMale)
                    weightList.add(breedWeightFemale)
                } else {
                    val breedWeight = BreedWeight(
                        it.docName,
                        it.name,
                        it.sex,
                        0
                    )
                    weightList.add(breedWeight)
                }
            }
        }

        weightList.forEach {
            val viewTag = it.docSource + it.breedName

            // A null lookup means this entry is the first with its key, so a fresh view is
            // inflated. Otherwise the else branch extends the existing view.
            if (weightPlaceholder.findViewWithTag<View>(viewTag) == null) {
                val weightView = layoutInflater.inflate(R.layout.custom_weight_layout, null)

                val weightTitle = weightView.findViewById<TextView>(R.id.weight_title)

                val oneBodyWeightLayout = weightView.findViewById<TextInputLayout>(R.id.body_weight_one_layout)
                val twoBodyWeightLayout = weightView.findViewById<TextInputLayout>(R.id.body_weight_two_layout)

                val oneBodyWeightInput = weightView.findViewById<TextInputEditText>(R.id.body_weight_one)
                val twoBodyWeightInput = weightView.findViewById<TextInputEditText>(R.id.body_weight_two)

                weightView.tag = viewTag

                oneBodyWeightInput.transformationMethod = SingleLineTransformationMethod.getInstance()
                twoBodyWeightInput.transformationMethod = SingleLineTransformationMethod.getInstance()

                weightTitle.text = getString(R.string.weight_title, it.docSource, it.breedName)

                oneBodyWeightLayout.hint = getString(R.string.weight_hint, it.docSource, it.breedName)

                // generic input watcher
                val genericInputWatcher = object: TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Writes the typed value into the entry captured as it; empty text stores
                        // 0. Text that is not an integer throws NumberFormatException.
                        it.weight = if (s.toString().isEmpty()) {
                            0
                        } else {
                            s.toString().toInt()
                        }

                        // Counts filled inputs across all breeds, not just this one. Any filled
                        // input keeps bodyWeightInput disabled.
                        weightInputCount = 0

                        for (weightInput in weightInputList) {
                            if (!weightInput.text.isNullOrEmpty()) {
                                weightInputCount += 1
                            }
                        }

                        if (weightInputCount != 0) {
                            weightInputs = true
                            bodyWeightInput.isEnabled = false
                        } else {
                            weightInputs = false
                        }
                    }
                }

                oneBodyWeightInput.addTextChangedListener(genericInputWatcher)

                // The second input stays hidden until a second entry with the same key turns up.
                twoBodyWeightLayout.visibility = View.GONE
                // Kept so the else branch can detach this watcher from the shared first input.
                textWatcherMap[viewTag] = genericInputWatcher

                // Setting text here fires the watcher just attached, which rewrites the same
                // weight into the entry.
                if (it.weight != 0) {
                    oneBodyWeightInput.setText(it.weight.toString())
                }

                weightInputList.add(oneBodyWeightInput)
                weightLayoutMap[oneBodyWeightInput] = oneBodyWeightLayout

                weightPlaceholder.addView(weightView)
            } else {
                // Second entry for an existing key: both inputs are relabelled male and female,
                // and the second input is shown.
                val weightView = weightPlaceholder.findViewWithTag<LinearLayout>(viewTag)

                val oneBodyWeightLayout = weightView.findViewById<TextInputLayout>(R.id.body_weight_one_layout)
                val twoBodyWeightLayout = weightView.findViewById<TextInputLayout>(R.id.body_weight_two_layout)

                val oneBodyWeightInput = weightView.findViewById<TextInputEditText>(R.id.body_weight_one)
                val twoBodyWeightInput = weightView.findViewById<TextInputEditText>(R.id.body_weight_two)

                oneBodyWeightLayout.hint = getString(R.string.breed_male)
                twoBodyWeightLayout.hint = getString(R.string.breed_female)
                twoBodyWeightLayout.visibility = View.VISIBLE

                // When the arriving entry is male, the value already in the first input moves to
                // the second input and the male weight takes the first. Otherwise the weight goes
                // into the second input. The first input's text must be an integer here, or toInt
                // throws.
                if (it.weight != 0) {
                    if (it.sex == getString(R.string.breed_male)) {
                        val currWeight = oneBodyWeightInput.text.toString().toInt()

                        oneBodyWeightInput.setText(it.weight.toString())
                        twoBodyWeightInput.setText(currWeight.toString())
                    } else {
                        twoBodyWeightInput.setText(it.weight.toString())
                    }
                }

                // The generic watcher updates only the first entry it captured. Replacing it means
                // the first input now updates only the male entry under this key.
                oneBodyWeightInput.removeTextChangedListener(textWatcherMap[viewTag])

                oneBodyWeightInput.addTextChangedListener(object: TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Of the entries sharing this view, the one whose sex matches the input's
                        // label is updated.
                        weightList.forEach { breedWeight ->
                            if (viewTag == breedWeight.docSource + breedWeight.breedName) {
                                if (breedWeight.sex == getString(R.string.breed_male)) {
                                    breedWeight.weight = if (s.toString().isEmpty()) {
                                        0
                                    } else {
                                        s.toString().toInt()
                                    }
                                }
                            }
                        }

                        weightInputCount = 0

                        for (weightInput in weightInputList) {
                            if (!weightInput.text.isNullOrEmpty()) {
                                weightInputCount += 1
                            }
                        }

                        if (weightInputCount != 0) {
                            weightInputs = true
                            bodyWeightInput.isEnabled = false
                        } else {
                            weightInputs = false
                        }
                    }

                })

                twoBodyWeightInput.addTextChangedListener(object: TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Mirror of the first input's watcher: the second input updates only the
                        // entry under this key whose sex is "Female".
                        weightList.forEach { breedWeight ->
                            if (viewTag == breedWeight.docSource + breedWeight.breedName) {
                                if (breedWeight.sex == "Female") {
                                    breedWeight.weight = if (s.toString().isEmpty()) {
                                        0
                                    } else {
                                        s.toString().toInt()
                                    }
                                }
                            }
                        }

                        weightInputCount = 0

                        for (weightInput in weightInputList) {
                            if (!weightInput.text.isNullOrEmpty()) {
                                weightInputCount += 1
                            }
                        }

                        if (weightInputCount != 0) {
                            weightInputs = true
                            bodyWeightInput.isEnabled = false
                        } else {
                            weightInputs = false
                        }
                    }

                })

                // Only the second input is added here; the first was added to the list and the map
                // when the view was created.
                weightInputList.add(twoBodyWeightInput)
                weightLayoutMap[twoBodyWeightInput] = twoBodyWeightLayout
            }
        }
    }

    /**
     * Called with a new feed. The adapter stores it, and the header and list are shown if they
     * were hidden because there were no feeds.
     */
    fun addFeed(feed: Feed) {
        feedRecyclerViewAdapter.updateData(feed)

        if (feedRecyclerViewHeader.visibility == View.GONE) {
            feedRecyclerViewHeader.visibility = View.VISIBLE
            feedRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Replaces the feed at position pos through the adapter; visibility is left as it is, because
     * the item count does not change.
     */
    fun editFeed(feed: Feed, pos: Int) {
        feedRecyclerViewAdapter.editData(feed, pos)
    }

    /**
     * Shows the header and list only while the adapter holds at least one feed. It is public so a
     * caller can re-check after removing feeds.
     */
    fun checkRecyclerHeader() {
        if (feedRecyclerViewAdapter.itemCount == 0) {
            feedRecyclerViewHeader.visibility = View.GONE
            feedRecyclerView.visibility = View.GONE
        } else {
            feedRecyclerViewHeader.visibility = View.VISIBLE
            feedRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Age is whole days from the record's intake date to the given date. The intake date must
     * parse as yyyy-MM-dd.
     */
    private fun setAgeOfFlocks(selectedDate: Date) {
        val calendarDateSdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val intakeDate = calendarDateSdf.parse(broiler.intakeDate)

        val diff = selectedDate.time - intakeDate!!.time
        // TimeUnit.convert truncates toward zero. Example: 10 days and 5 hours after intake gives
        // 10.
        val ageFlocks = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
        ageOfFlocksInput.setText(ageFlocks.toString())

        // The age is computed and then blanked when the record is a draft, so drafts never show an
        // age.
        if (isDraft) {
            ageOfFlocksInput.setText("")
        }
    }

    /**
     * Hides the keyboard and clears layout focus when each numeric input loses focus. The breed
     * weight inputs get this only if initWeight has already run.
     */
    private fun setFocusChange() {
        windSpeedInput.setOnFocusChangeListener { _, focus ->
            if (!focus) {
                handlerUtilities.hideKeyboard(windSpeedInput)
                windSpeedLayout.clearFocus()
            }
        }

        relativeHumidityInput.setOnFocusChangeListener { _, focus ->
            if (!focus) {
                handlerUtilities.hideKeyboard(relativeHumidityInput)
                relativeHumidityLayout.clearFocus()
            }
        }

        waterFlowInput.setOnFocusChangeListener { _, focus ->
            if (!focus) {
                handlerUtilities.hideKeyboard(waterFlowInput)
                waterFlowLayout.clearFocus()
            }
        }

        temperatureInput.setOnFocusChangeListener { _, focus ->
            if (!focus) {
                handlerUtilities.hideKeyboard(temperatureInput)
                temperatureLayout.clearFocus()
            }
        }

        // Picking a dropdown item clears focus so the field does not stay active after selection.
        flockUniformityInput.setOnItemClickListener { _, _, _, _ ->
            flockUniformityLayout.clearFocus()
        }

        weightInputList.forEach {
            it.setOnFocusChangeListener { _, focus ->
                if (!focus) {
                    handlerUtilities.hideKeyboard(it)
                    // The !! relies on initWeight putting every input of weightInputList into
                    // weightLayoutMap.
                    weightLayoutMap[it]!!.clearFocus()
                }
            }
        }

        bodyWeightInput.setOnFocusChangeListener { _, focus ->
            if (!focus) {
                handlerUtilities.hideKeyboard(bodyWeightInput)
                bodyWeightLayout.clearFocus()
            }
        }

        cfiInput.setOnFocusChangeListener { _, focus ->
            if (!focus) {
                handlerUtilities.hideKeyboard(cfiInput)
                cfiLayout.clearFocus()
            }
        }
    }

    /**
     * Toggles every user-editable control, including each feed row through the adapter. The
     * computed fields (age, feed intake, FCR) are not touched in either branch.
     */
    fun setEditable(isEditable: Boolean) {
        // call setEditable to all recycler view items
        feedRecyclerViewAdapter.setEditable(isEditable)

        if (!isEditable) {
            complaintInput.isEnabled = false
            windSpeedInput.isEnabled = false
            relativeHumidityInput.isEnabled = false
            waterFlowInput.isEnabled = false
            temperatureInput.isEnabled = false
            // Hiding the end icon removes the dropdown arrow, so the list cannot be opened while
            // locked.
            flockUniformityLayout.isEndIconVisible = false
            flockUniformityInput.isEnabled = false
            weightInputList.forEach {
                it.isEnabled = false
            }
            bodyWeightInput.isEnabled = false
            cfiInput.isEnabled = false
            // INVISIBLE keeps the feed button's space in the layout, whereas GONE collapses the
            // calendar button.
            feedButton.visibility = View.INVISIBLE
            complaintCheckBox.isEnabled = false
            calendarBtn.visibility = View.GONE
        } else {
            complaintInput.isEnabled = true
            windSpeedInput.isEnabled = true
            relativeHumidityInput.isEnabled = true
            waterFlowInput.isEnabled = true
            temperatureInput.isEnabled = true
            flockUniformityLayout.isEndIconVisible = true
            flockUniformityInput.isEnabled = true
            weightInputList.forEach {
                it.isEnabled = true
            }
            // Re-enables body weight unconditionally, even when breed weights are filled and the
            // watchers had disabled it.
            bodyWeightInput.isEnabled = true
            cfiInput.isEnabled = true
            feedButton.visibility = View.VISIBLE
            complaintCheckBox.isEnabled = true
            calendarBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Copies the form into the record. Numeric fields left empty keep the record's previous value;
     * text fields and lists are always overwritten.
     */
    fun save() {
        broiler.dateOfVisit = selectedDate
        broiler.natureOfComplaint = complaintInput.text.toString()
        // hasComplaint is true only when the complaint text is non-empty, whatever the checkbox
        // state.
        broiler.hasComplaint = broiler.natureOfComplaint.isNotEmpty()

        if (windSpeedInput.text.toString().isNotEmpty()) {
            broiler.windSpeed = windSpeedInput.text.toString().toDouble()
        }

        if (relativeHumidityInput.text.toString().isNotEmpty()) {
            broiler.relativeHumidity = relativeHumidityInput.text.toString().toInt()
        }

        if (waterFlowInput.text.toString().isNotEmpty()) {
            broiler.waterFlow = waterFlowInput.text.toString().toDouble()
        }

        if (temperatureInput.text.toString().isNotEmpty()) {
            broiler.temperature = temperatureInput.text.toString().toDouble()
        }

        broiler.feeds = feedList

        broiler.flockUniformity = flockUniformityInput.text.toString()

        if (ageOfFlocksInput.text.toString().isNotEmpty()) {
            broiler.ageOfFlocks = ageOfFlocksInput.text.toString().toInt()
        }

        broiler.breedWeights = weightList

        if (bodyWeightInput.text.toString().isNotEmpty()) {
            broiler.bodyWeight = bodyWeightInput.text.toString().toInt()
        }

        if (cfiInput.text.toString().isNotEmpty()) {
            // Cumulative feed intake is stored as an Int, so its text must be a whole number.
            broiler.cumulativeFeedIntake = cfiInput.text.toString().toInt()
        }

        if (feedIntakeInput.text.toString().isNotEmpty()) {
            broiler.feedIntake = feedIntakeInput.text.toString().toDouble()
        }

        // FCR and feed intake parse back the Locale.US strings written by the watchers.
        if (fcrInput.text.toString().isNotEmpty()) {
            broiler.fcr = fcrInput.text.toString().toDouble()
        }
    }

    /**
     * Sets every breed weight entry to 0 and hands the list to the record; the visible inputs keep
     * their text.
     */
    fun saveEmptyBreedWeights() {
        weightList.forEach {
            it.weight = 0
        }

        broiler.breedWeights = weightList
    }
}
