// Stand-in for MediaPipe Tasks' FaceLandmarker (the face model is not to be had here): only the
// members the app calls. detect computes 478 landmarks from the pixels: the face is the bounding
// box of the light pixels (luminance >= 128), no light pixel means no face; fixed landmarks sit
// at set fractions of that box, the iris points at the centroid of the dark pixels in each eye's
// box, and every other landmark evenly round the ellipse inscribed in the box.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class FaceLandmarkerResult internal constructor(private val faces: List<List<NormalizedLandmark>>) {
    fun faceLandmarks(): List<List<NormalizedLandmark>> = faces
}

class FaceLandmarker private constructor() : AutoCloseable {
    class FaceLandmarkerOptions private constructor() {
        class Builder {
            fun setBaseOptions(options: BaseOptions) = this

            fun setRunningMode(mode: RunningMode) = this

            fun setNumFaces(count: Int) = this

            fun build() = FaceLandmarkerOptions()
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    fun detect(image: MPImage): FaceLandmarkerResult {
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        fun light(x: Int, y: Int): Boolean {
            val c = pixels[y * w + x]
            return 299 * (c shr 16 and 255) + 587 * (c shr 8 and 255) + 114 * (c and 255) >= 128_000
        }
        var x0 = w
        var y0 = h
        var x1 = -1
        var y1 = -1
        for (y in 0 until h) for (x in 0 until w) if (light(x, y)) {
            x0 = minOf(x0, x)
            y0 = minOf(y0, y)
            x1 = maxOf(x1, x)
            y1 = maxOf(y1, y)
        }
        if (x1 < 0) return FaceLandmarkerResult(emptyList())
        val bw = (x1 + 1 - x0).toFloat()
        val bh = (y1 + 1 - y0).toFloat()
        fun at(fx: Float, fy: Float) = NormalizedLandmark((x0 + fx * bw) / w, (y0 + fy * bh) / h, 0f)

        // Centroid of the dark pixels in the eye's box (x fx..fx+0.2, y 0.3..0.5 of the face).
        fun iris(fx: Float): NormalizedLandmark {
            var sx = 0.0
            var sy = 0.0
            var n = 0
            for (y in (y0 + 0.3f * bh).toInt() until (y0 + 0.5f * bh).toInt()) {
                for (x in (x0 + fx * bw).toInt() until (x0 + (fx + 0.2f) * bw).toInt()) {
                    if (!light(x, y)) {
                        sx += x + 0.5
                        sy += y + 0.5
                        n++
                    }
                }
            }
            return if (n == 0) at(fx + 0.1f, 0.4f)
            else NormalizedLandmark((sx / n / w).toFloat(), (sy / n / h).toFloat(), 0f)
        }
        val fixed = mapOf(
            10 to at(0.5f, 0f), 152 to at(0.5f, 1f), 1 to at(0.5f, 0.6f),
            33 to at(0.2f, 0.4f), 133 to at(0.4f, 0.4f), 362 to at(0.6f, 0.4f), 263 to at(0.8f, 0.4f),
            159 to at(0.3f, 0.35f), 145 to at(0.3f, 0.45f), 386 to at(0.7f, 0.35f), 374 to at(0.7f, 0.45f),
        )
        val right = iris(0.2f)
        val left = iris(0.6f)
        val face = List(478) { i ->
            when (i) {
                in 468..472 -> right
                in 473..477 -> left
                else -> fixed[i] ?: (2 * PI * i / 478).let { a ->
                    at(0.5f + 0.5f * cos(a).toFloat(), 0.5f + 0.5f * sin(a).toFloat())
                }
            }
        }
        return FaceLandmarkerResult(listOf(face))
    }

    override fun close() {}

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker()
    }
}
