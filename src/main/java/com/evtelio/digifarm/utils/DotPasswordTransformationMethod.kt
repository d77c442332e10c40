package com.evtelio.digifarm.utils

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * Shows every character as a dot, including the last one typed, which the plain password method
 * briefly reveals.
 */
class DotPasswordTransformationMethod : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View): CharSequence {
        return DotCharSequence(source)
    }

    private class DotCharSequence(private val source: CharSequence) : CharSequence {
        override val length: Int
            get() = source.length

        override fun get(index: Int): Char = '•'

        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
            return DotCharSequence(source.subSequence(startIndex, endIndex))
        }

        override fun toString(): String = "•".repeat(length)
    }
}
