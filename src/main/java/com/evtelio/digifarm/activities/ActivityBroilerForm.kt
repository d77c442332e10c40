/*
 * Shows one broiler entry as an eight-tab form, either as a new entry (plain or draft) or as a
 * preview of a stored entry that users and drafts can switch into edit mode. onCreate picks the
 * mode and a file name from intent extras, fills the broiler and cycle objects, builds the tab
 * fragments and wires the save, edit and photo buttons. Saving asks each fragment that has a view
 * to run save(), then writes broiler as JSON. For entries that are not drafts it then posts an
 * encrypted copy to the server and renames the file on success. Photos from the camera or gallery
 * are rotated, compressed, encoded and routed to the tab that matches their category, and camera
 * shots are also written to the device gallery.
 */
package com.evtelio.digifarm.activities

import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2

import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.ViewPagerAdapter
import com.evtelio.digifarm.broiler.BroilerCases
import com.evtelio.digifarm.broiler.BroilerCulling
import com.evtelio.digifarm.broiler.BroilerFecal
import com.evtelio.digifarm.broiler.BroilerFinalize
import com.evtelio.digifarm.broiler.BroilerGeneral
import com.evtelio.digifarm.broiler.BroilerMortality
import com.evtelio.digifarm.broiler.BroilerPMFindings
import com.evtelio.digifarm.broiler.BroilerSampling
import com.evtelio.digifarm.dialogs.DialogDraft
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.BroilerUpload
import com.evtelio.digifarm.profiles.Culling
import com.evtelio.digifarm.profiles.Cycle
import com.evtelio.digifarm.profiles.Feed
import com.evtelio.digifarm.profiles.Form
import com.evtelio.digifarm.profiles.Medication
import com.evtelio.digifarm.profiles.Mortality
import com.evtelio.digifarm.profiles.Photo
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Uses user, fm and the handler objects (files, alerts, API, photos, utilities) from BaseActivity
 * throughout.
 */
class ActivityBroilerForm: BaseActivity(), Form {

    /**
     * Sent as form_type in the upload payload.
     */
    companion object{const val FORM_TYPE = "Broiler"}

    private lateinit var topAppBar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var saveButton: Button
    private lateinit var actionButton: MaterialButton
    private lateinit var draftFrame: FrameLayout
    private lateinit var progressFrame: FrameLayout
    private lateinit var viewPagerAdapter: ViewPagerAdapter

    /**
     * Public, so other classes can reach it; saveForm writes it out after every fragment with a
     * view has run save().
     */
    lateinit var broiler: Broiler
    /**
     * Stays an empty Cycle unless the intent carries a Cycle extra; bindCycleLists changes its
     * lists in place.
     */
    lateinit var cycle: Cycle

    /**
     * Name of the entry file, built as <yyyyMMdd>-<HHmmss>-Draft, -Unupload or -Uploaded. The
     * suffix decides draft mode, the result code in saveForm and the rename after upload.
     */
    private lateinit var fileName: String
    private lateinit var broilerFolder: String
    /**
     * Name of the file that carries the selected entry into a preview; onDestroy clears it.
     */
    private lateinit var selectedBroilerFile: String

    /**
     * True when a stored entry is shown; bindCycleLists sets it back to false before the button
     * setup reads it.
     */
    var isPreview = false
    var isDraft = false
    /**
     * Set from the EditDraft extra. It makes onCreate merge the stored rows into the cycle's
     * lists, and it makes a confirmed back press write the entry.
     */
    var isViewFromBinding = false
    var isViewFromCycle = false
    /**
     * In a preview, the edit button appears only when this or isDraft is true.
     */
    var isUser = false
    var isViewFromVisit = false
    var isViewFromEntryList = false

    /**
     * Counts calls to load(); eight matches the number of tabs added in onCreate.
     */
    private var loadCount = 0
    /**
     * When true, back closes at once; when false, onBackPressed asks first. Previews and saveForm
     * set it, while edit mode and cycle binding clear it.
     */
    private var backByButton = false
    /**
     * Lets onPageSelected turn the action button into the photo button. It is false while a
     * preview is read-only, so the edit button is not replaced by a tab change.
     */
    private var shouldShowButton = true

    private lateinit var editOnClickListener: View.OnClickListener
    private lateinit var photoOnClickListener: View.OnClickListener

