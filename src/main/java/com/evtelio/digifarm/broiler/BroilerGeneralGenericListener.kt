/*
 * Watches one weight field. On each edit it stores the entry in its BreedWeight, recounts the
 * non-empty weight fields on the shared BroilerGeneral, and writes whether any hold a value into
 * an observable Boolean delegate so that delegate's observer can react.
 */
package com.evtelio.digifarm.broiler

import android.text.Editable
import android.text.TextWatcher
import com.evtelio.digifarm.profiles.BreedWeight
import kotlin.properties.ReadWriteProperty

class BroilerGeneralGenericListener( private val breedWeight: BreedWeight, private val general: BroilerGeneral, private val weightInputsDelegate: ReadWriteProperty<Any?, Boolean>) :
    TextWatcher{
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // An empty field stores 0; any other text must parse as an Int or toInt throws.
        breedWeight.weight = if (s.toString().isNotEmpty()) s.toString().toInt() else 0


        // The count is a shared field, so it is reset before recounting; otherwise each edit would
        // add to the old total.
        general.weightInputCount = 0

        for (weightInput in general.weightInputList){
            if (!weightInput.text.isNullOrEmpty()){
                general.weightInputCount ++
            }
        }

        if ( general.weightInputCount == 0){
            updateWeightInputs(weightInputsDelegate, false)
        } else {
            updateWeightInputs(weightInputsDelegate, true)
            // The body weight field is locked while at least one weight entry exists.
            general.bodyWeightInput.isEnabled = false
        }
    }
}

/**
 * Writes value through the observable delegate, so its observer runs as for a direct assignment.
 */
fun updateWeightInputs(weightInputsDelegate: ReadWriteProperty<Any?, Boolean>, value: Boolean) {
    // The local delegated variable routes the assignment through the delegate's setValue, and
    // ObservableProperty runs afterChange on every set, even for an unchanged value.
    var weightInputs by weightInputsDelegate
    weightInputs = value
}
