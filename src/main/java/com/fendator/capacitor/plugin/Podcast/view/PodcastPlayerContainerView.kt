/*
 * Shows a mini player bar under the Capacitor web view and removes it again, driven by the states
 * the view model emits. The init block collects those states while the activity is at least
 * STARTED and passes each one to setState. An active PlayerUpdate adds the bar and an inactive one
 * removes it, while ProgressUpdates go to the current bar. A shown flag that is set right away
 * stops repeated updates from adding or removing twice. The layout changes themselves run later on
 * the main thread.
 */
package com.fendator.capacitor.plugin.Podcast.view

import android.view.Gravity
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.getcapacitor.Bridge
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.Podcast.viewmodel.PodcastEvent
import com.fendator.capacitor.plugin.Podcast.viewmodel.PodcastState
import com.fendator.capacitor.plugin.Podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.util.view.dpToPixel
import kotlinx.coroutines.launch

class PodcastPlayerContainerView(
    internal val viewModel: PodcastViewModel,
    val bridge: Bridge,
) {
    private var miniPlayerView: MiniPlayerView? = null

    private var miniPlayerIsShown: Boolean = false

    /**
     * Both casts assume the web view sits directly inside a CoordinatorLayout; otherwise
     * construction throws ClassCastException.
     */
    private val webViewLayoutParams = bridge.webView.layoutParams as CoordinatorLayout.LayoutParams

    private val webViewParentLayout = bridge.webView.parent as CoordinatorLayout

    init {
        val activity = bridge.activity
        // If the activity is not a LifecycleOwner nothing is collected, so the view only changes
        // through direct setState calls.
        if (activity is LifecycleOwner) {
            activity.lifecycleScope.launch {
                activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.state.collect { state ->
                        setState(state)
                    }
                }
            }
        }
    }

    internal fun setState(state: PodcastState) {
        when (state) {
            is PodcastState.PlayerUpdate -> {
                // setPlayerState runs at once, even though the new view is attached later by the
                // posted main-thread block.
                if (state.isActive) {
                    addPodcastView()
                    miniPlayerView?.setPlayerState(state)
                } else {
                    removePodcastView()
                }
            }
            is PodcastState.ProgressUpdate -> {
                miniPlayerView?.setProgress(state)
            }
            is PodcastState.PlaybackUpdate -> {
                // intentionally do nothing
            }
        }
    }

    private fun addPodcastView() {
        // The flag changes at once, before the posted block runs, so a second active update cannot
        // create a second view.
        if (miniPlayerIsShown) {
            return
        }

        miniPlayerIsShown = true

        miniPlayerView = MiniPlayerView(
            bridge.activity,
            onClosePressed = { viewModel.onEvent(PodcastEvent.Close) },
            onPlayPausePressed = { viewModel.onEvent(PodcastEvent.TogglePlayPause) },
        )

        // The same pixel height sets both the bar's height and the web view's bottom margin, so
        // the two always match.
        val heightPx = bridge.activity.dpToPixel(MiniPlayerView.VIEW_HEIGHT)
        val miniPlayerLayout = CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightPx,
        )

        // Anchoring to the web view's bottom keeps the bar in the space freed by the margin.
        miniPlayerLayout.anchorId = R.id.webview
        miniPlayerLayout.anchorGravity = Gravity.BOTTOM
        miniPlayerLayout.gravity = Gravity.BOTTOM

        bridge.executeOnMainThread {
            // shrink the web view so the mini player fits below it
            webViewLayoutParams.bottomMargin = heightPx
            bridge.webView.requestLayout()
            miniPlayerView?.layoutParams = miniPlayerLayout
            webViewParentLayout.addView(miniPlayerView)
        }
    }

    private fun removePodcastView() {
        if (!miniPlayerIsShown) {
            return
        }
        miniPlayerIsShown = false

        bridge.executeOnMainThread {
            webViewLayoutParams.bottomMargin = 0
            bridge.webView.requestLayout()
            webViewParentLayout.removeView(miniPlayerView)
            // Clearing the reference makes later progress updates do nothing until the bar is
            // shown again.
            miniPlayerView = null
        }
    }
}