    /**
     * Maps a gallery file name such as Photo-Fecal-<stamp>.jpg to the MediaStore Uri inserted for
     * it. It only holds photos saved during this activity's life.
     */
    private val photoMap = HashMap<String, Uri>()

    //region CAMERA AND GALLERY
    private lateinit var cameraActivity: ActivityResultLauncher<Intent>
    private lateinit var galleryActivity: ActivityResultLauncher<Intent>
    /**
     * Category chosen in openDialog, kept until the camera or gallery result arrives so the photo
     * reaches the right tab.
     */
    private lateinit var currentPhotoCategory: String
    /**
     * Output Uri handed to the camera, or the last gallery Uri processed.
     */
    private lateinit var imageUri: Uri
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broiler_form)

        val toolbar: Toolbar = findViewById(R.id.topAppBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        broiler = Broiler()
        cycle = Cycle()

        topAppBar = findViewById(R.id.topAppBar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        saveButton = findViewById(R.id.save_btn)
        actionButton = findViewById(R.id.action_button)
        draftFrame = findViewById(R.id.draft_frame)
        progressFrame = findViewById(R.id.progress_frame)

        broilerFolder = getString(R.string.broiler_folder)
        selectedBroilerFile = getString(R.string.selected_broiler_file)

        // Second-resolution stamp used as the prefix of new file names.
        val sdf = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
        val date = sdf.format(Calendar.getInstance().time)

        isDraft = intent.getBooleanExtra("Draft", false)
        isUser = intent.getBooleanExtra("IsUser", false)
        isViewFromCycle = intent.getBooleanExtra("FromCycle",false)
        isViewFromVisit = intent.getBooleanExtra("IsVisit",false)
        isViewFromBinding = intent.getBooleanExtra("EditDraft", false)
        isViewFromEntryList = intent.getBooleanExtra("FromEntryList", false)

        if (intent.hasExtra("Broiler")) {
            // Left empty until a name is found, so the check below can fall back to a fresh
            // Unupload name.
            fileName = ""
            // A preview reads the entry from the shared selected-broiler file, not from the
            // intent. onDestroy clears that file unless a rotation rebuilds this activity.
            broiler = Gson().fromJson(handlerFiles.readFile(selectedBroilerFile), Broiler::class.java)
            topAppBar.title = getString(R.string.broiler_preview_title)
            isPreview = true
            backByButton = true

            // Entries opened from a list carry their file name. From a cycle or a visit, the
            // broiler folder is scanned for a stored entry with the same id, and the last match
            // wins.
            if (!(isViewFromCycle or isViewFromVisit))
                fileName = intent.getStringExtra("FileName")!!
            else {
                for (fn in handlerFiles.listFiles(broilerFolder)) {
                    val temp: Broiler = Gson().fromJson(handlerFiles.readFile(broilerFolder, fn), Broiler::class.java)

                    if (temp.id == broiler.id) fileName = fn
                }
            }

            // When no file matches, the entry gets a new timestamped Unupload name, so a later
            // save writes a new file.
            if (fileName == "") fileName = "$date-Unupload"
            // A stored draft previews as a draft, so the save button leads to DialogDraft instead
            // of an upload.
            if (fileName.endsWith("Draft")) {
                isDraft = true
                topAppBar.title = getString(R.string.broiler_draft_preview_title)
                draftFrame.visibility = View.VISIBLE
            }
        } else {
            // New entry: a draft is tagged with the current user's id when it is created.
            if (isDraft) {
                fileName = "$date-Draft"
                topAppBar.title = getString(R.string.broiler_draft_entry_title)
                draftFrame.visibility = View.VISIBLE

                broiler.userId = user.id
            } else {
                fileName = "$date-Unupload"
                topAppBar.title = getString(R.string.broiler_entry_title)
            }
        }

        // Bind cycle to broiler
        if (intent.hasExtra("Cycle")) {
            // The cycle's id, house, population and intake date are copied onto the entry whether
            // it is new or a preview.
            cycle = intent.getSerializableExtra("Cycle") as Cycle

            broiler.cycleId = cycle.id
            broiler.houseId = cycle.houseId
            broiler.population = cycle.population
            broiler.intakeDate = cycle.intakeDate

            // Load broiler from cycle
            if (intent.hasExtra("CycleEntry")) {
                // A fresh cycle entry takes the cycle's lists as they are. Editing a bound draft
                // merges the stored rows into them instead, and back then needs confirmation.
                if (!isViewFromBinding) {
                    broiler.mortality = cycle.mortalityList
                    broiler.culling = cycle.cullingList
                    broiler.feeds = cycle.feedList
                    broiler.medications = cycle.medicationList
                } else {
                    backByButton = false
                    bindCycleLists()
                }
            }
        }

        Log.d("Broiler", "=================== $fileName ===================")
        Log.d("Broiler", "$broiler")

        // Add fragment classes and names to the ViewPager Adapter
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)
        viewPagerAdapter.addFragment(BroilerGeneral(), "General")
        viewPagerAdapter.addFragment(BroilerFecal(), "Fecal")
        viewPagerAdapter.addFragment(BroilerMortality(), "Mortality")
        viewPagerAdapter.addFragment(BroilerCulling(), "Culling")
        viewPagerAdapter.addFragment(BroilerPMFindings(), "PM Findings")
        viewPagerAdapter.addFragment(BroilerCases(), "Cases")
        viewPagerAdapter.addFragment(BroilerSampling(), "Sampling")
        viewPagerAdapter.addFragment(BroilerFinalize(), "Finalize")
        // Reports the eight fragments just added to the adapter.
        viewPagerAdapter.notifyItemRangeInserted(0, 8)

        viewPager.adapter = viewPagerAdapter
        // The limit is above the page count, so every page can stay created; saveForm and edit
        // mode skip fragments that have no view.
        viewPager.offscreenPageLimit = 10

        // Link Tablayout with ViewPager2
        TabLayoutMediator(tabLayout, viewPager) { tab, position: Int ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        // Save Broiler Button
        saveButton.setOnClickListener {
            // Drafts hand saving to DialogDraft; other entries confirm first, then save locally
            // and upload.
            if (isDraft) {
                DialogDraft().show(fm, "dialog_draft")
            }
            else {
                val alert = MaterialAlertDialogBuilder(this, R.style.CustomMaterialDialog)
                alert.setTitle(getString(R.string.dialog_warning_title))
                alert.setMessage(getString(R.string.save_entry_message))
                alert.setBackground(ContextCompat.getDrawable(this, R.drawable.dark_blue))
                alert.setPositiveButton(getString(R.string.yes)) { dialogInterface, _ ->
                    saveForm()
                    uploadForm()
                    dialogInterface.dismiss()
                }
                alert.setNegativeButton(getString(R.string.not_yet)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                val dialog = alert.create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }
        }

        // Edit Action Button
        editOnClickListener = View.OnClickListener {
            handlerAlert.setToast(getString(R.string.edit_entry_message))
            actionButton.icon = ContextCompat.getDrawable(this, R.drawable.icon_add_photo)
            actionButton.setOnClickListener(photoOnClickListener)
            saveButton.visibility = View.VISIBLE

            backByButton = false
            shouldShowButton = true

            // Tabs 0, 5 and 6 take no photos, which matches openDialog giving them no category;
            // the other tabs keep their current visibility.
            when (viewPager.currentItem) {
                0 -> actionButton.visibility = View.GONE
                5 -> actionButton.visibility = View.GONE
                6 -> actionButton.visibility = View.GONE
            }

            val generalFragment = viewPagerAdapter.getFragment(0) as BroilerGeneral
            val fecalFragment = viewPagerAdapter.getFragment(1) as BroilerFecal
            val mortalityFragment = viewPagerAdapter.getFragment(2) as BroilerMortality
            val cullingFragment = viewPagerAdapter.getFragment(3) as BroilerCulling
            val pmFindingsFragment = viewPagerAdapter.getFragment(4) as BroilerPMFindings
            val casesFragment = viewPagerAdapter.getFragment(5) as BroilerCases
            val samplingFragment = viewPagerAdapter.getFragment(6) as BroilerSampling
            val finalizeFragment = viewPagerAdapter.getFragment(7) as BroilerFinalize

            // A fragment whose view was never created is skipped.
            if (generalFragment.view != null) generalFragment.setEditable(true)
            if (fecalFragment.view != null) fecalFragment.setEditable(true)
            if (mortalityFragment.view != null) mortalityFragment.setEditable(true)
            if (cullingFragment.view != null) cullingFragment.setEditable(true)
            if (pmFindingsFragment.view != null) pmFindingsFragment.setEditable(true)
            if (casesFragment.view != null) casesFragment.setEditable(true)
            if (samplingFragment.view != null) samplingFragment.setEditable(true)
            if (finalizeFragment.view != null) finalizeFragment.setEditable(true)
        }

        // Photo Action Button
        photoOnClickListener = View.OnClickListener {
            // Offers camera or gallery for whichever tab is showing.
            openDialog(viewPager.currentItem)
        }

        // Set up the buttons if Preview Broiler
        if (isPreview) {
            saveButton.visibility = View.GONE
            shouldShowButton = false

            if (isUser || isDraft) {
                actionButton.visibility = View.VISIBLE
                actionButton.icon = ContextCompat.getDrawable(this, R.drawable.icon_edit)
                actionButton.setOnClickListener(editOnClickListener)
            } else {
                actionButton.visibility = View.GONE
            }

            // Entries viewed from a visit can't be edited
            if (isViewFromVisit) {
                actionButton.visibility = View.GONE
            }
        }

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // In entry or edit mode, changing tab makes the button the photo button and shows
                // it only on tabs 1 to 4 and 7.
                if (shouldShowButton) {
                    actionButton.icon = ContextCompat.getDrawable(this@ActivityBroilerForm, R.drawable.icon_add_photo)
                    actionButton.setOnClickListener(photoOnClickListener)

                    when (position) {
                        0 -> actionButton.visibility = View.GONE
                        1 -> actionButton.visibility = View.VISIBLE
                        2 -> actionButton.visibility = View.VISIBLE
                        3 -> actionButton.visibility = View.VISIBLE
                        4 -> actionButton.visibility = View.VISIBLE
                        5 -> actionButton.visibility = View.GONE
                        6 -> actionButton.visibility = View.GONE
                        7 -> actionButton.visibility = View.VISIBLE
                    }
                }
            }
        })

        // CAMERA TAKE PHOTO
        cameraActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            try {
                // On success the camera's file at imageUri goes to the tab and is also written to
                // the gallery; a cancel sets RESULT_OK.
                if (it.resultCode == RESULT_OK) {
                    saveImageToGallery(saveImage(imageUri, currentPhotoCategory))
                } else if (it.resultCode == RESULT_CANCELED)
                    setResult(RESULT_OK)
            } catch (e : Exception) {
                generateErrorLog("Camera Photo", e)
            }
        }

        // GALLERY PICK PHOTO
        galleryActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            try {
                if (it.resultCode == RESULT_OK) {

                    val arrUri = ArrayList<Uri>()
                    // A multi-select arrives as clipData, while a single pick has only data. That
                    // single Uri is wrapped in a one-item ClipData so one loop handles both.
                    val clipData: ClipData = it.data!!.clipData ?: ClipData.newRawUri(null, it.data!!.data)

                    for (i in 0 until clipData.itemCount)
                        arrUri.add(clipData.getItemAt(i).uri)

                    // Each picked image becomes its own photo; unlike camera shots, they are not
                    // passed to saveImageToGallery.
                    for (uri in arrUri) {
                        imageUri = uri
                        saveImage(uri, currentPhotoCategory)
                    }
                } else if (it.resultCode == RESULT_CANCELED)
                    setResult(RESULT_OK)
            } catch (e : Exception) {
                generateErrorLog("Gallery Photo", e)
            }
        }
    }

    /**
     * Runs save() on every fragment with a view, then writes broiler as JSON under fileName.
     * Drafts close the form right after; for other entries the save button goes on to uploadForm.
     */
    fun saveForm() {
        // this backByButton is used to avoid the onBackPressed function
        // if the user presses the save button or uploads
        backByButton = true

        val generalFragment = viewPagerAdapter.getFragment(0) as BroilerGeneral
        val fecalFragment = viewPagerAdapter.getFragment(1) as BroilerFecal
        val mortalityFragment = viewPagerAdapter.getFragment(2) as BroilerMortality
        val cullingFragment = viewPagerAdapter.getFragment(3) as BroilerCulling
        val pmFindingsFragment = viewPagerAdapter.getFragment(4) as BroilerPMFindings
        val casesFragment = viewPagerAdapter.getFragment(5) as BroilerCases
        val samplingFragment = viewPagerAdapter.getFragment(6) as BroilerSampling
        val finalizeFragment = viewPagerAdapter.getFragment(7) as BroilerFinalize

        if (generalFragment.view != null) generalFragment.save()
        if (fecalFragment.view != null) fecalFragment.save()
        if (mortalityFragment.view != null) mortalityFragment.save()
        if (cullingFragment.view != null) cullingFragment.save()
        if (pmFindingsFragment.view != null) pmFindingsFragment.save()
        if (casesFragment.view != null) casesFragment.save()
        if (samplingFragment.view != null) samplingFragment.save()
        if (finalizeFragment.view != null) finalizeFragment.save()

        // Re-saving an entry that was already uploaded returns RESULT_OK with an empty Intent.
        if (fileName.endsWith("Uploaded"))
            setResult(RESULT_OK, Intent())

        handlerFiles.writeFile("Broiler", fileName, Gson().toJson(broiler))
        Log.d("Files", "$fileName saved at Broiler")
        Log.d("Files", "${Gson().toJson(broiler)}")
        // backByButton was set above, so this onBackPressed closes without a prompt.
        if (isDraft) {
            handlerAlert.setToast(getString(R.string.saved_message))
            onBackPressed()
        }
    }
    
    /**
     * Works on the IO dispatcher. It builds the entry payload, encrypts it, and posts it alongside
     * the session, user id and a timestamp. It then reads the reply as a status and a body. NO and
     * JSON errors show a timeout toast and leave, EXPIRED logs out, and success stores the server
     * id and renames the file.
     */
    private fun uploadForm() {
        val url = resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "upload_form.php"
        progressFrame.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.IO) {
            // For example, <stamp>-Unupload becomes <stamp>-Uploaded; a name without Unupload,
            // such as a Draft, stays the same.
            val newFileName = fileName.replace("Unupload", "Uploaded")
            val broilerUpload = BroilerUpload()
            broilerUpload.convertToUpload(broiler)

            val data = JSONObject()
            // broiler_id is sent only once the entry has a non-zero id, which a successful upload
            // assigns from form_id.
            if (broiler.id != 0) data.put("broiler_id", broiler.id.toString())

            data.put("user_id", user.id.toString())
            data.put("cycle_id", broiler.cycleId.toString())
            data.put("house_id", broiler.houseId.toString())
            data.put("form_type", FORM_TYPE)
            // content is nested as a JSON object, not a string, by parsing the Gson output of the
            // upload form of the entry.
            data.put("content", JSONObject(Gson().toJson(broilerUpload)))
            Log.d("Data", data.toString())

            // Only the inner data is encrypted; session, user id and date travel beside it in
            // clear fields.
            val encryptedData = handlerUtilities.aesEncrypt(data.toString(), resources.getString(R.string.secret_key))

            val c = Calendar.getInstance()
            // Two-digit year, so the stamp is twelve digits, yyMMddHHmmss.
            val sdf = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
            val formattedDate = sdf.format(c.time)

            val postData = JSONObject()
            postData.put("session", user.session)
            postData.put("user_id", user.id)
            postData.put("date", formattedDate)
            postData.put("datastr", encryptedData)

            val response = handlerApi.httpPost(url, postData)
            // response[0] holds the status that the checks below compare, and response[1] the
            // body.
            val content = response[1]

            if (response[0] == "NO") {
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    onBackPressed()
                }
            } else if (response[0] == "EXPIRED") {
                runOnUiThread {
                    logout(true)
                }
            } else try {
                val responseObject = JSONObject(content)
                // Success needs upload_status.form_id; a body that is not JSON or lacks those keys
                // throws JSONException and is shown as a timeout.
                val formId = responseObject.getJSONObject("upload_status").getString("form_id")

                broiler.id = Integer.parseInt(formId)
                // The entry is written with its new id under the old name, then renamed, so the
                // Uploaded file holds the server id.
                handlerFiles.writeFile(broilerFolder, fileName, Gson().toJson(broiler))
                handlerFiles.renameFile(broilerFolder, fileName, newFileName)

                Log.d("Files", "$fileName renamed to $newFileName")

                // The toast, the progress frame and the back call all touch views, so they go back
                // to the main thread.
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.uploaded_message))
                    progressFrame.visibility = View.GONE
                    onBackPressed()
                }
            } catch (e: JSONException) {
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    onBackPressed()
                }
            }
        }
    }

    //region CAMERA AND GALLERY
    private fun openDialog(tabPosition : Int) {
        // Offers camera or gallery for the tab at tabPosition and records its category for the
        // result handler.
        val alert = MaterialAlertDialogBuilder(this, R.style.CustomMaterialDialog2)
        val view = layoutInflater.inflate(R.layout.photo_dialog_layout, null)

        val takePhotoButton = view.findViewById<Button>(R.id.capture_img_btn)
        val choosePhotoButton = view.findViewById<Button>(R.id.choose_gallery_btn)

        alert.setView(view)
        // Locale.ROOT keeps the upper-casing independent of the device language.
        alert.setNegativeButton(getString(R.string.cancel).uppercase(Locale.ROOT)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        val dialog = alert.create()
        dialog.setCanceledOnTouchOutside(false)

        // Tab 7 maps to General, which the Finalize fragment stores. Positions 0, 5 and 6 give an
        // empty category, which no fragment in saveImage accepts.
        val category = when (tabPosition) {
            1 -> "Fecal"
            2 -> "Mortality"
            3 -> "Culling"
            4 -> "PM"
            7 -> "General"
            else -> ""
        }

        takePhotoButton.setOnClickListener {
            takePicture(category)
            dialog.dismiss()
        }

        choosePhotoButton.setOnClickListener {
            choosePhoto(category)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Uses one fixed temp.jpg in internal files, shared through the FileProvider so the camera app
     * can write into it; saveImage deletes it afterwards.
     */
    private fun takePicture(category : String) {
        // Create a temp image
        var imagePath = File(filesDir, "temp.jpg")
        // Deleting and recreating the file gives the camera an empty file each time.
        if (imagePath.exists()) imagePath.delete()

        imagePath.createNewFile()
        imageUri = FileProvider.getUriForFile(this, getString(R.string.file_provider), imagePath)

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        // The category must be set before launch, since the result callback reads it.
        currentPhotoCategory = category
        cameraActivity.launch(cameraIntent)
        unregisterReceiver()
    }

    private fun choosePhoto(category: String) {
        // ACTION_PICK on the external images collection with EXTRA_ALLOW_MULTIPLE; the result
        // handler copes with one pick or many.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true)
        currentPhotoCategory = category
        galleryActivity.launch(galleryIntent)
        unregisterReceiver()
    }

    /**
     * Decodes the photo's base64 back to a bitmap and writes it as JPEG into DCIM/<app name>. On Q
     * and later this goes through a MediaStore insert with a relative path; on earlier versions it
     * writes a file directly in the public DCIM folder. Any failure is only logged, and the photo
     * stays in the form.
     */
    private fun saveImageToGallery(photo: Photo) {
        var fos: OutputStream
        val photoName = "${photo.name}.jpg"
        val imageBitmap = handlerPhoto.convertStringToBitmap(photo.base64)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = contentResolver
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, photoName)
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
                contentValues.put(
                    MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator
                            + resources.getString(R.string.app_name)
                )
                val imageUri =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)!!
                fos = resolver.openOutputStream(imageUri)!!

                // Only the MediaStore path records the Uri, because deletion on Q and later looks
                // it up here; older versions find the file by name.
                photoMap[photoName] = imageUri
            } else {
                val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() +
                        File.separator + resources.getString(R.string.app_name)
                val dir = File(imagesDir)

                if (!dir.exists())
                    dir.mkdir()

                val image = File(imagesDir, photoName)
                fos = FileOutputStream(image)
            }

            // Quality 100 is the highest JPEG quality setting.
            imageBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            Log.d("Photo", "$photoName saved")
        } catch (e : java.lang.Exception) {
            Log.e("Photo", "$photoName ${e.message}")
        }
    }

    /**
     * Removes a photo from the tab that owns its category, then from the gallery. An unknown
     * category skips the tab step but still tries the gallery and shows the removal toast.
     */
    fun deleteImage(photo : Photo, category: String) {
        val fecalFragment = viewPagerAdapter.getFragment(1) as BroilerFecal
        val mortalityFragment = viewPagerAdapter.getFragment(2) as BroilerMortality
        val cullingFragment = viewPagerAdapter.getFragment(3) as BroilerCulling
        val pmFindingsFragment = viewPagerAdapter.getFragment(4) as BroilerPMFindings
        val finalizeFragment = viewPagerAdapter.getFragment(7) as BroilerFinalize

        when (category) {
            "Fecal" -> fecalFragment.deletePhoto(photo)
            "Mortality" -> mortalityFragment.deletePhoto(photo)
            "Culling" -> cullingFragment.deletePhoto(photo)
            "PM" -> pmFindingsFragment.deletePhoto(photo)
            "General" -> finalizeFragment.deletePhoto(photo)
        }

        deleteImageFromGallery(photo)
        handlerAlert.setToast(getString(R.string.photo_remove_message))
    }

    /**
     * On Q and later a photo can be removed only if its Uri is in photoMap, so gallery copies made
     * before this activity started are logged as failed. Earlier versions delete the file by name.
     */
    private fun deleteImageFromGallery(photo: Photo) {
        val photoName = "${photo.name}.jpg"

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = contentResolver
                val imageUri = photoMap.get(photoName)

                if (imageUri != null) {
                    resolver.delete(imageUri,null,null)
                    Log.d("Photo", "$photoName deleted")
                } else Log.e("Photo", "$photoName delete failed")
            } else {
                val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() +
                        File.separator + resources.getString(R.string.app_name)
                val dir = File(imagesDir)
                if (!dir.exists()) dir.mkdir()
                val image = File(imagesDir, photoName)
                if (image.exists() && image.delete()) Log.e("Photo", "$photoName deleted")
                else Log.e("Photo", "$photoName delete failed")
            }
        } catch (e : java.lang.Exception) {
            Log.e("Photo", "$photoName ${e.message}")
        }
    }
    //endregion


    private fun bindCycleLists() {
        val tempMortality = broiler.mortality
        val tempCulling = broiler.culling
        val tempFeeds = broiler.feeds
        val tempMeds = broiler.medications

        var isFound: Boolean

        val cycleMortality = cycle.mortalityList
        val cycleCulling = cycle.cullingList
        val cycleFeeds = cycle.feedList
        val cycleMeds = cycle.medicationList

        // Matching indexes are collected during the scan and written afterwards, so a cycle list
        // is never changed while forEachIndexed walks it.
        val mortalityMap = HashMap<Int, Mortality>()
        val cullingMap = HashMap<Int, Culling>()
        val feedMap = HashMap<Int, Feed>()
        val medMap = HashMap<Int, Medication>()

        val mortalityList: ArrayList<Mortality> = ArrayList()
        val cullingList: ArrayList<Culling> = ArrayList()
        val feedList: ArrayList<Feed> = ArrayList()
        val medList: ArrayList<Medication> = ArrayList()

        for (mortality in tempMortality) {

            isFound = false

            cycleMortality.forEachIndexed { i, m ->

                if (m.week == mortality.week) {
                    // If two entry rows share a week, the later one ends up in the map and wins.
                    mortalityMap[i] = mortality
                    isFound = true
                }
            }
            if (!isFound)
                mortalityList.add(mortality)
        }
        for (i in mortalityMap.keys)
            cycleMortality[i] = mortalityMap[i]!!

        // Unmatched rows go after all cycle rows, in the entry's order.
        cycleMortality.addAll(mortalityList)

        for (culling in tempCulling) {

            isFound = false

            cycleCulling.forEachIndexed { i, c ->

                if (c.week == culling.week) {
                    cullingMap[i] = culling
                    isFound = true
                }
            }

            if (!isFound)
                cullingList.add(culling)
        }
        for (i in cullingMap.keys)
            cycleCulling[i] = cullingMap[i]!!

        cycleCulling.addAll(cullingList)

        for (feed in tempFeeds) {

            isFound = false

            cycleFeeds.forEachIndexed { i, f ->

                if (f.source == feed.source &&
                    f.phase == feed.phase &&
                    f.form == feed.form ) {

                    feedMap[i] = feed
                    isFound = true

                }
            }

            if (!isFound)
                feedList.add(feed)
        }
        for (i in feedMap.keys)
            cycleFeeds[i] = feedMap[i]!!

        cycleFeeds.addAll(feedList)

        for (med in tempMeds) {

            isFound = false

            cycleMeds.forEachIndexed { i, m ->

                if (m.medication == med.medication) {

                    medMap[i] = med
                    isFound = true

                }
            }

            if (!isFound)
                medList.add(med)
        }
        for (i in medMap.keys)
            cycleMeds[i] = medMap[i]!!

        cycleMeds.addAll(medList)

        broiler.mortality = cycleMortality
        broiler.culling = cycleCulling
        broiler.feeds = cycleFeeds
        broiler.medications = cycleMeds

        // Cleared before onCreate's preview setup runs, so a bound draft keeps the save button and
        // behaves as an entry being filled in.
        isPreview = false
    }

    /**
     * Rotates, compresses and base64-encodes the image, names it
     * Photo-<category>-<yyyyMMdd>-<HHmmss>, and hands it to the tab for its category. It then
     * deletes temp.jpg. The returned Photo carries the same name and data and is what the camera
     * path passes to saveImageToGallery.
     */
    private fun saveImage(imageUri: Uri, category: String) : Photo {
        val rotatedBitmap = handlerPhoto.rotateImage(imageUri)
        val compressedBmp = handlerPhoto.compressImage(rotatedBitmap)
        val stringBmp = handlerPhoto.convertBitmapToString(compressedBmp)!!

        val sdf = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
        val date = sdf.format(Calendar.getInstance().time)
        val imageName = "Photo-$category-$date"
        val photo = Photo(imageName, stringBmp)

        val fecalFragment = viewPagerAdapter.getFragment(1) as BroilerFecal
        val mortalityFragment = viewPagerAdapter.getFragment(2) as BroilerMortality
        val cullingFragment = viewPagerAdapter.getFragment(3) as BroilerCulling
        val pmFindingsFragment = viewPagerAdapter.getFragment(4) as BroilerPMFindings
        val finalizeFragment = viewPagerAdapter.getFragment(7) as BroilerFinalize

        when (category) {
            "Fecal" -> fecalFragment.savePhoto(photo)
            "Mortality" -> mortalityFragment.savePhoto(photo)
            "Culling" -> cullingFragment.savePhoto(photo)
            "PM" -> pmFindingsFragment.savePhoto(photo)
            "General" -> finalizeFragment.savePhoto(photo)
        }

        // Remove the temp image if exist
        var tempImage = File(filesDir, "temp.jpg")
        if (tempImage.exists()) tempImage.delete()

        return Photo(imageName, stringBmp)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through the same confirmation as the back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun load() {
        // Each call adds one; only the eighth call sets RESULT_OK, and later calls change nothing
        // more.
        loadCount++
        if (loadCount == 8) setResult(RESULT_OK)
    }

    /**
     * Does nothing while a fragment tagged pin_fragment is visible. Otherwise it closes at once
     * when backByButton is set, or asks for confirmation first.
     */
    override fun onBackPressed() {
        val pinFragment = fm.findFragmentByTag("pin_fragment")

        if (pinFragment == null || !pinFragment.isVisible) {
            if (backByButton) {
                super.onBackPressed()
            } else {
                val alert = MaterialAlertDialogBuilder(this, R.style.CustomMaterialDialog)
                alert.setTitle(getString(R.string.dialog_warning_title))
                alert.setMessage(R.string.lost_data_message)
                alert.setBackground(ContextCompat.getDrawable(this, R.drawable.dark_blue))

                // A bound draft gets its own warning text, replacing the lost-data message set
                // above.
                if (isViewFromBinding)
                    alert.setMessage(getString(R.string.drop_binded_entry_message))

                alert.setPositiveButton(getString(R.string.yes)){ dialogInterface, _ ->

                    if (isViewFromBinding) {

                        // Confirming on a bound draft first fills empty breed weights through the
                        // General tab, then overwrites the stored file in broilerFolder under
                        // fileName.
                        val generalFragment = viewPagerAdapter.getFragment(0) as BroilerGeneral
                        generalFragment.saveEmptyBreedWeights()
                        handlerFiles.writeFile(broilerFolder, fileName, Gson().toJson(broiler))
                    }

                    dialogInterface.dismiss()
                    // The activity's own override is bypassed here, so the confirmation is not
                    // shown a second time.
                    super.onBackPressed()
                }
                alert.setNegativeButton(getString(R.string.not_yet)){ dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                val dialog = alert.create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared selected-broiler file lasts only as long as this activity, which a rotation
        // rebuilds from it.
        if (!isChangingConfigurations) handlerFiles.clearFile(selectedBroilerFile)
    }
}
