/*
 * A numeric keypad view types digits into an array of EditText fields, one field at a time,
 * through an InputConnection taken from whichever field is currently registered. registerEditText
 * must be called before any key is pressed, because edtArray, currentEditText and inputConnection
 * are lateinit and onClick reads them. A digit key commits its value to the current field, then
 * moves fieldIndex forward and re-registers so the next digit lands in the next field. Delete
 * moves backward the same way, so fieldIndex, edtArray and inputConnection are shared state that
 * must stay in step.
 */
package com.evtelio.digifarm.utils

import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import com.evtelio.digifarm.R

class Keyboard @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : GridLayout(ctx, attrs, defStyleAttr, defStyleRes), View.OnClickListener {

    private lateinit var edtArray: Array<EditText>
    private lateinit var currentEditText: EditText
    /**
     * Rebound on every registerEditText call, so commits and deletes always reach the field at
     * fieldIndex.
     */
    private lateinit var inputConnection: InputConnection
    /**
     * Maps each digit button's view id to its digit; the delete button has no entry because
     * onClick handles it in its own branch.
     */
    private val keyValues = SparseArray<String>()

    private lateinit var button1: Button
    private lateinit var button2: Button
    private lateinit var button3: Button
    private lateinit var button4: Button
    private lateinit var button5: Button
    private lateinit var button6: Button
    private lateinit var button7: Button
    private lateinit var button8: Button
    private lateinit var button9: Button
    private lateinit var button0: Button
    private lateinit var buttonDelete: Button

    /**
     * Position in edtArray of the field being typed into; onClick keeps it between 0 and 3.
     */
    var fieldIndex = 0
    var verificationCode = ""

    init {

        // attachToRoot is true, so the layout's buttons become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(ctx).inflate(R.layout.custom_keyboard, this, true)
        this.button1 = this.findViewById(R.id.btn_1)
        this.button2 = this.findViewById(R.id.btn_2)
        this.button3 = this.findViewById(R.id.btn_3)
        this.button4 = this.findViewById(R.id.btn_4)
        this.button5 = this.findViewById(R.id.btn_5)
        this.button6 = this.findViewById(R.id.btn_6)
        this.button7 = this.findViewById(R.id.btn_7)
        this.button8 = this.findViewById(R.id.btn_8)
        this.button9 = this.findViewById(R.id.btn_9)
        this.button0 = this.findViewById(R.id.btn_0)
        this.buttonDelete = this.findViewById(R.id.btn_del)

        this.button1.setOnClickListener(this)
        this.button2.setOnClickListener(this)
        this.button3.setOnClickListener(this)
        this.button4.setOnClickListener(this)
        this.button5.setOnClickListener(this)
        this.button6.setOnClickListener(this)
        this.button7.setOnClickListener(this)
        this.button8.setOnClickListener(this)
        this.button9.setOnClickListener(this)
        this.button0.setOnClickListener(this)
        this.buttonDelete.setOnClickListener(this)

        this.keyValues.put(R.id.btn_1, "1")
        this.keyValues.put(R.id.btn_3, "3")
        this.keyValues.put(R.id.btn_2, "2")
        this.keyValues.put(R.id.btn_4, "4")
        this.keyValues.put(R.id.btn_5, "5")
        this.keyValues.put(R.id.btn_6, "6")
        this.keyValues.put(R.id.btn_7, "7")
        this.keyValues.put(R.id.btn_8, "8")
        this.keyValues.put(R.id.btn_9, "9")
        this.keyValues.put(R.id.btn_0, "0")
        fieldIndex = 0
        verificationCode = ""
    }

    override fun onClick(v: View?) {
        // Throws if the view is null.
        when (v!!.id) {
            R.id.btn_del -> {

                // Delete clears the current field when it holds a digit (the last one, once all
                // four are filled); otherwise it steps back one field first and clears that one.
                // At index 0 it stays on the first field.
                if (fieldIndex != 0 && edtArray[fieldIndex].text.isEmpty()) {
                    fieldIndex--
                    registerEditText(edtArray, fieldIndex)
                }

                // With no selection, one character before the cursor is removed and the field is
                // also emptied; with a selection, committing an empty string replaces the selected
                // text.
                val selectedText = inputConnection.getSelectedText(0)
                if (TextUtils.isEmpty(selectedText)) {
                    inputConnection.deleteSurroundingText(1, 0)
                    edtArray[fieldIndex].setText("")

                } else {
                    inputConnection.commitText("", 1)
                }
            }
            else -> {

                // Only the ten digit buttons and delete have this listener, so any id reaching
                // this branch has a digit in keyValues.
                val value = keyValues[v.id]
                inputConnection.commitText(value, 1)

                // At index 3 the digit is committed to the fourth field and the index stays 3, so
                // a further digit goes into that same field again.
                if (fieldIndex < 3) {
                    fieldIndex++
                    registerEditText(edtArray, fieldIndex)
                }
            }
        }
    }

    private fun setInputConn(ic: InputConnection) {
        this.inputConnection = ic
    }

    /**
     * Makes field i the target: it stores the array, sets up that field's touch and input
     * behaviour, and swaps in its InputConnection.
     */
    fun registerEditText(editTextArray: Array<EditText>, i: Int) {

        edtArray = editTextArray
        currentEditText = editTextArray[i]

        // Let the touch move the cursor without bringing up the system keyboard
        currentEditText.setOnTouchListener { v, event ->
            val editText = v as EditText
            // The original type is kept so it can be restored once the touch has been handled
            // under TYPE_NULL. Returning true marks the event as consumed.
            val inType = editText.inputType
            editText.inputType = InputType.TYPE_NULL
            editText.onTouchEvent(event)
            editText.inputType =
                inType
            true
        }


        currentEditText.inputType =
            currentEditText.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // setRawInputType changes the input type without replacing the transformation method; the
        // dot transformation set below then masks what the field shows.
        currentEditText.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Selection must be possible, or onClick's getSelectedText check could never find selected
        // text to clear.
        currentEditText.setTextIsSelectable(true)

        currentEditText.transformationMethod =
            DotPasswordTransformationMethod()

        // A new connection made from a blank EditorInfo is bound to this field, and onClick's
        // commits go through it.
        val ic = currentEditText.onCreateInputConnection(EditorInfo())
        setInputConn(ic)
    }

}
