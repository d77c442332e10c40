/*
 * Uploads the selected broiler entries one after another. Each stored entry is converted to a
 * BroilerUpload, wrapped with user, cycle and house ids, AES-encrypted with a key from resources
 * and posted with the session. A successful reply's form id is written back into the entry before
 * the file is renamed and dropped from the screen's list. A failed request or an unreadable reply
 * stops the batch, and an expired session logs the user out.
 */
package com.evtelio.digifarm.activities

import android.view.View
import com.evtelio.digifarm.R
import com.evtelio.digifarm.profiles.Broiler
import com.evtelio.digifarm.profiles.BroilerUpload
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class UploadEntriesTask(private val selectedEntries:ArrayList<String>, private val activity:ActivityEntries,private val urlStr:String) {
    fun upload() {
        for(file in selectedEntries) {
            // Each "Unupload" in the name becomes "Uploaded"; a name without it stays unchanged.
            val renFile = file.replace("Unupload","Uploaded")
            val broilerStr=activity.handlerFiles.readFile(activity.getString(R.string.broiler_folder),file)
            val broiler=Gson().fromJson(broilerStr, Broiler::class.java)

            val broilerUpload=BroilerUpload()
            broilerUpload.convertToUpload(broiler)

            val jsonString= Gson().toJson(broilerUpload)
            val content=JSONObject(jsonString)

            val datastr = JSONObject()
            datastr.put("user_id", activity.user.id.toString())
            datastr.put("cycle_id", broiler.cycleId.toString())
            datastr.put("house_id", broiler.houseId.toString())
            datastr.put("form_type", "Broiler")
            datastr.put("content", content)
            val datastrEncrypted = activity.handlerUtilities.aesEncrypt(datastr.toString(),activity.getString(R.string.secret_key))
            val date: Date= Calendar.getInstance().time
            // The pattern gives twelve digits, two each for year, month, day, hour, minute and
            // second.
            val dateFormat=SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
            val dateRequired: String =dateFormat.format(date)

            val jsonObject = JSONObject()
            jsonObject.put("session", activity.user.session)
            jsonObject.put("user_id", activity.user.id)
            jsonObject.put("date", dateRequired)
            jsonObject.put("datastr", datastrEncrypted)


            val result = activity.handlerApi.httpPost(urlStr,jsonObject)
            val postResults=result[1]
            // "NO" ends the batch through failed() and "EXPIRED" logs the user out. Any other
            // value is parsed as a reply body. Returning here skips the success block, so the
            // remaining entries stay unuploaded while earlier ones keep their new state.
            if (result[0] == "NO") {
                failed()
                return
            } else if (result[0] == "EXPIRED") {
                activity.runOnUiThread { activity.logout(true) }
                return
            } else try {

                val jsonObjectStatus = JSONObject(postResults)
                val status = jsonObjectStatus.getJSONObject("upload_status")
                val formId=status.getString("form_id")
                // The entry is rewritten under its old name with the server's id before the rename
                // is posted, so the renamed file carries that id.
                broiler.id= formId.toInt()
                activity.handlerFiles.writeFile(activity.getString(R.string.broiler_folder),file,Gson().toJson(broiler))
                // The list is the adapter's, so it changes on the UI thread only, together with the
                // rename: a row bound between the two would read a file that is gone.
                activity.runOnUiThread {
                    activity.handlerFiles.renameFile(activity.getString(R.string.broiler_folder),file,renFile)
                    activity.entryFiles.remove(file)
                }
            } catch (e: JSONException) {
                failed()
                return
            }

        }

        activity.runOnUiThread {
            // This is reached only when every entry succeeded. It is posted after all the rename
            // and removal blocks, so the emptiness check sees every removal.
            if(activity.entryFiles.isEmpty()){
                activity.setNoItemFrame(true)
            }
            activity.onBackPressed()
            activity.progressFrame.visibility=View.GONE
            activity.handlerAlert.setToast(activity.getString(R.string.entries_uploaded_message))
        }
    }

    /** Ends the batch as a failed request: the user is told and the screen leaves selection mode. */
    private fun failed() = activity.runOnUiThread {
        activity.handlerAlert.setToast(activity.getString(R.string.connection_timeout_message))
        activity.onBackPressed()
        activity.progressFrame.visibility = View.GONE
    }
}

// Runs the batch upload on the caller's thread; ActivityEntries calls it on Dispatchers.IO. The task
// walks a copy of the selection, which the screen may clear while it runs.
fun uploadEntriesCoroutine(selectedEntries: ArrayList<String>, activity: ActivityEntries, urlStr: String) =
    UploadEntriesTask(ArrayList(selectedEntries), activity, urlStr).upload()
