/*
 * Fills the body weight field from the weight entries: a true flag writes the rounded mean of the
 * non-empty weight fields, and a false flag re-enables the field and restores the broiler's stored
 * body weight.
 */
package com.evtelio.digifarm.broiler

import kotlin.math.roundToInt
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("UNUSED_PARAMETER")
class BroilerGeneralInitWeightObserver(val initialValue : Boolean, private val general: BroilerGeneral) : ObservableProperty<Boolean>(initialValue){

    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (newValue){

            var totalWeight = 0.0
            var count = 0

            for (weightInput in general.weightInputList){

                if (!weightInput.text.isNullOrEmpty()){
                    totalWeight += weightInput.text.toString().toDouble()
                    count++
                }

            }

            // Only filled fields count, so 1800, 1900 and 2050 give 5750 / 3 ≈ 1916.67, written as
            // "1917".
            val weight = totalWeight/count

            general.bodyWeightInput.setText(weight.roundToInt().toString())

        } else {

            general.bodyWeightInput.isEnabled = true

            // A stored weight of 0 is treated as unset and shown as an empty field.
            if (general.broiler.bodyWeight == 0){
                general.bodyWeightInput.setText("")
            } else {
                general.bodyWeightInput.setText(general.broiler.bodyWeight.toString())
            }

        }
    }
}
