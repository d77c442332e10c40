package com.evtelio.digifarm.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.evtelio.digifarm.R
import com.evtelio.digifarm.utils.photoutils.DynamicImageView

/**
 * Shows a single image passed in the launching intent as a string, with a toolbar up button that
 * closes the screen.
 */
class ActivityPhoto : BaseActivity() {

    private lateinit var imageView: DynamicImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)

        //set toolbar
        val toolbar = findViewById<Toolbar>(R.id.topAppBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //get views
        imageView = findViewById(R.id.imageView)

        //getting intent extras
        var extras = this.intent.extras
        // The "ImageString" extra is required: if it is missing, imageStr is null and the !! below
        // throws when the screen opens.
        var imageStr = extras?.getString("ImageString")

        //receiving images
        var image = handlerPhoto.convertStringToBitmap(imageStr!!)
        if (image != null) {
            imageView.setImageBitmap(image)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //getting the id of the selected menu item
        when (item.itemId) {
            //when back was pressed
            android.R.id.home -> {
                // The toolbar up button acts like the system back button, and returning true marks
                // the click as handled.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
