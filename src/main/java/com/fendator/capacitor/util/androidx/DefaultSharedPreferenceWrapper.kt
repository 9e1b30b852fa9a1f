/*
 * Implements PreferenceWrapper on the app's default SharedPreferences, so reads and writes share
 * one preference file.
 */
package com.fendator.capacitor.util.androidx

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager

class DefaultSharedPreferenceWrapper(context: Context) : PreferenceWrapper {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getInt(key: String, defaultValue: Int): Int =
        preferences.getInt(key, defaultValue)

    override fun getString(key: String, defaultValue: String?): String? =
        preferences.getString(key, defaultValue)

    override fun putInt(key: String, value: Int) {
        // commit = true writes synchronously, so the value is stored when putInt returns.
        preferences.edit(commit = true) {
            putInt(key, value)
        }
    }

    /**
     * A null value is passed through to SharedPreferences putString.
     */
    override fun putString(key: String, value: String?) {
        preferences.edit(commit = true) {
            putString(key, value)
        }
    }
}
