/*
 * Shows a short toast from any thread by posting it to the UI thread.
 */
package com.fendator.capacitor.util.activity

import android.app.Activity
import android.widget.Toast

fun Activity.toast(text: String) {
    runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
}
