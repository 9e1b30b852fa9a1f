/*
 * Stand-in for the StfalconImageViewer library (not served by any registry reachable here): a
 * small working replacement holding only what this project calls. It shows the images full screen
 * in a dialog, one ViewPager page each, with the overlay view on top.
 */
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader

class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

    private val dialog = Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    private val pager = ViewPager(builder.context)

    init {
        pager.pageMargin = builder.imagesMargin
        pager.adapter = ImagesAdapter()
        pager.currentItem = builder.startPosition
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                builder.imageChangeListener?.invoke(position)
            }
        })
        val root = FrameLayout(builder.context)
        root.setBackgroundColor(Color.BLACK)
        root.addView(pager)
        builder.overlayView?.let { root.addView(it) }
        dialog.setContentView(root)
        dialog.setOnDismissListener { builder.dismissListener?.invoke() }
    }

    fun close() {
        dialog.dismiss()
    }

    private fun show(): StfalconImageViewer<T> {
        // The dialog is shown even when the images list is empty, whereas the library logs a
        // warning and does not show the viewer.
        dialog.show()
        if (builder.hiddenStatusBar) setStatusBarShown(false)
        return this
    }

    private fun setStatusBarShown(shown: Boolean) {
        val window = dialog.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (shown) controller.show(WindowInsetsCompat.Type.statusBars())
        else controller.hide(WindowInsetsCompat.Type.statusBars())
    }

    private inner class ImagesAdapter : PagerAdapter() {
        private var statusBarShown = !builder.hiddenStatusBar

        override fun getCount() = builder.images.size

        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Each page here is a plain ImageView without pinch zoom, whereas the library shows
            // each image in a zoomable PhotoView.
            val imageView = ImageView(container.context)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            if (builder.statusBarToggledOnTap) {
                imageView.setOnClickListener {
                    statusBarShown = !statusBarShown
                    setStatusBarShown(statusBarShown)
                }
            }
            val image = builder.images[position]
            builder.viewHolderLoader.loadViewHolder(imageView).bind(image)
            builder.imageLoader.loadImage(imageView, image)
            container.addView(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    class Builder<T>(
        internal val context: Context,
        internal val images: List<T>,
        internal val imageLoader: ImageLoader<T>,
        internal val viewHolderLoader: ViewHolderLoader<T>
    ) {
        internal var startPosition = 0
        internal var imagesMargin = 0
        internal var dismissListener: (() -> Unit)? = null
        internal var imageChangeListener: ((Int) -> Unit)? = null
        internal var hiddenStatusBar = true
        internal var overlayView: View? = null
        internal var statusBarToggledOnTap = true

        fun withStartPosition(position: Int) = apply { startPosition = position }

        fun withImagesMargin(@DimenRes dimension: Int) =
            apply { imagesMargin = context.resources.getDimensionPixelSize(dimension) }

        fun withDismissListener(listener: () -> Unit) = apply { dismissListener = listener }

        fun withImageChangeListener(listener: (Int) -> Unit) = apply { imageChangeListener = listener }

        fun withHiddenStatusBar(hidden: Boolean) = apply { hiddenStatusBar = hidden }

        fun withOverlayView(view: View?) = apply { overlayView = view }

        fun withStatusBarVisibilityToggledOnTap(toggled: Boolean) = apply { statusBarToggledOnTap = toggled }

        fun show(): StfalconImageViewer<T> = StfalconImageViewer(this).show()
    }
}
