/*
 * Releases the camera pipeline when its Compose effect is disposed. It unbinds all CameraX use
 * cases, closes the current FaceTracker, clears the shared tracker state and shuts down the
 * analysis executor.
 */
package com.example.eyetracker

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

/**
 * Закрывает камеру, детектор и поток анализа при уходе с экрана.
 */
class TrackerDisposable(
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val tracker: Ref.ObjectRef<FaceTracker?>,
    private val analysisExecutor: ExecutorService,
    private val trackerState: MutableState<FaceTracker?>,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // get() blocks until the provider is ready. Any failure is ignored so the remaining
            // cleanup still runs.
            providerFuture.get().unbindAll()
        } catch (e: Exception) {
        }
        tracker.element?.close()
        trackerState.value = null
        analysisExecutor.shutdown()
    }
}
