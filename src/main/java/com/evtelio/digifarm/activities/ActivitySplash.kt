package com.evtelio.digifarm.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.evtelio.digifarm.R
import com.evtelio.digifarm.fragments.FragmentPin
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerApi
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.User
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Startup screen. It prunes old uploaded entries, marks the saved user online or offline, then
 * opens the PIN fragment or the login screen.
 */
class ActivitySplash : AppCompatActivity() {

    //files manager
    private lateinit var handlerFiles: HandlerFiles

    //get alert manager
    private lateinit var handlerAlert: HandlerAlert

    //get network manager
    private lateinit var handlerUtilities: HandlerUtilities

    //get api manager
    private lateinit var handlerApi: HandlerApi

    //current view
    private lateinit var view: View

    companion object {
        //duration of the splash screen
        private const val SPLASH_TIME_OUT = 2000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        //retrieving current view
        view = window.decorView.rootView

        //create alert manager
        handlerAlert = HandlerAlert(this, this)

        //create network manager
        handlerUtilities = HandlerUtilities(this, this)

        //create api manager
        handlerApi = HandlerApi(this, this)

        //create file manager
        handlerFiles = HandlerFiles(this, this)

        //delete expired files
        deleteExpiredEntries()

        //if there is a connection
        if (handlerUtilities.isNetworkConnected()) {
            //notify the user that data is being retrieved
            handlerAlert.setToast(getString(R.string.retrieving_data))

            //getting the content of the file
            val result = retrieveUserData()

            //retrieving the user data and validating them
            if (result) {
                // Online: a non-empty saved user goes to the PIN screen. Otherwise the user goes
                // to login.
                proceedThrough(true)
            }
            else {
                proceedThrough(false)
            }
        }
        else {
            //name of the user file
            val userFileName = getString(R.string.user_file)

            //getting the content of the file, empty when there is none
            val user = if (handlerFiles.checkFileExists(userFileName)) handlerFiles.readFile(userFileName) else ""

            //check if the file is not empty
            if (user.isNotEmpty()) {
                //turn the string to class values
                var value = Gson().fromJson(user, User::class.java)
                // Offline with a saved user: the file is rewritten with online set to false before
                // the PIN screen.
                value.isOnline = false
                Log.d("User", value.toString())

                //add the data into a file
                val userData = Gson().toJson(value)
                handlerFiles.writeFile(userFileName, userData)

                //navigate to the pin page
                proceedThrough(true)
            }
            else {
                //show toast
                handlerAlert.setToast(getString(R.string.no_network_connection))

                //close the activity
                Handler(Looper.getMainLooper()).postDelayed({
                    // Neither network nor saved user: the activity closes after 3 s, leaving the
                    // toast time to show.
                    finish()
                }, 3000L)
            }
        }
    }

    /**
     * Returns false for an empty user file. Otherwise it rewrites the file with online set to
     * true.
     */
    private fun retrieveUserData(): Boolean {
        //name of the user file
        val userFileName = getString(R.string.user_file)

        //getting the content of the file
        var user = handlerFiles.readFile(userFileName)

        //check if the file is empty
        if (user.length > 0) {
            //turn the string to class values
            var value = Gson().fromJson(user, User::class.java)
            value.isOnline = true
            Log.d("User", value.toString())

            //add data into a file
            val userData = Gson().toJson(value)
            handlerFiles.writeFile(userFileName, userData)

            return true
        }
        else {
            return false
        }
    }

    /**
     * Deletes entries under "Broiler" whose names end in "Uploaded" and whose yyyyMMdd prefix is
     * more than 7 days old.
     */
    private fun deleteExpiredEntries() {
        //entries queued for deletion
        val listCompletedFolders = ArrayList<String>()

        //getting the list of files
        val fileInList = fileList()

        //traverse through the files of resource folder
        for (file in fileInList) {
            // Deletion builds its path from the broiler_folder string, so that string must name
            // this same folder.
            if (file == "Broiler") {
                val broilerFolders = handlerFiles.listFiles(file)

                //traverse through the complete entries
                for (folder in broilerFolders) {
                    if (folder.endsWith("Uploaded")) {
                        //get the date of the entry
                        val entryDateString = folder.split("-")[0]

                        //convert the current saved date to date format
                        val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                        // The name's text before the first '-' must parse as yyyyMMdd. Otherwise
                        // ParseException is thrown and is not caught here.
                        val entryDate: Date = sdf.parse(entryDateString)!!

                        //getting current time stamp
                        val currentDate = Calendar.getInstance().time
                        val different = currentDate.time - entryDate.time

                        //get the difference of dates
                        val elapsedDays = TimeUnit.MILLISECONDS.toDays(different)

                        // toDays truncates, so 7 days 23 hours counts as 7 and the entry is kept
                        // until the eighth full day.
                        if (elapsedDays > 7) {
                            //add files into the queue for deletion
                            listCompletedFolders.add(folder)
                        }
                    }
                }
            }
        }

        // Deletion runs after the scan, so the listing is not changed while it is traversed.
        if (listCompletedFolders.isNotEmpty()) {
            for (folder in listCompletedFolders) {
                //delete files
                handlerFiles.deleteFile(getString(R.string.broiler_folder) + "/" + folder)
            }
        }
    }

    private fun proceedThrough(isSuccess: Boolean) {
        if (isSuccess) {
            runOnUiThread {
                // The tag check keeps a second call from adding the fragment twice.
                // commitAllowingStateLoss lets the commit go through even if state was saved
                // during the 2 s delay.
                Handler(Looper.getMainLooper()).postDelayed({

                    //checking if the fragment has not been created
                    if (supportFragmentManager.findFragmentByTag("pin_fragment") == null) {
                        //to move through to the other fragment
                        val ft = supportFragmentManager.beginTransaction()

                        //setting animations of the transaction
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

                        //replacing and commiting that fragment
                        ft.replace(android.R.id.content, FragmentPin.newInstance(true), "pin_fragment")

                        //committing the transaction
                        ft.commitAllowingStateLoss()
                    }

                }, SPLASH_TIME_OUT.toLong())
            }
        }
        else {
            runOnUiThread {
                Handler(Looper.getMainLooper()).postDelayed({
                    //intent to move to the Login activity
                    val intent = Intent(this, ActivityLogin::class.java)
                    startActivity(intent)
                    // Finished so that back from login does not return to the splash screen.
                    finish()
                }, SPLASH_TIME_OUT.toLong())
            }
        }
    }
}
