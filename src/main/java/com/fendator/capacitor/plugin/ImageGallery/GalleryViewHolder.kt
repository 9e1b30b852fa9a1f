package com.fendator.capacitor.plugin.ImageGallery

import android.widget.ImageView
import coil.load
import com.fendator.capacitor.plugin.ImageGallery.model.GalleryItem
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder

/**
 * Loads through Coil's current image loader, the one loadCookies() set, so the session cookie goes
 * along.
 */
class GalleryViewHolder(imageView: ImageView) : DefaultViewHolder<GalleryItem>(imageView) {

    override fun bind(item: GalleryItem) {
        // Every item goes through this same load, whatever its type, so Coil's decoders decide how
        // a GIF is shown.
        imageView.load(item.url)
    }

    companion object {
        fun buildViewHolder(imageView: ImageView) = GalleryViewHolder(imageView)
    }
}
