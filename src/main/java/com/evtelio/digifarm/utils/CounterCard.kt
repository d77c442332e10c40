/*
 * A MaterialCardView that fills itself from custom_counter_card and lets callers set its title,
 * number and description texts. It has only the context-and-attributes constructor, so it is meant
 * to be created from XML layouts.
 */
package com.evtelio.digifarm.utils

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.evtelio.digifarm.R
import com.google.android.material.card.MaterialCardView

class CounterCard(ctx: Context, attrs: AttributeSet): MaterialCardView(ctx, attrs) {

    private var title: TextView
    private var number: TextView
    private var desc: TextView

    init {
        // With attachToRoot set to true, the layout's views become children of this card, so the
        // findViewById calls below find them at once.
        LayoutInflater.from(ctx).inflate(R.layout.custom_counter_card, this, true)

        title = findViewById(R.id.card_title)
        number = findViewById(R.id.card_num)
        desc = findViewById(R.id.card_desc)
    }

    fun setTitle(title: String) {
        this.title.text = title
    }

    fun setNumber(num: String) {
        this.number.text = num
    }

    fun setDesc(desc: String) {
        this.desc.text = desc
    }
}
