// Stand-in for CameraX's core classes (the camera is a device; CameraX is not served here):
// only the members the app calls. While bound, an ImageAnalysis hands the analyzer, on the
// analyzer's executor, the next frame of ProcessCameraProvider.frameSource about 30 times a
// second, and no new frame until the last ImageProxy is closed.
package androidx.camera.core

import android.graphics.Bitmap
import androidx.camera.lifecycle.ProcessCameraProvider
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy(
    private val bitmap: Bitmap,
    val imageInfo: ImageInfo,
    private val onClose: () -> Unit,
) : AutoCloseable {
    fun toBitmap(): Bitmap = bitmap

    override fun close() = onClose()
}

class ImageAnalysis private constructor() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun build() = ImageAnalysis()
    }

    @Volatile private var executor: Executor? = null
    @Volatile private var analyzer: Analyzer? = null
    private var ticker: ScheduledExecutorService? = null
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    @Synchronized
    internal fun start() {
        if (ticker != null) return
        ticker = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleAtFixedRate(::deliver, 0, 33, TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized
    internal fun stop() {
        ticker?.shutdownNow()
        ticker = null
    }

    private fun deliver() {
        val source = ProcessCameraProvider.frameSource ?: return
        val executor = executor ?: return
        val analyzer = analyzer ?: return
        if (!busy.compareAndSet(false, true)) return
        try {
            val image = ImageProxy(source(), ImageInfo(0)) { busy.set(false) }
            executor.execute { analyzer.analyze(image) }
        } catch (e: RejectedExecutionException) {
            busy.set(false)
        }
    }
}
