package com.example.eyetracker

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.sqrt

private const val SMOOTH_TAU_S = 0.3

/**
 * Face/iris tracker on the MediaPipe Tasks vision library.
 *
 * Pipeline per frame:
 *   1. MediaPipe [FaceLandmarker] on a downscaled copy (at most 640 px wide)
 *      to locate the face; no face or too few landmarks -> "Face not found".
 *   2. High-resolution refinement: the face bbox, enlarged 1.6x, is cropped
 *      from the full-res frame, scaled to 512x512 and run through the same
 *      FaceLandmarker; the refined landmarks are mapped back to full-frame
 *      normalized coords and converted to a 13-value feature vector.
 *   3. Temporal smoothing: exponential moving average of the feature vector
 *      with a time constant based on the elapsed time between frames.
 * The smoothed vector is passed to [onFrame], and the full frame together
 * with the mapped landmarks as flat x,y,z triplets is passed to [frameSink].
 */
class FaceTracker(
    context: Context,
    private val onFrame: (TrackingFrame) -> Unit,
) : AutoCloseable {

    private val closed = AtomicBoolean(false)
    private var smoothed: DoubleArray? = null
    private var lastFrameMs = 0L

    /** Receives the full frame and its landmarks as flat normalized x,y,z triplets. */
    @Volatile
    var frameSink: ((Bitmap, DoubleArray) -> Unit)? = null

    private val landmarker: FaceLandmarker = run {
        val options = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath("face_landmarker.task").build())
            .setRunningMode(RunningMode.IMAGE)
            .setNumFaces(1)
            .build()
        FaceLandmarker.createFromOptions(context, options)
    }

    /** Landmarks of the first detected face in [bitmap], [x,y,z] each; null if none. */
    private fun detect(bitmap: Bitmap): List<DoubleArray>? =
        landmarker.detect(BitmapImageBuilder(bitmap).build()).faceLandmarks().firstOrNull()
            ?.map { doubleArrayOf(it.x().toDouble(), it.y().toDouble(), it.z().toDouble()) }

    /** EMA smoothing of the feature vector; returns the smoothed vector. */
    private fun smooth(raw: DoubleArray): DoubleArray {
        val now = SystemClock.uptimeMillis()
        // The first frame, and the first after noFace(), takes the raw vector as it is. After
        // that, alpha = 1 - exp(-dt/0.3s); at 33 ms between frames alpha is about 0.10.
        val alpha = if (smoothed == null || lastFrameMs == 0L) 1.0
        else {
            val dt = (now - lastFrameMs) / 1000.0
            // Frame-rate independent: the same smoothing time constant no
            // matter the capture FPS.
            val a = 1.0 - exp(-dt / SMOOTH_TAU_S)
            // The 0.05 floor applies below about 15 ms between frames, so even very fast frames
            // still move the average.
            a.coerceIn(0.05, 1.0)
        }
        lastFrameMs = now
        // If the vector length changes, smoothing restarts from the raw vector instead of mixing
        // mismatched entries.
        val s = smoothed?.let { prev ->
            if (prev.size != raw.size) raw.copyOf()
            else DoubleArray(raw.size) { i -> alpha * raw[i] + (1 - alpha) * prev[i] }
        } ?: raw.copyOf()
        smoothed = s
        return s
    }

    /**
     * Bounding box [x0, y0, x1, y1] in normalized coords of the detected face
     * on [bitmap] (the downscaled frame), or null if there is no face, fewer
     * than 478 landmarks, or detection fails.
     */
    private fun locate(bitmap: Bitmap): FloatArray? = try {
        val lm = detect(bitmap) ?: return null
        // The feature indices go up to 473 (iris points), so fewer landmarks would index out of
        // range.
        if (lm.size < 478) {
            null
        } else {
            var x0 = 1.0
            var y0 = 1.0
            var x1 = 0.0
            var y1 = 0.0
            lm.forEach { (x, y, _) ->
                x0 = minOf(x0, x)
                x1 = maxOf(x1, x)
                y0 = minOf(y0, y)
                y1 = maxOf(y1, y)
            }
            // The refinement crop below pads this box by 1.6x.
            floatArrayOf(x0.toFloat(), y0.toFloat(), x1.toFloat(), y1.toFloat())
        }
    } catch (_: Exception) {
        null
    }

    /** Normalized landmark coords -> the 13-value feature vector. */
    private fun features(lm: List<DoubleArray>): DoubleArray {
        fun x(i: Int) = lm[i][0]
        fun y(i: Int) = lm[i][1]
        fun z(i: Int) = lm[i][2]

        fun iris(
            center: Int,
            inner: Int,
            outer: Int,
            top: Int,
            bottom: Int,
        ): Pair<Double, Double> {
            val cx = x(center)
            val cy = y(center)
            // The 0.001 floors keep a collapsed eye or face from dividing by zero.
            val w = sqrt((x(outer) - x(inner)) * (x(outer) - x(inner)) +
                (y(outer) - y(inner)) * (y(outer) - y(inner))).coerceAtLeast(0.001)
            val h = abs(y(bottom) - y(top)).coerceAtLeast(0.001)
            // The iris offset from the eye-corner midpoint is in eye-width and eye-height units,
            // clamped to ±1.5.
            return Pair(
                ((cx - (x(inner) + x(outer)) / 2) / w).coerceIn(-1.5, 1.5),
                ((cy - (y(inner) + y(outer)) / 2) / h).coerceIn(-1.5, 1.5),
            )
        }
        val l = iris(473, 362, 263, 386, 374)
        val r = iris(468, 133, 33, 159, 145)

        val dx = x(263) - x(33)
        val dy = y(263) - y(33)
        val roll = atan2(dy, dx)

        val nose = doubleArrayOf(x(1), y(1))
        val faceW = sqrt(dx * dx + dy * dy)
        // Yaw and pitch are nose offsets from the eye midpoint and the forehead–chin midpoint,
        // scaled by the distance between the outer eye corners.
        val yaw = ((nose[0] - (x(33) + x(263)) / 2) /
            faceW.coerceAtLeast(0.001)).coerceIn(-2.0, 2.0)
        val pitch = ((nose[1] - (y(10) + y(152)) / 2) /
            faceW.coerceAtLeast(0.001)).coerceIn(-2.0, 2.0)

        // Order: left x,y; right x,y; mean x,y; yaw, pitch, roll; nose x,y; face width; nose z.
        return doubleArrayOf(
            l.first, l.second,
            r.first, r.second,
            (l.first + r.first) / 2, (l.second + r.second) / 2,
            yaw, pitch, roll, nose[0], nose[1],
            faceW.coerceIn(0.02, 0.8),
            z(1).coerceIn(-1.0, 1.0),
        )
    }

    /**
     * Locate the face on the downscaled frame, then re-run landmarks on a
     * high-resolution crop of the full-res frame and hand the refined
     * geometry to [onFrame] and [frameSink].
     * Serialized so frames are processed one at a time.
     * If no face is found, the result is "Face not found".
     */
    @Synchronized
    fun process(bitmap: Bitmap) {
        // Once closed, the landmarker must not be used.
        if (closed.get()) return
        var preview: Bitmap? = null
        var crop: Bitmap? = null
        var cropHuge: Bitmap? = null
        try {
            // Cheap location pass on a capped-width copy; if the caller already
            // passes a small frame, use it directly to avoid a copy.
            val small = if (bitmap.width > 640) {
                // The aspect ratio is kept, so 1920x1080 becomes 640x360; the 1 px minimum guards
                // very wide frames.
                val h = (bitmap.height * 640f / bitmap.width).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(bitmap, 640, h, true).also { preview = it }
            } else bitmap
            val located = locate(small)
            preview?.recycle()
            // Cleared so the finally block does not recycle it a second time.
            preview = null

            val box: FloatArray = located ?: run {
                noFace()
                return
            }
            // Crop window around the face, enlarged 1.6x.
            val face = maxOf(box[2] - box[0], box[3] - box[1]) * 1.6f
            val cx = (box[0] + box[2]) / 2f
            val cy = (box[1] + box[3]) / 2f
            val left = ((cx - face / 2) * bitmap.width).toInt()
                .coerceIn(0, bitmap.width - 1)
            val top = ((cy - face / 2) * bitmap.height).toInt()
                .coerceIn(0, bitmap.height - 1)
            // The lower bounds of left+1 and top+1 keep the width and height positive even when
            // the box lies at or past the frame edge.
            val right = ((cx + face / 2) * bitmap.width).toInt()
                .coerceIn(left + 1, bitmap.width)
            val bottom = ((cy + face / 2) * bitmap.height).toInt()
                .coerceIn(top + 1, bitmap.height)
            val cw = right - left
            val ch = bottom - top
            // Crops under 8 px on a side are treated as no face rather than upscaled to 512.
            if (cw < 8 || ch < 8) {
                noFace()
                return
            }
            val crop0 = Bitmap.createBitmap(bitmap, left, top, cw, ch)
            // A whole-frame crop of an immutable frame is the frame itself, which stays the caller's.
            crop = crop0.takeIf { it !== bitmap }
            val hi = Bitmap.createScaledBitmap(crop0, 512, 512, true)
            cropHuge = hi.takeIf { it !== bitmap }
            val refined = detect(hi) ?: run {
                noFace()
                return
            }
            if (refined.size < 478) {
                noFace()
                return
            }
            // Map crop-relative normalized coords back to full-frame coords.
            // z rescales by the crop-to-frame width ratio.
            val zScale = cw.toDouble() / bitmap.width
            val mapped = refined.map { (x, y, z) ->
                doubleArrayOf(
                    (left + x * cw) / bitmap.width,
                    (top + y * ch) / bitmap.height,
                    z * zScale,
                )
            }
            val feature = smooth(features(mapped))
            onFrame(TrackingFrame(feature, "Tracking"))
            // Landmark i occupies slots 3i, 3i+1 and 3i+2.
            val triplets = DoubleArray(mapped.size * 3)
            for ((i, p) in mapped.withIndex()) {
                triplets[i * 3] = p[0]
                triplets[i * 3 + 1] = p[1]
                triplets[i * 3 + 2] = p[2]
            }
            // The volatile field is read once, so the null check and the call use the same sink.
            frameSink?.invoke(bitmap, triplets)
        } catch (_: Exception) {
            noFace()
        } finally {
            preview?.recycle()
            crop?.recycle()
            cropHuge?.recycle()
        }
    }

    /**
     * Clears the smoothing state, so the next detected face starts unsmoothed rather than blending
     * with an old face.
     */
    fun noFace() {
        smoothed = null
        lastFrameMs = 0L
        onFrame(TrackingFrame(null, "Face not found"))
    }

    override fun close() {
        // compareAndSet makes repeated close() calls close the landmarker only once.
        if (closed.compareAndSet(false, true)) {
            landmarker.close()
        }
    }

}
