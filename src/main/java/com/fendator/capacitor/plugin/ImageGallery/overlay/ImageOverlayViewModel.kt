package com.fendator.capacitor.plugin.ImageGallery.overlay

/**
 * Holds what the overlay shows; the listener (the view) is told of every change, on the caller's
 * thread, which is the main one.
 */
class ImageOverlayViewModel(
    val onClosePressed: () -> Unit,
    private val onDownloadPressed: () -> Unit,
    val onSharePressed: () -> Unit,
) {
    data class State(
        val title: String = "",
        val showDownloadButton: Boolean = false,
        val showShareButton: Boolean = false,
        val isDownloading: Boolean = false,
    )

    var state = State()
        private set

    /**
     * Assigning a listener calls it immediately with the current state; null is allowed and stops
     * the updates.
     */
    var onStateChanged: ((State) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(state)
        }

    fun onEvent(event: ImageOverlayEvent) {
        state = when (event) {
            is ImageOverlayEvent.SetTitle -> state.copy(title = event.title)
            is ImageOverlayEvent.SetShowDownloadButton -> state.copy(showDownloadButton = event.show)
            is ImageOverlayEvent.SetShowShareButton -> state.copy(showShareButton = event.show)
            is ImageOverlayEvent.DownloadFinished -> state.copy(isDownloading = false)
        }
        onStateChanged?.invoke(state)
    }

    /**
     * A download already under way ignores further presses until DownloadFinished.
     */
    fun download() {
        if (state.isDownloading) return
        // isDownloading is set and reported before onDownloadPressed runs, so a press that arrives
        // during that call is already ignored.
        state = state.copy(isDownloading = true)
        onStateChanged?.invoke(state)
        onDownloadPressed()
    }
}
