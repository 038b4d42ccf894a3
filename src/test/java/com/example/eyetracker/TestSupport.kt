package com.example.eyetracker

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.rule.GrantPermissionRule
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A camera frame: a light face disc on a dark ground, its pupils looking towards (gx, gy). */
fun face(gx: Float = 0.5f, gy: Float = 0.5f, radius: Float = 80f): Bitmap {
    val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.BLACK)
    val paint = Paint().apply { color = Color.WHITE }
    canvas.drawCircle(160f, 120f, radius, paint)
    paint.color = Color.BLACK
    for (eye in listOf(0.3f, 0.7f)) {
        val x = 160f - radius + 2 * radius * (eye + (gx - 0.5f) * 0.08f)
        val y = 120f - radius + 2 * radius * (0.4f + (gy - 0.5f) * 0.08f)
        canvas.drawCircle(x, y, radius * 0.08f, paint)
    }
    return bitmap
}

fun blankFrame(): Bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }

fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** FileProvider keeps the paths of the first test's data dir in a static cache. */
fun clearFileProviderCache() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** The bytes of the file the activity last shared through the chooser. */
fun sharedBytes(activity: ComponentActivity): ByteArray {
    val chooser = shadowOf(activity).nextStartedActivity
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    return activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}

/** MainActivity with the camera granted; the stand-in camera shows a drawn face looking at [gaze]. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val camera: GrantPermissionRule = GrantPermissionRule.grant(Manifest.permission.CAMERA)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Volatile var gaze = Target(0.5f, 0.5f)

    @Before
    fun showFace() {
        clearFileProviderCache()
        ProcessCameraProvider.frameSource = { face(gaze.x, gaze.y) }
    }

    /** Taps each target's dot with the face looking at it, and waits for its 30 frames. */
    fun collect(targets: List<Target>) {
        for (target in targets) {
            gaze = target
            Thread.sleep(200)
            compose.onNodeWithText("Look at the dot and tap").performClick()
            compose.waitForIdle()
            compose.waitUntil(20_000) {
                compose.onAllNodesWithText("Collecting", substring = true).fetchSemanticsNodes().isEmpty()
            }
        }
    }
}
