/*
 * Stand-in for the StfalconImageViewer library (not served by any registry reachable here): a
 * small working replacement holding only what this project calls.
 */
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

/**
 * Called for each page after its view holder is bound.
 */
fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
