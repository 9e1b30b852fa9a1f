/*
 * Messages sent to ImageOverlayViewModel.onEvent, each changing one part of the overlay's state.
 */
package com.fendator.capacitor.plugin.ImageGallery.overlay

sealed class ImageOverlayEvent {
    data class SetTitle(val title: String) : ImageOverlayEvent()
    data class SetShowDownloadButton(val show: Boolean) : ImageOverlayEvent()
    data class SetShowShareButton(val show: Boolean) : ImageOverlayEvent()
    object DownloadFinished : ImageOverlayEvent()
}
