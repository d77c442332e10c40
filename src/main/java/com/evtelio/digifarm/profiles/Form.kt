/*
 * Declares Form as an empty interface, so implementers gain no members from it.
 */
package com.evtelio.digifarm.profiles

interface Form
