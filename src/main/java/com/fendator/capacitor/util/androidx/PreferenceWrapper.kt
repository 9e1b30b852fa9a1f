/*
 * Reads and writes int and string preferences by key, with reads taking a default value.
 */
package com.fendator.capacitor.util.androidx

interface PreferenceWrapper {
    fun getInt(key: String, defaultValue: Int): Int
    fun getString(key: String, defaultValue: String?): String?
    fun putInt(key: String, value: Int)
    fun putString(key: String, value: String?)
}
