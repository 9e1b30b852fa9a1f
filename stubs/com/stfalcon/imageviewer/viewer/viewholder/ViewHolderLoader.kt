/*
 * Stand-in for the StfalconImageViewer library (not served by any registry reachable here): a
 * small working replacement holding only what this project calls.
 */
package com.stfalcon.imageviewer.viewer.viewholder

import android.widget.ImageView

/**
 * Builds the holder that shows one item in a page's ImageView.
 */
fun interface ViewHolderLoader<T> {
    fun loadViewHolder(imageView: ImageView): DefaultViewHolder<T>
}

abstract class DefaultViewHolder<T>(val imageView: ImageView) {
    abstract fun bind(item: T)
}
