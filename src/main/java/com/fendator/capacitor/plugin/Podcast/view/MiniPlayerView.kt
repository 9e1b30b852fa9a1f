/*
 * Builds a compact media player bar in code: a blurred, darkened artwork backdrop, a top border, a
 * thin progress bar, a rounded artwork thumbnail, a title with a time line under it, and
 * play/pause and close buttons. The init block adds each child and ties it with a ConstraintSet to
 * views added before it, so the add order is fixed. Callers push data through setPlayerState,
 * which sets the play icon, title and images, and through setProgress, which fills the bar and the
 * time text. Button taps go straight to the two lambdas passed in, and artwork loads share one
 * cancellable handle.
 */
package com.fendator.capacitor.plugin.Podcast.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import coil.imageLoader
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.Podcast.viewmodel.PodcastState
import com.fendator.capacitor.util.view.BlurTransformation
import com.fendator.capacitor.util.view.dpToPixel

/**
 * The two callbacks have no defaults, so every generated overload still needs them; they are
 * invoked only from the close and play button click listeners.
 */
class MiniPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val onClosePressed: () -> Unit,
    val onPlayPausePressed: () -> Unit
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Applied with SRC_ATOP over the backdrop image, so the tint covers only the pixels that
         * image paints.
         */
        const val LAYOVER_COLOR_HEX = "#80000000"
        const val BORDER_COLOR_HEX = "#74747B"
        @JvmField
        val RES_PLAY = R.drawable.ic_play
        @JvmField
        val RES_PAUSE = R.drawable.ic_pause
        const val VIEW_HEIGHT = 65f
        const val PROGRESS_BAR_HEIGHT = 4f
        const val PROGRESS_BAR_COLOR = Color.WHITE
        const val BORDER_HEIGHT = 1f
        /**
         * Wait after a title change before selecting the title again, which is what restarts its
         * marquee.
         */
        const val TEXT_SELECTED_DELAY_MILLIS = 1000L
        const val VIEW_BACKGROUND_COLOR = Color.BLACK
    }

    private val backgroundImage = ImageView(context)
    private val topBorderView = View(context)
    /**
     * The horizontal style attribute makes this a determinate bar driven by max and progress
     * instead of a spinner.
     */
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val closeButton = ImageButton(context)
    private val playButton = ImageButton(context)
    private val mediaArtwork = ImageView(context)
    private val textContainer = LinearLayout(context)
    private val titleTextView = TextView(context)
    private val minutesTextView = TextView(context)

    // The artwork load under way; the next player state disposes of it, so no earlier image lands last
    private var artworkLoad: Disposable? = null

    /**
     * Order matters: each add step connects to ids generated in earlier steps, e.g. the progress
     * bar hangs under the top border and the play button sits left of the close button, and a view
     * not yet added has no generated id to connect to.
     */
    init {
        setBackgroundColor(VIEW_BACKGROUND_COLOR)
        addBackgroundImage()
        addTopBorder()
        addProgressBar()
        addMediaArtwork()
        addCloseButton()
        addPlayPauseButton()
        addTextContainer()
        addTitleTextView()
        addMinutesTextView()
    }

    /**
     * The play button shows the action a tap would take: the pause icon and label while playing,
     * the play icon and label otherwise.
     */
    fun setPlayerState(state: PodcastState.PlayerUpdate) {
        playButton.run {
            setImageResource(
                when (state.isPlaying) {
                    true -> RES_PAUSE
                    false -> RES_PLAY
                }
            )
            contentDescription = resources.getString(
                when (state.isPlaying) {
                    true -> R.string.PauseButtonTitle
                    false -> R.string.PlayButtonTitle
                }
            )
        }
        setMediaArtworkImage(state.imageUrl)
        // An unchanged title is left alone so a running marquee keeps scrolling instead of
        // restarting on every update.
        if (state.title != titleTextView.text) {
            titleTextView.text = state.title
            titleTextView.isSelected = false
            // Clearing selection and selecting again after the delay restarts the marquee from the
            // start of the new title, e.g. a new title starts scrolling about 1000 ms after it is
            // set.
            titleTextView.postDelayed({ titleTextView.isSelected = true }, TEXT_SELECTED_DELAY_MILLIS)
        }
    }

    fun setProgress(state: PodcastState.ProgressUpdate) {
        minutesTextView.text = state.minutesText
        progressBar.run {
            // Max is set before progress because the bar clamps progress to the current max; a
            // progress of 500 set while the old max is 100 would stick at 100.
            max = state.progressMax
            progress = state.progress
            // The string resource holds {minutes} and {seconds} placeholders, filled from the
            // first and second parts of remainingTime.
            contentDescription = context.getString(R.string.ProgressbarTitle)
                .replace("{minutes}", state.remainingTime.first)
                .replace("{seconds}", state.remainingTime.second)
        }
    }

    /**
     * Every call first cancels the load in flight, so a slow image for an earlier episode cannot
     * replace the current one.
     */
    private fun setMediaArtworkImage(imageUrl: String?) {
        artworkLoad?.dispose()
        // With no URL the thumbnail falls back to the bundled drawable, while backgroundImage
        // keeps whatever it last showed.
        if (imageUrl == null) {
            mediaArtwork.setImageResource(R.drawable.podcast)
            return
        }

        // The blurred background request reuses this builder, so it shares placeholder, data and crossfade
        val imageRequestBuilder =
            ImageRequest.Builder(context)
                .placeholder(R.drawable.podcast)
                .data(imageUrl)
                .crossfade(true)

        // Built before the blur is added to the shared builder, so this request loads the image
        // without the transformation.
        val mainImageRequest =
            imageRequestBuilder
                .target(object : Target {
                    // Start is ignored, so the thumbnail keeps its previous image until this load
                    // succeeds.
                    override fun onStart(placeholder: Drawable?) { /* not interested */
                    }

                    override fun onError(error: Drawable?) { /* not interested */
                    }

                    override fun onSuccess(result: Drawable) {
                        mediaArtwork.setImageDrawable(result)
                    }
                }).build()

        val backgroundImageRequest =
            imageRequestBuilder
                .transformations(
                    listOf(
                        BlurTransformation(
                            scale = .5f,
                            radius = 25
                        )
                    )
                )
                .target(object : Target {
                    override fun onStart(placeholder: Drawable?) { /* not interested */
                    }

                    override fun onError(error: Drawable?) { /* not interested */
                    }

                    override fun onSuccess(result: Drawable) {
                        backgroundImage.setImageDrawable(result)
                        // The thumbnail loads only after the backdrop succeeds, and the handle
                        // moves to this request so a later dispose cancels whichever stage is
                        // running; if the backdrop load fails, the thumbnail request is never
                        // enqueued.
                        artworkLoad = context.imageLoader.enqueue(mainImageRequest)
                    }
                }).build()

        // The blurred backdrop is the first stage of the chain.
        artworkLoad = context.imageLoader.enqueue(backgroundImageRequest)
    }

    private fun addBackgroundImage() {
        backgroundImage.run {
            id = generateViewId()
            layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)

            scaleType = ImageView.ScaleType.CENTER_CROP
            foregroundGravity = Gravity.CENTER
            setColorFilter(
                Color.parseColor(LAYOVER_COLOR_HEX),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        // Added first, so it is drawn beneath every later child.
        addView(backgroundImage)

        // Cloning copies the constraints of all current children, so each later set keeps earlier
        // connections while adding its own.
        ConstraintSet().run {
            clone(this@MiniPlayerView)
            connect(backgroundImage.id, TOP, PARENT_ID, TOP)
            connect(backgroundImage.id, BOTTOM, PARENT_ID, BOTTOM)
            connect(backgroundImage.id, START, PARENT_ID, START)
            connect(backgroundImage.id, END, PARENT_ID, END)
            applyTo(this@MiniPlayerView)
        }
    }

    private fun addTopBorder() {
        topBorderView.run {
            id = generateViewId()
            setBackgroundColor(Color.parseColor(BORDER_COLOR_HEX))
            layoutParams = LayoutParams(MATCH_PARENT, context.dpToPixel(BORDER_HEIGHT))
        }
        addView(topBorderView)

        ConstraintSet().run {
            clone(this@MiniPlayerView)
            // Only the top edge is pinned, so the border is a full-width strip of fixed height at
            // the top.
            connect(topBorderView.id, TOP, PARENT_ID, TOP)
            applyTo(this@MiniPlayerView)
        }
    }

    private fun addProgressBar() {
        progressBar.run {
            id = generateViewId()

            progressTintList = ColorStateList.valueOf(PROGRESS_BAR_COLOR)
            setBackgroundColor(Color.TRANSPARENT)
            layoutParams = LayoutParams(MATCH_PARENT, context.dpToPixel(PROGRESS_BAR_HEIGHT))
        }
        addView(progressBar)

        ConstraintSet().run {
            clone(this@MiniPlayerView)
            // The bar sits directly under the border, and the rows below anchor to its bottom
            // edge.
            connect(progressBar.id, TOP, topBorderView.id, BOTTOM)
            applyTo(this@MiniPlayerView)
        }
    }

    private fun addMediaArtwork() {
        mediaArtwork.run {
            id = generateViewId()
            setImageResource(R.drawable.podcast)
            // The outline comes from the rounded background drawable, so the artwork is clipped to
            // its shape.
            clipToOutline = true
            setBackgroundResource(R.drawable.round_outline)
            scaleType = ImageView.ScaleType.CENTER_CROP
            foregroundGravity = Gravity.CENTER
            clearColorFilter()

            val imageDimension = context.dpToPixel(40f)
            layoutParams = LayoutParams(imageDimension, imageDimension).apply {
                marginStart = context.dpToPixel(8f)
            }
        }
        addView(mediaArtwork)

        ConstraintSet().run {
            clone(this@MiniPlayerView)
            connect(mediaArtwork.id, TOP, progressBar.id, BOTTOM)
            connect(mediaArtwork.id, BOTTOM, PARENT_ID, BOTTOM)
            connect(mediaArtwork.id, START, PARENT_ID, START)
            applyTo(this@MiniPlayerView)
        }
    }

    private fun addCloseButton() {
        closeButton.run {
            id = generateViewId()
            setImageResource(R.drawable.ic_baseline_close)
            contentDescription = resources.getString(R.string.CloseButtonTitle)
            // Tapping close only calls the callback; the view does not hide or remove itself.
            setOnClickListener { onClosePressed.invoke() }
            setBackgroundColor(Color.TRANSPARENT)

            val imageDimension = context.dpToPixel(44f)
            layoutParams = LayoutParams(imageDimension, imageDimension).apply {
                marginEnd = context.dpToPixel(6f)
            }
        }
        addView(closeButton)

        ConstraintSet().run {
            clone(this@MiniPlayerView)
            connect(closeButton.id, TOP, progressBar.id, BOTTOM)
            connect(closeButton.id, BOTTOM, PARENT_ID, BOTTOM)
            connect(closeButton.id, END, PARENT_ID, END)
            applyTo(this@MiniPlayerView)
        }
    }

    private fun addPlayPauseButton() {
        playButton.run {
            id = generateViewId()
            setOnClickListener { onPlayPausePressed.invoke() }
            setBackgroundColor(Color.TRANSPARENT)
            // Starts in the play state; the label and later icons are set on the first
            // setPlayerState call.
            setImageResource(R.drawable.ic_play)
            val imageDimension = context.dpToPixel(44f)
            layoutParams = LayoutParams(imageDimension, imageDimension).apply {
                marginEnd = context.dpToPixel(4f)
            }
        }
        addView(playButton)

        ConstraintSet().run {
            clone(this@MiniPlayerView)
            connect(playButton.id, TOP, progressBar.id, BOTTOM)
            connect(playButton.id, BOTTOM, PARENT_ID, BOTTOM)
            // Chained to the close button's start edge, so close must already be added for its id
            // to exist.
            connect(playButton.id, END, closeButton.id, START)
            applyTo(this@MiniPlayerView)
        }
    }

    private fun addTextContainer() {
        textContainer.run {
            id = generateViewId()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            // Zero sizes make the container fill the space between the artwork and the play button
            // and from the progress bar to the bottom, with its two lines centred vertically.
            layoutParams = LayoutParams(0, 0).apply {
                marginStart = context.dpToPixel(12f)
                marginEnd = context.dpToPixel(4f)
            }
        }
        addView(textContainer)

        ConstraintSet().run {
            clone(this@MiniPlayerView)
            connect(textContainer.id, START, mediaArtwork.id, END)
            connect(textContainer.id, END, playButton.id, START)
            connect(textContainer.id, TOP, progressBar.id, BOTTOM)
            connect(textContainer.id, BOTTOM, PARENT_ID, BOTTOM)
            applyTo(this@MiniPlayerView)
        }
    }

    private fun addTitleTextView() {
        titleTextView.run {
            id = generateViewId()
            gravity = Gravity.START
            textAlignment = TEXT_ALIGNMENT_VIEW_START
            // Marquee needs single-line text, and it scrolls only while the view is selected,
            // which setPlayerState controls.
            setSingleLine()

            setTextColor(Color.WHITE)
            textSize = 14f

            ellipsize = TextUtils.TruncateAt.MARQUEE
            // A limit of -1 repeats the marquee without end.
            marqueeRepeatLimit = -1
            isHorizontalFadingEdgeEnabled = true
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        textContainer.addView(titleTextView)
    }

    private fun addMinutesTextView() {
        minutesTextView.run {
            id = generateViewId()
            gravity = Gravity.START
            textAlignment = TEXT_ALIGNMENT_VIEW_START
            setTextColor(Color.WHITE)
            textSize = 12f
            layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        }
        // Added after the title, so it appears as the second line in the vertical container.
        textContainer.addView(minutesTextView)
    }
}
