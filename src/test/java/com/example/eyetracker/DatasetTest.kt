package com.example.eyetracker

import android.Manifest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.rule.GrantPermissionRule
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatasetTest {
    @get:Rule(order = 0)
    val camera: GrantPermissionRule = GrantPermissionRule.grant(Manifest.permission.CAMERA)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Volatile private var gaze = Target(0.5f, 0.5f)

    @Test
    fun recordsADatasetAndSharesTheZip() {
        clearFileProviderCache()
        ProcessCameraProvider.frameSource = { face(gaze.x, gaze.y) }
        compose.waitForText("Tracking")
        compose.onNodeWithText("Record dataset").performClick()
        compose.waitForText("Keep your head still")
        compose.collect(GRID) { gaze = it }
        compose.waitForText("Turn your head slowly")
        compose.collect(GRID) { gaze = it }
        compose.waitForText("Dataset saved")

        val entries = mutableMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(sharedBytes(compose.activity))).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        val manifest = JSONObject(String(entries.getValue("manifest.json")))
        val meta = Exporter.datasetMeta(compose.activity, emptyList(), emptyList())
        meta.keys().forEach { assertTrue(it, manifest.has(it)) }
        assertEquals(9, manifest.getInt("passSize"))
        val frames = manifest.getJSONArray("frames")
        assertEquals(entries.size - 1, frames.length())
        val last = frames.getJSONObject(frames.length() - 1)
        assertEquals(17, last.getInt("targetIndex"))
        assertEquals("Turn your head slowly", last.getString("cue"))
        assertEquals(478 * 3, last.getJSONArray("landmarks").length())
        val jpeg = entries.getValue("frames/f00000.jpg")
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
    }
}

@RunWith(RobolectricTestRunner::class)
class DatasetRecorderTest {
    @Test
    fun keepsEveryThirdFrameAndFinishesOnce() {
        val recorder = DatasetRecorder(ApplicationProvider.getApplicationContext())
        repeat(5) { recorder.offer(face(), DoubleArray(3)) }
        assertEquals(2, recorder.frameCount())
        val file = recorder.finish(JSONObject())!!
        recorder.offer(face(), DoubleArray(3))
        assertEquals(2, recorder.frameCount())
        assertNull(recorder.finish(JSONObject()))
        assertTrue(file.length() > 0)
    }
}
