/*
 * Declares the single method fragments implement to report their menu index.
 */
package com.evtelio.digifarm.fragments

interface MainActivityFragment {
    fun getMenuIndex(): Int
}
