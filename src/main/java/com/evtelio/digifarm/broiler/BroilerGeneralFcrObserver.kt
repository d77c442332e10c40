/*
 * Computes a feed conversion ratio when the observed flag turns true, from the feed intake field,
 * the body weight field in grams and the flock population, and writes it to the FCR field; a false
 * value clears that field.
 */
package com.evtelio.digifarm.broiler

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("UNUSED_PARAMETER")
class BroilerGeneralFcrObserver(val initialValue: Boolean, private val general: BroilerGeneral,) : ObservableProperty<Boolean>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (newValue){

            val cfi = general.cfiInput.text.toString().toDouble()

            val weight = general.bodyWeightInput.text.toString().toDouble()

            val pop = general.broiler.population

            // feed (bags of 50) over total live weight, body weight taken from grams
            val fcr = (50 * cfi)/((weight/1000) * pop)

            // Example: 10 bags, 2000 g and 250 birds give 500 / (2 × 250), shown as "1.00".
            general.fcrInput.setText("%.2f".format(fcr))

        } else {

            general.fcrInput.setText("")

        }
    }

}
