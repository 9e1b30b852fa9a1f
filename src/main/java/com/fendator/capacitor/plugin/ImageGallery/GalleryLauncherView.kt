/*
 * Lets gallery logic drive a viewer: launchGallery opens it with callbacks for page changes and
 * button presses, and the other methods update what it shows.
 */
package com.fendator.capacitor.plugin.ImageGallery

import com.fendator.capacitor.plugin.ImageGallery.model.GalleryItem

interface GalleryLauncherView {
    fun launchGallery(items: List<GalleryItem>, startPosition: Int, onImageChanged: (Int) -> Unit, onDownloadPressed: () -> Unit, onSharePressed: () -> Unit)
    fun setImageDescription(title: String)
    fun enableDownloadButton(isEnabled: Boolean)
    fun enableShareButton(isEnabled: Boolean)
    fun notifyDownloadFinished()
    fun toast(resourceId: Int)
}
