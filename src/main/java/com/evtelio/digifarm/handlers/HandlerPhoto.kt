/*
 * Manages JPEG images in the app-private "imageDir" directory, where each picture is stored as
 * picName plus ".jpg", which is how saving, lookup and removal find the same file. It also rotates
 * content-URI images upright from their Exif orientation at half resolution, scales bitmaps, and
 * converts them to and from Base64 JPEG strings.
 */
package com.evtelio.digifarm.handlers

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class HandlerPhoto (var ctx: Context, var activity: Activity) {

    /**
     * Never overwrites: an existing file returns false. A new file is written as JPEG at quality
     * 50.
     */
    fun saveFile(b: Bitmap, picName: String): Boolean {
        val cw = ContextWrapper(ctx)

        var isSaved = false

        // getDir creates the directory when it is missing, so callers do not need to prepare it.
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)

        Log.d("DIR", directory.absolutePath.toString())

        val mypath = File(directory, "$picName.jpg")

        if (!mypath.exists()) {
            Log.d("path", mypath.toString())

            var fos: FileOutputStream

            try {
                fos = FileOutputStream(mypath)
                b.compress(Bitmap.CompressFormat.JPEG, 50, fos)
                fos.flush()
                fos.close()
                isSaved = true
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return isSaved
        }
        return false
    }

    @Throws(IOException::class)
    fun rotateImage(imageUri: Uri): Bitmap {
        val inputStream = ctx.contentResolver.openInputStream(imageUri)

        // Exif is read from one stream and the pixels are decoded from a second one, because
        // decoding needs the data from its start.
        val ei = ExifInterface(inputStream!!)
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        var rotatedDegree = 0

        // Any other orientation, including mirrored ones, leaves the rotation at 0.
        when(orientation){
            ExifInterface.ORIENTATION_ROTATE_90 ->{
                rotatedDegree = 90
            }
            ExifInterface.ORIENTATION_ROTATE_180->{
                rotatedDegree = 180
            }
            ExifInterface.ORIENTATION_ROTATE_270->{
                rotatedDegree = 270
            }
        }

        val matrix = Matrix()
        matrix.postRotate(rotatedDegree.toFloat())

        val opts = BitmapFactory.Options()
        // Decodes at half width and height: a 4000x3000 photo becomes 2000x1500, and after a
        // 90-degree rotation 1500x2000.
        opts.inSampleSize = 2

        val rotatedImage = BitmapFactory.decodeStream(ctx.contentResolver.openInputStream(imageUri), null, opts)

        return Bitmap.createBitmap(rotatedImage!!, 0, 0, rotatedImage.width, rotatedImage.height, matrix, true)
    }

    //Generate Thumbnail
    fun generateThumbnail(bitmap: Bitmap): Bitmap {
        // A fixed 450x450 that ignores aspect ratio, with filtering off.
        return Bitmap.createScaledBitmap(bitmap, 450, 450, false)
    }

    fun checkFileExist(picName: String?): Boolean {

        val cw = ContextWrapper(ctx)

        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)

        // A null picName becomes "null.jpg" through the string template.
        val mypath = File(directory, "$picName.jpg")

        return mypath.exists()
    }

    fun getImage(picName: String?): File {

        val cw = ContextWrapper(ctx)

        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)

        val mypath = File(directory, "$picName.jpg")

        Log.d("path", mypath.toString())

        return mypath
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    fun getImageAsBitmap(picName: String?): Bitmap? {

        var b: Bitmap? = null

        val cw = ContextWrapper(ctx)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, "$picName.jpg")

        if(mypath.exists()){
            Log.d("path", mypath.toString())

            b = BitmapFactory.decodeFile(mypath.path)
        }

        return b

    }

    fun getBytesFromBitmap(bitmap: Bitmap): ByteArray? {
        val stream = ByteArrayOutputStream()
        // Re-encodes as JPEG at quality 50, so the bytes differ from those of the source image.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
        return stream.toByteArray()
    }

    fun convertBitmapToString(bitmap: Bitmap): String{
        val bitmapBytes: ByteArray? = getBytesFromBitmap(bitmap)

        // NO_WRAP omits line breaks, and convertStringToBitmap decodes with the same flag. That
        // decoder returns null for data that is not an image.
        return Base64.encodeToString(bitmapBytes, Base64.NO_WRAP)
    }

    fun convertStringToBitmap(base64: String): Bitmap?{
        val bitmapBytes = Base64.decode(base64, Base64.NO_WRAP)

        return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
    }

    fun removeImage(picName: String) {
        val cw = ContextWrapper(ctx)

        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)

        if(directory.isDirectory) {
            val content = File(directory, "$picName.jpg")

            // The delete result is ignored, so a missing image passes silently.
            content.delete()
        }
    }

    fun removeImages(imageNames: ArrayList<String>) {
        val cw = ContextWrapper(ctx)

        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)

        if(directory.isDirectory) {

            for(imageName in imageNames) {
                val content = File(directory, "$imageName.jpg")
                content.delete()
                Log.d("INFORMATION", imageName + ".jpg deleted")
            }
        }
    }

    fun removeAllImages() {
        val cw = ContextWrapper(ctx)

        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)

        if(directory.isDirectory) {
            // Deletes every entry in imageDir, not just ".jpg" files. A non-empty subdirectory
            // would stay, because File.delete fails on it.
            val children = directory.list()
            if (children != null && children.isNotEmpty()) {
                for (child in children) {
                    File(directory, child)
                        .delete()
                }
            }
        }
    }

    fun compressImage(bitmap: Bitmap): Bitmap {
        val scale = 0.5f
        val orignalWidth = bitmap.width
        val originalHeight = bitmap.height
        // Truncates to whole pixels: 1001x600 becomes 500x300.
        val scaledWidth = (orignalWidth * scale).toInt()
        val scaledHeight = (originalHeight * scale).toInt()
        val scaledImage = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)

        return scaledImage
    }

    fun getImageSize(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        // Measured at quality 100, so the size reflects a full-quality encoding rather than the
        // quality-50 files saveFile writes. The result is truncated to whole KB.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val imgByte = stream.toByteArray()

        val imgSize = imgByte.size/1024
        return "" + imgSize + "KB"
    }
}
