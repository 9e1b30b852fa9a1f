/*
 * Two outcomes of a selection: confirm or cancel.
 */
package com.fendator.capacitor.plugin.Video

interface SelectionCallback {
    fun confirmAction()
    fun cancelAction()
}
