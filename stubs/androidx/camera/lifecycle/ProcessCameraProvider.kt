// Stand-in for CameraX's ProcessCameraProvider (the camera is a device; CameraX is not served
// here): only the members the app calls. A run sets frameSource to what the camera shows;
// with none set, no frames come. unbindAll stops every bound stream.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<ImageAnalysis>()

    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCase: ImageAnalysis) {
        bound += useCase
        useCase.start()
    }

    @Synchronized
    fun unbindAll() {
        bound.forEach { it.stop() }
        bound.clear()
    }

    companion object {
        /** The camera's next frame; set by a run. */
        @Volatile
        @JvmStatic
        var frameSource: (() -> Bitmap)? = null

        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instance) }
    }
}
