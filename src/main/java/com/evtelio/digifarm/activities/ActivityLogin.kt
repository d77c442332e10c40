/*
 * Signs a user in: it reads a username and password, posts them to the server's login endpoint off
 * the main thread, and on success stores the returned profile and opens the main screen. Clicks
 * and the Enter key both go through the button listener, which checks the network before
 * checkLoginInfo validates the fields and proceedLoginAsync sends the request. The background
 * coroutine parses the reply and passes every toast and screen change back through runOnUiThread.
 */
package com.evtelio.digifarm.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evtelio.digifarm.R
import com.evtelio.digifarm.handlers.HandlerAlert
import com.evtelio.digifarm.handlers.HandlerApi
import com.evtelio.digifarm.handlers.HandlerFiles
import com.evtelio.digifarm.handlers.HandlerUtilities
import com.evtelio.digifarm.profiles.User
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
class ActivityLogin : AppCompatActivity() {

    private lateinit var loginUsername: EditText
    private lateinit var loginPassword: EditText
    private lateinit var loginButton  : Button
    private lateinit var view         : View
    /**
     * Delay in milliseconds between the welcome toast and opening the main screen, as postDelayed
     * reads it.
     */
    private val timeOut=2000
    private lateinit var handlerAlert    : HandlerAlert
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerApi      : HandlerApi
    private lateinit var handlerFiles    : HandlerFiles

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        view=window.decorView.rootView
        //------Create util objects
        handlerAlert     = HandlerAlert(this, this)
        handlerUtilities = HandlerUtilities(this, this)
        handlerApi       = HandlerApi(this, this)
        handlerFiles     = HandlerFiles(this, this)

        //------Pick view find id

        loginUsername = findViewById(R.id.login_email)
        loginPassword = findViewById(R.id.login_password)
        loginButton   = findViewById(R.id.login_btn)

        // Enter on the password field acts as a button click, so it also gets the network check.
        // Only ACTION_DOWN counts, so one press fires once, and returning false leaves the key
        // event unconsumed.
        loginPassword.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                loginButton.performClick()
            }
            false
        }


        loginButton.setOnClickListener {
            if (handlerUtilities.isNetworkConnected()) {
                //------Call function to check if all inputs are valid

                checkLoginInfo()
            } else {
                handlerAlert.setToast(getString(R.string.no_network_connection))
            }
        }
    }

    private fun checkLoginInfo() {
        // Only an exact empty string is rejected, so a field of spaces still reaches the request.
        // The username is checked first, so with both fields empty only the username toast shows.
        if (loginUsername.text.toString() == "") {
            handlerAlert.setToast(getString(R.string.empty_username))
        } else {
            if (loginPassword.text.toString() == "") {
                handlerAlert.setToast(getString(R.string.empty_password))
            } else
                proceedLoginAsync()
        }
    }


    private fun proceedLoginAsync() {
        //------Get URL to send POST message

        val urlStr: String =
            resources.getString(R.string.server_url) + resources.getString(R.string.server_api) + "login.php"

        val jsonObject = JSONObject()
        Log.d("URL", urlStr)
        jsonObject.put("u", loginUsername.text.toString())
        // The password goes as the MD5 hash from handlerUtilities under "p", and the username goes
        // as typed under "u".
        jsonObject.put("p", handlerUtilities.md5(loginPassword.text.toString()))

        // The coroutine runs on the IO dispatcher inside the activity's lifecycle scope, and views
        // are touched only inside runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO){
            val result = handlerApi.httpPost(urlStr,jsonObject)
            // httpPost returns an array whose first item flags the outcome and whose second holds
            // the reply body. "NO" means there was no usable reply, so the screen is left after
            // the timeout toast.
            if (result[0] == "NO") {
                runOnUiThread {
                    handlerAlert.setToast(getString(R.string.connection_timeout_message))
                    onBackPressed()
                }
            } else {
                val postResults=result[1]

                try {

                    // The reply must hold a "login" object with "status", and when status is "YES"
                    // a "profile" object with user_id, verify_code, session, name, contact and
                    // email. A missing key or a malformed body throws JSONException and ends in
                    // the generic login error.
                    val jsonObjectStatus = JSONObject(postResults)
                    val status = jsonObjectStatus.getJSONObject("login")
                    if (status.getString("status") == "YES") {

                        val jsonObjectInputs = jsonObjectStatus.getJSONObject("profile")

                        val user = User()
                        user.id = jsonObjectInputs.getInt("user_id")
                        user.username=loginUsername.text.toString()
                        user.verifyCode = jsonObjectInputs.getString("verify_code")
                        user.session = jsonObjectInputs.getString("session")
                        user.name = jsonObjectInputs.getString("name")
                        user.contact= jsonObjectInputs.getString("contact")
                        user.email= jsonObjectInputs.getString("email")
                        // The profile is saved as Gson JSON in the user file from the IO thread,
                        // before any UI change.
                        handlerFiles.writeFile(getString(R.string.user_file),Gson().toJson(user))
                        runOnUiThread {
                            // Disabling the button blocks a second login during the delay, and
                            // finish removes this screen from the back stack.
                            loginButton.isEnabled = false
                            handlerAlert.setToast(getString(R.string.welcome,user.name))
                            Handler(Looper.getMainLooper()).postDelayed({
                                val intent = Intent(this@ActivityLogin, ActivityMain::class.java)
                                startActivity(intent)
                                finish()
                            }, timeOut.toLong())
                        }
                    } else {
                        runOnUiThread {
                            handlerAlert.setToast(status.getString("message"))
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        handlerAlert.setToast(getString(R.string.login_error))
                    }
                    e.printStackTrace()
                }

            }
        }
    }




}
