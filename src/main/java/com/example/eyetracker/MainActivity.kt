/*
 * Checks the camera permission on start, asks for it if missing, and shows GazeScreen. The result
 * lives in Compose state, so a later grant recomposes the screen with true and starts the camera.
 */
package com.example.eyetracker

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

/** Запрашивает доступ к камере и показывает экран трекера. */
class MainActivity : ComponentActivity() {
    private val cameraGranted = mutableStateOf(false)

    /**
     * Registered as a field so the launcher exists before the activity starts; the callback stores
     * whether access was granted.
     */
    private val requestCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { cameraGranted.value = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraGranted.value = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (!cameraGranted.value) requestCamera.launch(Manifest.permission.CAMERA)
        setContent { MaterialTheme { GazeScreen(cameraGranted.value) } }
    }
}
