/*
 * Shows photos as thumbnails: each row decodes the photo's base64 string through HandlerPhoto, and
 * a tap opens ActivityPhoto with the full string in the "ImageString" extra. While isEditable is
 * true, a long press asks for confirmation and then calls deleteImage on the hosting activity,
 * which must be an ActivityBroilerForm, passing the photo and this adapter's category. isEditable
 * is read when a row is bound, so a change reaches only rows bound afterwards.
 */
package com.evtelio.digifarm.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evtelio.digifarm.R
import com.evtelio.digifarm.activities.ActivityBroilerForm
import com.evtelio.digifarm.activities.ActivityPhoto
import com.evtelio.digifarm.activities.BaseActivity
import com.evtelio.digifarm.handlers.HandlerPhoto
import com.evtelio.digifarm.profiles.Photo
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class PhotoRecyclerViewAdapter(
    context: Context,
    activity: Activity,
    dataSet: ArrayList<Photo>,
    category: String
) :
    RecyclerView.Adapter<PhotoRecyclerViewAdapter.ViewHolder>() {

    var context: Context = context
    var activity: Activity = activity
    var dataSet: ArrayList<Photo> = dataSet
    var category: String = category
    var isEditable: Boolean = true
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imageView: ImageView = view.findViewById(R.id.img_thumbnail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.list_photo, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A new HandlerPhoto is made per bind, and decoding and thumbnailing run on the calling
        // thread each time a row is bound.
        val handlerPhoto = HandlerPhoto(context, activity)
        val photo = dataSet[position]
        val imageStr = photo.base64
        val imageBitmap = handlerPhoto.convertStringToBitmap(imageStr)
        // If the string does not decode, the row shows no thumbnail and takes no taps.
        if (imageBitmap != null) {
            val thumbnailBitmap = handlerPhoto.generateThumbnail(imageBitmap)
            holder.imageView.setImageBitmap(thumbnailBitmap)
            // Opening needs the activity to be a BaseActivity; the full string, not the thumbnail,
            // is passed on.
            holder.imageView.setOnClickListener {
                val intent = Intent(context, ActivityPhoto::class.java)
                intent.putExtra("ImageString", imageStr)
                (activity as BaseActivity).startActivity(intent)
            }

            // Returns true so the long press is consumed and no tap follows it.
            val longClick = View.OnLongClickListener{
                val dialogBuilder =
                    MaterialAlertDialogBuilder(
                        context, R.style.CustomMaterialDialog)
                dialogBuilder.setTitle(activity.getString(R.string.dialog_warning_title))
                dialogBuilder.setMessage(activity.getString(R.string.delete_photo_confirmation))
                dialogBuilder.setBackground(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.dark_blue
                    )
                )
                // Deletion needs the activity to be an ActivityBroilerForm; the photo and category
                // are those captured when the row was bound.
                dialogBuilder.setPositiveButton(activity.getString(R.string.yes)) { dialog, _ ->
                    (activity as ActivityBroilerForm).deleteImage(photo, category)
                    dialog.dismiss()
                }
                dialogBuilder.setNegativeButton(activity.getString(R.string.no)) { dialog, _ ->
                    dialog.dismiss()
                }
                val dialog = dialogBuilder.create()
                // Touching outside does not close the dialog; a button or back press does.
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                true
            }


            // Setting null clears a listener left on a reused holder from an earlier, editable
            // bind.
            if(isEditable) {
                holder.imageView.setOnLongClickListener(longClick)
            }else{
                holder.imageView.setOnLongClickListener(null)
            }
        } else {
            // Clears image and listeners so a reused holder keeps nothing from the photo it last
            // showed.
            holder.imageView.setImageDrawable(null)
            holder.imageView.setOnClickListener(null)
            holder.imageView.setOnLongClickListener(null)
        }
    }

    override fun getItemCount(): Int = dataSet.size
}
