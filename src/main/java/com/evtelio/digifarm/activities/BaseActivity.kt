/*
 * Supplies activities built on it with shared handlers, the stored user and a session lock.
 * onCreate builds the handlers, then reads the user JSON file through handlerFiles, so that
 * handler must exist before the read. onResume starts LockService and registers a receiver for the
 * "timeout" action, and onUserInteraction restarts the service. On "timeout" the receiver
 * dismisses the dialog held in the dialog field and puts the PIN fragment tagged "pin_fragment"
 * over the content, which onBackPressed then keeps in place. logout and connectionLostDialog
 * delete or rewrite stored user data before moving to another activity.
 */
package com.evtelio.digifarm.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.evtelio.digifarm.R
import com.evtelio.digifarm.fragments.FragmentPin
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerApi
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerPermission
import com.evtelio.digifarm.handlers.HandlerPhoto
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.Error
import com.evtelio.digifarm.profiles.User
import com.evtelio.digifarm.utils.LockService
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson

open class BaseActivity: AppCompatActivity() {

    lateinit var user: User
    lateinit var handlerUtilities: HandlerUtilities
    lateinit var handlerFiles: HandlerFiles
    lateinit var handlerAlert: HandlerAlert
    lateinit var handlerPhoto: HandlerPhoto
    lateinit var handlerPermission: HandlerPermission
    lateinit var handlerApi: HandlerApi
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * Shared by the timeout receiver and connectionLostDialog, so a timeout can close the
     * connection-lost dialog before the PIN screen appears.
     */
    private lateinit var dialog: AlertDialog
    var fm: FragmentManager = supportFragmentManager


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // handlerFiles has to be built here, before the user file is read below.
        handlerUtilities = HandlerUtilities(this, this)
        handlerFiles = HandlerFiles(this, this)
        handlerAlert = HandlerAlert(this, this)
        handlerPhoto = HandlerPhoto(this, this)
        handlerPermission = HandlerPermission(this)
        handlerApi = HandlerApi(this, this)

        // Gives the field a real but empty dialog, so the receiver's isShowing check works even if
        // connectionLostDialog never ran.
        dialog = MaterialAlertDialogBuilder(this).create()

        val jsonFile = getString(R.string.user_file)
        user = Gson().fromJson(
            handlerFiles.readFile(jsonFile),
            User::class.java
        )

        Log.d("User", user.toString())

