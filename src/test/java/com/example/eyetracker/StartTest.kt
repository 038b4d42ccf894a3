/*
 * Checks the status text for a face and for a blank frame, and that the camera starts only after
 * permission is granted. It also checks what FaceTracker reports for faces, blank frames, tiny
 * faces and immutable frames.
 */
package com.example.eyetracker

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun showsTheTrackersMessageForTheFramesItIsFed() {
        compose.waitForText("Tracking")
        println("Shown for a drawn face: Tracking")
        // Switching the frame source mid-run changes the message to "Face not found".
        ProcessCameraProvider.frameSource = { blankFrame() }
        compose.waitForText("Face not found")
        println("Shown for a blank frame: Face not found")
    }
}

@RunWith(RobolectricTestRunner::class)
class CameraPermissionTest {
    @Test
    fun asksForTheCameraAndStartsItOnceGranted() {
        val frames = AtomicInteger()
        ProcessCameraProvider.frameSource = { frames.incrementAndGet(); face() }
        // Camera permission is not granted here, so the activity asks for it on creation.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.action)
        Thread.sleep(300)
        shadowOf(activity.mainLooper).idle()
        // Without permission, no frame is requested within 300 ms.
        assertEquals(0, frames.get())

        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        // Delivers a granted result, which sets cameraGranted and reruns the camera effect.
        shadowOf(activity).receiveResult(
            request.intent, android.app.Activity.RESULT_OK,
            request.intent.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED)),
        )
        // Polls for the first frame for up to about five seconds, 100 times 50 ms.
        repeat(100) {
            shadowOf(activity.mainLooper).idle()
            if (frames.get() > 0) return
            Thread.sleep(50)
        }
        assertNotEquals(0, frames.get())
    }
}

@RunWith(RobolectricTestRunner::class)
class FaceTrackerTest {
    private val frames = mutableListOf<TrackingFrame>()
    private val tracker = FaceTracker(ApplicationProvider.getApplicationContext()) { frames += it }

    private fun features(frame: android.graphics.Bitmap): DoubleArray? {
        // Calls noFace before each frame and returns the features of the last result the tracker
        // delivered.
        tracker.noFace()
        tracker.process(frame)
        return frames.last().features
    }

    @Test
    fun movingPupilsChangeOnlyTheIrisColumns() {
        val left = features(face(gx = 0.1f))!!
        val right = features(face(gx = 0.9f))!!
        assertEquals(13, left.size)
        // Looking right raises columns 0, 2 and 4 by more than 0.05 and leaves columns 6 to 12
        // within 0.001.
        for (column in 0..5 step 2) assert(right[column] > left[column] + 0.05) { "iris column $column" }
        for (column in 6..12) assertEquals(left[column], right[column], 1e-3)
    }

    @Test
    fun noFaceOrATinyCropGivesNoFeatures() {
        assertNull(features(blankFrame()))
        assertEquals("Face not found", frames.last().message)
        // A face of radius 1.5 px also gives no features.
        assertNull(features(face(radius = 1.5f)))
    }

    @Test
    fun aFaceFillingAnImmutableFrameLeavesTheFrameIntact() {
        // An immutable copy, with a 230 px disc in a frame 240 px high.
        val frame = face(radius = 115f).copy(android.graphics.Bitmap.Config.ARGB_8888, false)
        var sunk: android.graphics.Bitmap? = null
        tracker.frameSink = { bitmap, _ -> sunk = bitmap }
        tracker.process(frame)
        assertEquals("Tracking", frames.last().message)
        // The sink receives the very frame passed in, and the frame is not recycled.
        assertEquals(frame, sunk)
        assert(!frame.isRecycled)
    }
}
