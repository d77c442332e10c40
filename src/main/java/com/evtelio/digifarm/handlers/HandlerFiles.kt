/*
 * Stores and retrieves text under the app's internal files directory (context.filesDir), passing
 * each value through handlerUtilities.aesEncrypt on write and aesDecrypt on read with the same
 * secret_key string resource, so anything written here must be read back through readFile. The
 * name-only variants use Activity.openFileOutput/openFileInput, while the path variants first
 * create each missing directory and then use FileOutputStream/FileInputStream on the resolved
 * File. The other members check, clear, delete, rename, list and size entries, always resolving
 * names relative to filesDir. Readers join lines without separators, so line breaks in stored text
 * do not survive a read.
 */
package com.evtelio.digifarm.handlers

import android.app.Activity
import android.content.Context
import android.util.Log
import com.evtelio.digifarm.R
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class HandlerFiles(var context: Context, var activity: Activity){

    /**
     * Created once per handler, it supplies the aesEncrypt/aesDecrypt pair that every write and
     * read method here relies on.
     */
    val handlerUtilities: HandlerUtilities = HandlerUtilities(context, activity)

    fun writeFile(filename: String, dataStr: String): Boolean{

        // An empty name or empty data returns false without touching the disk, so this method
        // cannot produce an empty file; clearFile does that.
        if(filename == ""){
            return false
        }
        if(dataStr == ""){
            return false
        }

        val file = File(context.filesDir, filename)

        if (!file.exists()) {
            file.createNewFile()
        }

        try {
            // MODE_PRIVATE truncates existing content, so each call replaces the whole file rather
            // than appending.
            val fileOut = activity.openFileOutput(filename, Context.MODE_PRIVATE)
            // The key is loaded on every call from the same resource that readFile uses, which is
            // what lets the written text decrypt later.
            val secret_key = context.resources.getString(R.string.secret_key)

            val encryptedDataStr = handlerUtilities.aesEncrypt(dataStr, secret_key)

            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write(encryptedDataStr)
            outputWriter.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * filepath is a "/"-separated directory path relative to filesDir, and an empty filepath
     * behaves like the two-argument writeFile.
     */
    fun writeFile(filepath: String, filename: String, dataStr: String): Boolean{

        if(filename == ""){
            return false
        }
        if(dataStr == ""){
            return false
        }

        // Create every missing directory along the path
        if(filepath!= ""){
            // Example: "farm/photos" splits into ["farm", "photos"], so the loop visits "farm" and
            // then "farm/photos". Each prefix is created in order because mkdir makes only the
            // last level.
            val fileArray = filepath.split("/")
            Log.d("FilePath", "FILECOUNT: " + fileArray.size.toString())
            var childFilePath = ""
            for(name in fileArray){
                childFilePath = if(childFilePath == ""){
                    name
                }else{
                    childFilePath + "/" + name
                }
                Log.d("FilePath", "FILE: " + childFilePath)
                val file = File(context.filesDir, childFilePath)
                if(!file.exists()){
                    Log.d("File", "Not Exist " + childFilePath)
                    file.mkdir()
                }
            }
        }

        val filenameFull = if(filepath != ""){
            filepath + "/" + filename
        }else{
            filename
        }

        Log.d("Path", filenameFull)


        val file = File(context.filesDir, filenameFull)

        if (!file.exists()) {
            file.createNewFile()
        }

        try {
            // openFileOutput accepts only a plain name without separators, so a nested path is
            // written through FileOutputStream on the resolved File. Both streams truncate the
            // file.
            val fileOut = if(filepath != ""){
                FileOutputStream(file)
            }else{
                activity.openFileOutput(filenameFull, Context.MODE_PRIVATE)
            }

            val secret_key = context.resources.getString(R.string.secret_key)

            val encryptedDataStr = handlerUtilities.aesEncrypt(dataStr, secret_key)

            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write(encryptedDataStr)
            outputWriter.close()

        } catch (e: Exception) {
            e.printStackTrace()
            // A failed write returns false.
            return false
        }

        return true
    }

    /**
     * True for any existing entry, whether a file or a directory.
     */
    fun checkFileExists(filename: String): Boolean{
        if (filename == ""){
            return false
        }
        val file = File(context.filesDir, filename)
        return file.exists()
    }

    /**
     * Truncates the file by writing nothing, bypassing encryption, so a later readFile passes ""
     * to aesDecrypt.
     */
    fun clearFile(filename: String): Boolean{
        if(filename == ""){
            return false
        }

        val file = File(context.filesDir, filename)

        if (!file.exists()) {
            file.createNewFile()
        }

        try {
            val fileOut = activity.openFileOutput(filename, Context.MODE_PRIVATE)
            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write("")
            outputWriter.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return true
    }

    fun isDirectory(fileName: String): Boolean{
        if (fileName == "") return false

        val folder = File(context.filesDir, fileName)

        if (folder.exists()){
            return folder.isDirectory
        }
        return false
    }

    /**
     * Deletes recursively: each child is removed first through its "name/child" path, because
     * File.delete removes only empty directories. Example: "a" holding "b.txt" deletes "a/b.txt"
     * and then "a". Only the top-level delete result is returned.
     */
    fun deleteFile(fileName: String): Boolean{
        if(fileName == ""){
            return false
        }

        val folder = File(context.filesDir, fileName)

        if(folder.exists()){
            if(folder.isDirectory){
                val files = folder.listFiles()
                if (files != null && files.isNotEmpty()){
                    for(file in files){
                        deleteFile(fileName+"/"+file.name)
                    }
                }
            }
            Log.d("Information", "Deleted " + folder.name)
            return folder.delete()
        }else{
            Log.d("Information", "File "+fileName+" Not Exist")
            return false
        }
    }

    /**
     * An empty name, a missing file or a read error all feed "" into aesDecrypt, so what the
     * caller gets in those cases depends on HandlerUtilities.
     */
    fun readFile(filename: String): String{
        val dataStr = if(filename == ""){
            ""
        }else{
            val file = File(context.filesDir, filename)

            if (!file.exists()) {
                Log.i("Information", "File Not Exist")
                ""
            }else{
                Log.i("Information", "File Exist")
                try {
                    val fileInputStream = activity.openFileInput(filename)
                    val inputStreamReader = InputStreamReader(fileInputStream)
                    val bufferedReader = BufferedReader(inputStreamReader)
                    val stringBuilder = StringBuilder()
                    var text: String? = null
                    // The lambda assigns the line and yields it, ending the loop at end of stream.
                    // readLine strips line terminators, so the lines are concatenated with nothing
                    // between them.
                    while ({ text = bufferedReader.readLine(); text }() != null) {
                        stringBuilder.append(text)
                    }
                    bufferedReader.close()
                    stringBuilder.toString()
                }catch (e: Exception){
                    e.printStackTrace()
                    ""
                }
            }
        }

        val secret_key = context.resources.getString(R.string.secret_key)

        val decryptedDataStr = handlerUtilities.aesDecrypt(dataStr, secret_key)

        return decryptedDataStr
    }

    /**
     * Resolves "filepath/filename" the same way the path writeFile does, so a value written there
     * is read back from the same place.
     */
    fun readFile(filepath: String, filename: String): String{
        val dataStr = if(filename == ""){
            ""
        }else{
            val fileFullPath = if(filepath != ""){
                filepath + "/" + filename
            }else{
                filename
            }

            Log.d("Path", fileFullPath)

            val file = File(context.filesDir, fileFullPath)

            if (!file.exists()) {
                Log.i("Information", "File Not Exist")
                ""
            }else if(file.isDirectory){
                // A directory yields the literal text "DIR" instead of file content, returned
                // without decryption.
                Log.i("Information", "File Is Directory")
                return "DIR"
            }else{
                Log.i("Information", "File Exist")
                try {
                    // This mirrors the stream choice in writeFile, because openFileInput also
                    // rejects names that contain separators.
                    val fileIn = if(filepath != ""){
                        FileInputStream(file)
                    }else{
                        activity.openFileInput(fileFullPath)
                    }

                    val inputStreamReader = InputStreamReader(fileIn)
                    val bufferedReader = BufferedReader(inputStreamReader)
                    val stringBuilder = StringBuilder()
                    var text: String? = null
                    while ({ text = bufferedReader.readLine(); text }() != null) {
                        stringBuilder.append(text)
                    }
                    bufferedReader.close()

                    stringBuilder.toString()
                }catch (e: Exception){
                    e.printStackTrace()
                    ""
                }
            }
        }

        val secret_key = context.resources.getString(R.string.secret_key)

        val decryptedDataStr = handlerUtilities.aesDecrypt(dataStr, secret_key)

        return decryptedDataStr
    }

    /**
     * Both names are placed under the same filepath, so this renames in place and cannot move
     * between directories. It returns false when the source is missing, and otherwise the renameTo
     * result.
     */
    fun renameFile(filepath: String, fileName: String, newFileName: String): Boolean{
        val file = File(context.filesDir, "$filepath/$fileName")

        val newFile = File(context.filesDir, "$filepath/$newFileName")

        return if(file.exists()){
            file.renameTo(newFile)
        }else{
            false
        }
    }

    /**
     * Returns bare names, not paths, in whatever order listFiles gives. A missing path or a plain
     * file yields an empty list, since listFiles returns null for non-directories.
     */
    fun listFiles(filepath: String): ArrayList<String>{
        val fileArr = ArrayList<String>()

        val folder = File(context.filesDir, filepath)

        if (folder.exists()){
            val files = folder.listFiles()
            if ((files != null) && (files.isNotEmpty())){
                for(file in files){
                    fileArr.add(file.name)
                }
            }
        }

        return fileArr
    }

    fun checkFileSize(filepath: String): String {
        var file = File(context.filesDir, filepath)
        // Integer division truncates, so 1500 bytes gives "1KB", and anything under 1024 bytes,
        // including a missing file whose length is 0, gives "0KB".
        var fileSize = (file.length() / 1024).toInt()
        return "" + fileSize + "KB"
    }
}
