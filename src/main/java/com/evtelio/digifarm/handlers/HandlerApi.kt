/*
 * Sends a JSON body by HTTP POST and reports the outcome as a two-slot array: a status word in
 * slot 0 and the response body in slot 1. The status is "YES" with the body on a 200 reply. It is
 * "NO" with an empty body on any other code or any exception. It is "EXPIRED" with an empty body
 * when the reply has a session object whose status is not "YES". The call blocks on network I/O,
 * so Android requires it to run off the main thread.
 */
package com.evtelio.digifarm.handlers

import android.app.Activity
import android.content.Context
import android.util.Log
import java.io.DataInputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class HandlerApi(var ctx : Context, var activity: Activity) {


    // function for http post request
    fun httpPost(urlStr:String,postData:JSONObject):Array<String>
    {
        Log.d("Data","Post Data: " + postData)
        // Both slots start empty, and every return path overwrites them.
        val data = Array(2){""}
        try
        {
            val url =  URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept","application/json")
            // Waits up to 30 seconds for response data once connected.
            conn.readTimeout = 30000
            conn.doOutput = true
            conn.doInput = true

            val wr =  OutputStreamWriter(conn.outputStream, "utf-8")
            wr.write(postData.toString())
            wr.flush()
            wr.close()


            Log.d("Data","Response: " + conn.responseCode)
            // Only 200 counts as success, so a 201 or 204 reply still returns "NO".
            if(conn.responseCode != HttpURLConnection.HTTP_OK)
            {
                Log.d("Data","Connection Error")
                conn.disconnect()
                data[0] = "NO"
                data[1] = ""
                return data
            }

            try{
                val dIn = DataInputStream(conn.inputStream)
                val body = dIn.bufferedReader().use { it.readText() }
                conn.disconnect()
                dIn.close()
                Log.d("Data",body)
                data[0] = "YES"
                data[1] = body

                // "YES" is already set here, but if the body is not valid JSON this throws, and
                // the catch below overwrites the result with "NO".
                val serverResponse = JSONObject(body)
                if(serverResponse.has("session") ){

                    val sessionStatus = serverResponse.getJSONObject("session").getString("status")
                    // For example, {"session":{"status":"NO"}} gives "EXPIRED". A session object
                    // with no status key makes getString throw, which gives "NO".
                    if(sessionStatus != "YES" ){
                        data[0] = "EXPIRED"
                        data[1] = ""
                    }


                }

                return data

            } catch(e:Exception){
                Log.d("Data","Exception 1")
                e.printStackTrace()
                conn.disconnect()
                data[0] = "NO"
                data[1] = ""
                return data
            }
        }
        catch (e:Exception)
        {
            // Covers failures before a reply is read, such as a malformed URL, a failed connection
            // or a write error.
            Log.d("Data","Exception 2")
            e.printStackTrace()
            data[0] = "NO"
            data[1] = ""
            return data
        }
    }




}