        // On session timeout, lock the screen behind the PIN fragment
        broadcastReceiver = object : BroadcastReceiver() {
            // Clears keep-screen-on and stops LockService while locked. The tag lookup adds the
            // PIN fragment only once, so repeated timeouts don't stack fragments.
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("Timeout", "TIMEOUT ${this@BaseActivity.javaClass.simpleName}")
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                stopService(Intent(this@BaseActivity, LockService::class.java))
                if(fm.findFragmentByTag("pin_fragment") == null){
                    if(dialog.isShowing)
                        dialog.dismiss()

                    val ft = fm.beginTransaction()
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    ft.replace(android.R.id.content, FragmentPin.newInstance(false), "pin_fragment")
                    // The receiver stays registered while paused and may fire after
                    // onSaveInstanceState. A plain commit would then throw IllegalStateException,
                    // and this variant does not.
                    ft.commitAllowingStateLoss()
                }
            }
        }


    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // The launched activity registers its own receiver in onResume, so only the foreground
        // activity reacts to "timeout". The wrapper also copes with a receiver already
        // unregistered, e.g. by an earlier start.
        unregisterReceiver()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()

        // Stopping and then starting tears down the running LockService and launches a new one on
        // every touch or key event.
        stopService(Intent(this, LockService::class.java))
        startService(Intent(this, LockService::class.java))

    }

    override fun onResume() {
        super.onResume()

        startService(Intent(this, LockService::class.java))
        // Registered on every resume. It is removed only in startActivity, onDestroy or the
        // wrapper below.
        registerReceiver(broadcastReceiver, IntentFilter("timeout"))
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver()
    }

    override fun onBackPressed() {
        val locker = fm.findFragmentByTag("pin_fragment")
        // Back is swallowed while the PIN fragment is visible, so the lock cannot be left with the
        // back key.
        if(locker == null || !locker.isVisible){
            super.onBackPressed()
        }
    }

    /**
     * The framework throws IllegalArgumentException for a receiver that is not registered. The
     * catch makes repeated calls harmless.
     */
    fun unregisterReceiver(){
        try{
            unregisterReceiver(broadcastReceiver)
            Log.d("Receiver", "Unregistered receiver at ${this@BaseActivity.javaClass.simpleName}")
        }catch (e: Exception){
            Log.d("Receiver", "Receiver not registered at ${this@BaseActivity.javaClass.simpleName}")
        }
    }


    /**
     * Wraps the label and the full stack trace in an Error. It writes that as JSON under the crash
     * log folder, named by error.fileName, then shows a toast.
     */
    fun generateErrorLog(label: String, exception: Exception){
        val error = Error(label, exception.stackTraceToString())
        val crashEntryFolder = getString(R.string.crash_log_folder)
        val crashEntryFile = error.fileName
        val crashEntryData = Gson().toJson(error)
        handlerFiles.writeFile(crashEntryFolder, crashEntryFile, crashEntryData)
        handlerAlert.setToast(getString(R.string.crash_log_message))
    }

    /**
     * With isExpired true the cleanup runs at once, with a toast. Otherwise it waits for the
     * confirm dialog's positive button. Both paths delete the user file and the broiler folder
     * before opening ActivityLogin. The overridden startActivity also drops this activity's
     * receiver.
     */
    fun logout(isExpired: Boolean = false){
        if(isExpired){
            handlerAlert.setToast(getString(R.string.session_expired_message))
            val userFile = getString(R.string.user_file)
            handlerFiles.deleteFile(userFile)

            val broilerFolder = getString(R.string.broiler_folder)
            handlerFiles.deleteFile(broilerFolder)

            val login = Intent(this, ActivityLogin::class.java)
            startActivity(login)
            finish()
        }else{
            val confirmDialog = MaterialAlertDialogBuilder(this, R.style.CustomMaterialDialog)
            confirmDialog.setTitle(getString(R.string.dialog_warning_title))
            confirmDialog.setMessage(getString(R.string.logout_message))
            confirmDialog.background = ContextCompat.getDrawable(this, R.drawable.dark_blue)
            confirmDialog.setPositiveButton(getString(R.string.logout_button)){ dialog, _ ->

                val userFile = getString(R.string.user_file)
                handlerFiles.deleteFile(userFile)

                val broilerFolder = getString(R.string.broiler_folder)
                handlerFiles.deleteFile(broilerFolder)

                val login = Intent(this, ActivityLogin::class.java)
                startActivity(login)
                finish()

                dialog.dismiss()

            }
            confirmDialog.setNegativeButton(getString(R.string.no)){ dialog, _ ->
                dialog.dismiss()
            }
            // This local dialog shadows the field, so the timeout receiver does not dismiss the
            // logout confirmation.
            val dialog = confirmDialog.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

        }
    }


    /**
     * OK marks the user offline and saves the user back to the user file. It then starts
     * ActivityMain with NEW_TASK and CLEAR_TASK and calls finishAffinity, so ActivityMain is left
     * as the only screen. No only closes the dialog.
     */
    fun connectionLostDialog(){
        val dialogBuilder = MaterialAlertDialogBuilder(this, R.style.CustomMaterialDialog)
        dialogBuilder.background = ContextCompat.getDrawable(this, R.drawable.dark_blue)
        dialogBuilder.setTitle(getString(R.string.dialog_warning_title))
        dialogBuilder.setMessage(getString(R.string.connection_lost_offline))
        dialogBuilder.setPositiveButton(getString(R.string.ok)) { dialogInterface: DialogInterface, _: Int ->
            user.isOnline = false
            val userFilepath = getString(R.string.user_file)
            val userString = Gson().toJson(user)
            handlerFiles.writeFile(userFilepath, userString)
            val main = Intent(this, ActivityMain::class.java)
            main.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(main)
            finishAffinity()
            dialogInterface.dismiss()
            finish()
        }

        dialogBuilder.setNegativeButton(getString(R.string.no).uppercase()) { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }

        // Stored in the field rather than a local, so a timeout can dismiss it.
        dialog = dialogBuilder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

}
