/*
 * Records a dataset through the UI and checks the shared zip. It also checks directly that the
 * recorder thins frames and finishes only once.
 */
package com.example.eyetracker

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class DatasetTest : AppTest() {
    @Test
    fun recordsADatasetAndSharesTheZip() {
        compose.waitForText("Tracking")
        compose.onNodeWithText("Record dataset").performClick()
        compose.waitForText("Keep your head still")
        // Two passes over the grid, one per cue; the cue text switches at target 9.
        collect(GRID)
        compose.waitForText("Turn your head slowly")
        collect(GRID)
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
        // Every zip entry except the manifest is one frame listed in it.
        assertEquals(entries.size - 1, frames.length())
        val last = frames.getJSONObject(frames.length() - 1)
        // The last frame belongs to target 17, the end of the second pass.
        assertEquals(17, last.getInt("targetIndex"))
        assertEquals("Turn your head slowly", last.getString("cue"))
        // 478 landmarks with three coordinates each.
        assertEquals(478 * 3, last.getJSONArray("landmarks").length())
        val jpeg = entries.getValue("frames/f00000.jpg")
        // The first frame starts with the JPEG start-of-image marker.
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
    }
}

@RunWith(RobolectricTestRunner::class)
class DatasetRecorderTest {
    @Test
    fun keepsEveryThirdFrameAndFinishesOnce() {
        val recorder = DatasetRecorder(ApplicationProvider.getApplicationContext())
        repeat(5) { recorder.offer(face(), DoubleArray(3)) }
        // Of five offered frames every third is kept, the first and the fourth, so two.
        assertEquals(2, recorder.frameCount())
        val file = recorder.finish(JSONObject())!!
        // After finish, offers are ignored and a second finish returns null.
        recorder.offer(face(), DoubleArray(3))
        assertEquals(2, recorder.frameCount())
        assertNull(recorder.finish(JSONObject()))
        assertTrue(file.length() > 0)
    }
}
