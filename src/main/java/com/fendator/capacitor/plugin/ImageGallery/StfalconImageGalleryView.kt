/*
 * Shows the gallery through StfalconImageViewer with an overlay for title, close, download and
 * share, and forwards presenter updates to that overlay as events. launchGallery does its work in
 * a main-thread coroutine and creates the overlay view model before anything reads it. The other
 * overrides send events to that model, so they must only run after the launch has begun. The
 * activity's requested orientation is relaxed while the viewer is open and restored when it is
 * dismissed.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.pm.ActivityInfo
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.ImageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.ImageGallery.overlay.ImageOverlayEvent
import com.fendator.capacitor.plugin.ImageGallery.overlay.ImageOverlayView
import com.fendator.capacitor.plugin.ImageGallery.overlay.ImageOverlayViewModel
import com.fendator.capacitor.util.activity.deviceHasNotch
import com.fendator.capacitor.util.activity.toast
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StfalconImageGalleryView(val activity: AppCompatActivity) : GalleryLauncherView {
    private var overlayView: ImageOverlayView? = null
    /**
     * Assigned inside launchGallery's coroutine; reading it before then throws because it is
     * lateinit.
     */
    private lateinit var imageOverlayViewModel: ImageOverlayViewModel
    private var imageViewer: StfalconImageViewer<GalleryItem>? = null
    private val viewHolderLoader: (ImageView) -> GalleryViewHolder = { GalleryViewHolder.buildViewHolder(it) }

    override fun launchGallery(items: List<GalleryItem>, startPosition: Int, onImageChanged: (Int) -> Unit, onDownloadPressed: () -> Unit, onSharePressed: () -> Unit) {
        // launchGallery returns before the viewer appears; the builder and view changes run on the
        // main thread.
        CoroutineScope(Dispatchers.Main).launch {
            // save current orientation and let the user's orientation preference apply
            val originalOrientation = activity.requestedOrientation
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

            imageOverlayViewModel = ImageOverlayViewModel(
                onClosePressed = { imageViewer?.close() },
                onDownloadPressed = onDownloadPressed,
                onSharePressed = onSharePressed,
            )

            overlayView = ImageOverlayView(activity, imageOverlayViewModel = imageOverlayViewModel)
            // Runs the change callback once for the start position so the overlay gets its first
            // title and button state before the viewer shows; later positions arrive through the
            // image change listener.
            onImageChanged(startPosition)

            imageViewer = StfalconImageViewer.Builder<GalleryItem>(activity, items, { view, imageUrl -> }, ViewHolderLoader { viewHolderLoader(it) })
                    .withStartPosition(startPosition)
                    .withImagesMargin(R.dimen.image_card_padding)
                    .withDismissListener {
                        // return orientation to the original once the gallery is dismissed
                        activity.requestedOrientation = originalOrientation
                    }
                    .withImageChangeListener { newPosition -> onImageChanged(newPosition) }
                    .withHiddenStatusBar(false)
                    .withOverlayView(overlayView)
                    // Disable toggle tap on notch devices
                    .withStatusBarVisibilityToggledOnTap(!activity.deviceHasNotch())
                    .show()
        }
    }

    override fun setImageDescription(title: String) {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.SetTitle(title))
    }

    override fun enableDownloadButton(isEnabled: Boolean) {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.SetShowDownloadButton(isEnabled))
    }

    override fun enableShareButton(isEnabled: Boolean) {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.SetShowShareButton(isEnabled))
    }

    override fun notifyDownloadFinished() {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.DownloadFinished)
    }

    override fun toast(resourceId: Int) {
        // Resolves the string resource against the activity before showing it.
        val resourceText = activity.resources.getString(resourceId)
        activity.toast(resourceText)
    }
}
