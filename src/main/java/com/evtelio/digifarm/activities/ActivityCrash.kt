/*
 * Shows saved crash reports as a list. On creation it connects the RecyclerView to an adapter over
 * errorList, then reads each file in the crash-log folder through handlerFiles, parses it from
 * JSON into an Error and appends it. A placeholder frame appears when the folder is missing or
 * holds no files, and the progress frame is hidden again once loading ends.
 */
package com.evtelio.digifarm.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtelio.digifarm.R
import com.evtelio.digifarm.adapters.CrashRecyclerViewAdapter
import com.evtelio.digifarm.profiles.Error
import com.google.gson.Gson

class ActivityCrash: BaseActivity() {
    private lateinit var noItemFrame: FrameLayout
    private lateinit var progressFrame: FrameLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var crashLogFolder: String
    private lateinit var errorList: ArrayList<Error>
    private lateinit var recyclerViewAdapter: CrashRecyclerViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crash)
        setSupportActionBar(findViewById<Toolbar>(R.id.topAppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView = findViewById(R.id.crash_recycler_view)
        noItemFrame = findViewById(R.id.no_item_frame)
        progressFrame = findViewById(R.id.progress_frame)
        crashLogFolder = getString(R.string.crash_log_folder)
        errorList = ArrayList()
        // The adapter is given errorList itself, so later additions to that list show up through
        // the insert notifications.
        recyclerViewAdapter = CrashRecyclerViewAdapter(this, this, errorList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recyclerViewAdapter
        progressFrame.visibility = View.VISIBLE
        if (handlerFiles.checkFileExists(crashLogFolder)) {
            val crashLogs = handlerFiles.listFiles(crashLogFolder)
            // An empty folder shows the placeholder, and the loop below then runs zero times.
            if (crashLogs.isEmpty()) {
                noItemFrame.visibility = View.VISIBLE
            }
            for ((idx, fileName) in crashLogs.withIndex()) {
                val reportString = handlerFiles.readFile(crashLogFolder, fileName)
                val errorReport = Gson().fromJson(reportString, Error::class.java)
                errorList.add(errorReport)
                // The list starts empty and gains one entry per file, so idx matches the new
                // position; the third file goes in at position 2.
                recyclerViewAdapter.notifyItemInserted(idx)
            }
        } else {
            noItemFrame.visibility = View.VISIBLE
        }
        progressFrame.visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled on the toolbar sends the home id, which is treated as a back press.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
