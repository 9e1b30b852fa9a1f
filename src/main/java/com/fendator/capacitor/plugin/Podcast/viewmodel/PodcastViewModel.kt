/*
 * Maps the service connection's state into UI states and turns user events into transport-control
 * calls. Player and playback updates are derived from the connection's state flow. Progress is
 * polled every 100 ms by a coroutine that is started for each new podcast and cancelled on close.
 * The podcast from SetPodcast is kept in currentPlayingPodcast and read during mapping, so the
 * title and URLs come from it and not from the service.
 */
package com.fendator.capacitor.plugin.Podcast.viewmodel

import android.net.Uri
import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import com.fendator.capacitor.plugin.Podcast.Podcast
import com.fendator.capacitor.plugin.Podcast.service.connection.PodcastServiceConnection
import com.fendator.capacitor.plugin.Podcast.service.connection.PodcastServiceConnectionState
import com.fendator.capacitor.util.androidx.backgroundJob
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

/**
 * Buffering counts as playing, so a toggle during buffering pauses rather than plays.
 */
fun PlaybackStateCompat.isPlaying(): Boolean {
    return state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING
}

class PodcastViewModel(
  private val podcastServiceConnection: PodcastServiceConnection,
) : ViewModel() {

  companion object {
    const val PROGRESS_UPDATE_PERIOD_MILLIS = 100L

    const val PROGRESS_MINUTES_FORMAT = "mm:ss"
  }

  private var currentPlayingPodcast: Podcast? = null
  private var progressUpdateCoroutine: Job? = null

  /**
   * The mapping reads currentPlayingPodcast at emission time. The second distinctUntilChanged
   * drops mapped results that are equal, even when the connection state differed in fields that
   * are not mapped.
   */
  private val playerState = podcastServiceConnection.state
    .distinctUntilChanged { old, new -> old == new }
    .map { toPlayerUpdateState(it) }
    .distinctUntilChanged()

  /**
   * Emits only when isPlaying or the current URL changes, not on every player update.
   */
  private val playbackState = playerState
    .map { toPlaybackUpdateState(it) }
    .distinctUntilChanged()

  private val progressState: MutableStateFlow<PodcastState.ProgressUpdate> =
    MutableStateFlow(PodcastState.ProgressUpdate())

  /**
   * Collectors receive all three update kinds interleaved and must tell them apart by type;
   * progressState gives each new collector its current value.
   */
  val state: Flow<PodcastState> = merge(playerState, playbackState, progressState.asStateFlow())

  // Formats durations in milliseconds, so it must not apply a local time zone offset
  private val dateFormat = SimpleDateFormat(PROGRESS_MINUTES_FORMAT, Locale.getDefault()).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }

  init {
    // Closes the player once playback becomes inactive, after it was active, while a podcast is
    // still set; updates from before the service took the podcast are skipped
    backgroundJob {
      playerState
        .dropWhile { !it.isActive }
        .filterNot { it.isActive || currentPlayingPodcast == null }
        .collect {
          onEvent(PodcastEvent.Close)
          // Stops this watcher after the first close, so it fires at most once per view model.
          cancel()
        }
    }
  }

  fun onEvent(event: PodcastEvent) {
    when (event) {
      is PodcastEvent.SetPodcast -> {
        // Setting the podcast that is already current toggles play and pause instead of restarting
        // it.
        if (currentPlayingPodcast?.audioUrl == event.podcast.audioUrl) {
          onEvent(PodcastEvent.TogglePlayPause)
          return
        }
        currentPlayingPodcast = event.podcast

        // The podcast goes to the service as a bundle along with the URI; progress is then reset
        // and polling restarts.
        podcastServiceConnection.transportControls.playFromUri(Uri.parse(event.podcast.audioUrl), event.podcast.toBundle())
        startUpdatingProgressForNewPlayback()
      }

      is PodcastEvent.Close -> {
        podcastServiceConnection.transportControls.stop()
        currentPlayingPodcast = null
        // Stops progress polling; the last progress value stays in progressState.
        progressUpdateCoroutine?.cancel()
      }

      is PodcastEvent.TogglePlayPause -> {
        // Reads the connection's current value directly instead of the derived flows, so it
        // reflects the latest playback state.
        val isPlaying = podcastServiceConnection.state.value.playbackState.isPlaying()
        with(podcastServiceConnection.transportControls) {
          if (isPlaying) pause() else play()
        }
      }
    }
  }

  @VisibleForTesting
  internal fun toPlayerUpdateState(state: PodcastServiceConnectionState): PodcastState.PlayerUpdate = PodcastState.PlayerUpdate(
    isActive = !state.mediaId.isNullOrEmpty(),
    isConnected = state.isConnected,
    isPlaying = state.playbackState.isPlaying(),
    title = currentPlayingPodcast?.title ?: "",
    audioUrl = currentPlayingPodcast?.audioUrl,
    imageUrl = currentPlayingPodcast?.imageUrl,
  )

  @VisibleForTesting
  internal fun toPlaybackUpdateState(state: PodcastState.PlayerUpdate): PodcastState.PlaybackUpdate = PodcastState.PlaybackUpdate(
    isPlaying = state.isPlaying,
    currentAudioUrl = currentPlayingPodcast?.audioUrl,
  )

  private fun startUpdatingProgressForNewPlayback() {
    progressState.value = PodcastState.ProgressUpdate()

    // Cancels the previous podcast's poller so only one loop writes progressState.
    progressUpdateCoroutine?.cancel()
    progressUpdateCoroutine = backgroundJob {
      // Progress should be updated until current coroutine job is canceled
      while (true) {
        emitNewProgress()
        delay(PROGRESS_UPDATE_PERIOD_MILLIS)
      }
    }
  }

  private fun emitNewProgress() {
    val progress = podcastServiceConnection.position.toInt()
    // An unchanged position, for example while paused, skips formatting and emission.
    if (progress == progressState.value.progress) {
      // the progress didn't change - no need to emit new value
      return
    }
    val duration = podcastServiceConnection.state.value.duration.toInt()
    // With a duration of 185000 and a progress of 60000, the 125000 ms difference formats as 02:05
    // in UTC.
    val timeRemaining = dateFormat.format(duration - progress)
    // Removing one leading zero gives ("2", "5"); "00" becomes "0".
    val (minutes, seconds) = timeRemaining
      .split(":")
      .map { it.removePrefix("0") }
    progressState.update { state ->
      state.copy(
        progress = progress,
        progressMax = duration,
        minutesText = dateFormat.format(progress),
        remainingTime = Pair(minutes, seconds),
      )
    }
  }

}
