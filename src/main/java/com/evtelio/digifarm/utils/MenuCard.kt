/*
 * A Material card that inflates its own layout into itself and exposes setters for an image, a
 * title, a number and an icon. The constructor requires an AttributeSet, so the card is built from
 * an XML layout rather than in code. The views are looked up once in init, and the setters only
 * write into them. setIcon is the only setter that also forces its view to VISIBLE.
 */
package com.evtelio.digifarm.utils

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evtelio.digifarm.R
import com.google.android.material.card.MaterialCardView

class MenuCard(ctx: Context, attrs: AttributeSet) : MaterialCardView(ctx, attrs) {

    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var number: TextView
    private lateinit var icon: ImageView

    init {
        LayoutInflater.from(ctx).inflate(R.layout.custom_menu_card, this, true)
        this.image = this.findViewById(R.id.card_img)
        this.title = this.findViewById(R.id.card_title)
        this.number = this.findViewById(R.id.card_num)
        this.icon = this.findViewById(R.id.card_icon)
    }

    /**
     * Takes a drawable resource id, not a bitmap.
     */
    fun setImage(image: Int) {
        this.image.setImageResource(image)
    }

    fun setTitle(title: String) {
        this.title.text = title
    }

    fun setNumber(num: String) {
        this.number.text = num
    }

    fun setIcon(icon: Int) {
        this.icon.setImageResource(icon)
        this.icon.visibility = View.VISIBLE
    }

}
