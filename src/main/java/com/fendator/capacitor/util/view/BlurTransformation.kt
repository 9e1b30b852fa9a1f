/*
 * A Coil transformation that gives a downscaled, blurred copy. transform scales the input, copies
 * its pixels into an array, and runs boxBlur twice, first along rows and then along columns,
 * swapping the two arrays between passes.
 */
package com.fendator.capacitor.util.view

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Scales the bitmap down by [scale], then blurs it with a box blur of [radius] pixels, run
 * horizontally and vertically.
 */
class BlurTransformation(private val scale: Float, private val radius: Int) : Transformation {

    /**
     * Coil tells cached results apart by this key, so it holds both parameters; scale 0.25 with
     * radius 4 ends in -0.25-4.
     */
    override val cacheKey: String = "${BlurTransformation::class.java.name}-$scale-$radius"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // Rounded and kept at least 1, so tiny images or small scales never ask for a zero-size
        // bitmap; 1000 px at 0.25 gives 250.
        val width = max(1, (input.width * scale).roundToInt())
        val height = max(1, (input.height * scale).roundToInt())
        val scaled = Bitmap.createScaledBitmap(input, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        val horizontal = IntArray(pixels.size)
        // The first pass treats rows as lines (step 1, next line at width). The second treats
        // columns as lines (step width, next line at 1) and writes back into pixels.
        boxBlur(pixels, horizontal, width, height, 1, width)
        boxBlur(horizontal, pixels, height, width, width, 1)
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Blurs [lines] lines of [length] pixels each; [step] moves along a line, [lineStep] to the next.
     */
    private fun boxBlur(source: IntArray, target: IntArray, length: Int, lines: Int, step: Int, lineStep: Int) {
        for (line in 0 until lines) {
            val start = line * lineStep
            for (i in 0 until length) {
                var a = 0; var r = 0; var g = 0; var b = 0
                // The window is clipped at the line's ends, so edge pixels average fewer
                // neighbours; with radius 2, i = 0 uses 0..2, a count of 3.
                val from = max(0, i - radius)
                val to = minOf(length - 1, i + radius)
                for (j in from..to) {
                    val color = source[start + j * step]
                    // ushr keeps alpha unsigned, and each channel is summed separately.
                    a += color ushr 24; r += (color shr 16) and 0xFF; g += (color shr 8) and 0xFF; b += color and 0xFF
                }
                val count = to - from + 1
                // Integer division truncates each average before the channels are packed back into
                // ARGB.
                target[start + i * step] = (a / count shl 24) or (r / count shl 16) or (g / count shl 8) or (b / count)
            }
        }
    }
}
