/*
 * Shows a view in an AlertDialog and dismisses it later.
 */
package com.fendator.capacitor.util.view

import android.app.Activity
import android.app.AlertDialog
import android.view.View

class ModalAlertDialog {
    private var dialog: AlertDialog? = null

    fun open(view: View, activity: Activity) {
        dialog = AlertDialog.Builder(activity).setView(view).create().apply { show() }
    }

    fun close() {
        dialog?.dismiss()
        // Cleared, so calling close again does nothing.
        dialog = null
    }
}
