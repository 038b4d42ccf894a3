/*
 * Covers calibration end to end through the UI, then the model fit and its JSON round trip, then
 * model loading and export edge cases. The app test taps through the nine grid and four validation
 * targets with the drawn face looking at each, then checks the saved model file and the shared
 * export. The other two classes call GazeModel, ModelStore and Exporter directly.
 */
package com.example.eyetracker

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class CalibrationTest : AppTest() {
    @Test
    fun calibratesValidatesSavesAndExports() {
        // "Tracking" in the status text means camera frames already reach the tracker.
        compose.waitForText("Tracking")
        compose.onNodeWithText("Calibrate").performClick()
        collect(GRID)
        collect(VALIDATION_TARGETS)
        // Export shows only back in the intro after a calibration, so this waits for validation to
        // finish.
        compose.waitForText("Export")
        assertNotNull(ModelStore(File(compose.activity.filesDir, "gaze_model.json")).load())

        compose.onNodeWithText("Export").performClick()
        val json = JSONObject(String(sharedBytes(compose.activity)))
        val samples = json.getJSONArray("samples")
        // One sample per grid point; sample 8 is the last point (0.9, 0.9) and carries all 30
        // frames.
        assertEquals(9, samples.length())
        assertEquals(0.9, samples.getJSONObject(8).getDouble("targetX"), 1e-6)
        assertEquals(30, samples.getJSONObject(8).getJSONArray("frames").length())
        assertEquals(3, json.getJSONObject("model").getInt("version"))
        val validation = json.getJSONObject("validation")
        assertEquals(4, validation.getJSONArray("errors").length())
        println("fit residual ${json.get("fitResidual")}, validation error ${validation.get("meanError")}")
        // Mean validation error must stay under 0.2 in normalized screen units.
        assertTrue(validation.getDouble("meanError") < 0.2)
    }
}

class GazeModelTest {
    /**
     * Each target yields features 2x, 3y and xy, from which a fit can recover the target.
     */
    private val samples = GRID.map { GazeSample(doubleArrayOf(it.x * 2.0, it.y * 3.0, (it.x * it.y).toDouble()), it.x.toDouble(), it.y.toDouble()) }

    @Test
    fun tooFewOrMixedSamplesGiveNoModel() {
        // Five samples give no model, and neither do nine plus a tenth whose feature vector has
        // another length.
        assertNull(GazeModel.fit(samples.take(5)))
        assertNull(GazeModel.fit(samples + GazeSample(doubleArrayOf(1.0), 0.5, 0.5)))
    }

    @Test
    fun fitsItsSamplesAndSurvivesJsonButNotAnotherVersion() {
        val model = GazeModel.fit(samples)!!
        // samples[5] is grid point (0.9, 0.5).
        val (x, y) = model.predict(samples[5].features)
        assertEquals(0.9, x, 0.05)
        assertEquals(0.5, y, 0.05)
        val copy = GazeModel.fromJson(JSONObject(model.toJson().toString()))!!
        val features = doubleArrayOf(0.7, 0.9, 0.2)
        assertEquals(model.predict(features), copy.predict(features))
        // A model JSON marked version 2 does not load.
        assertNull(GazeModel.fromJson(model.toJson().put("version", 2)))
    }

    @Test
    fun singularSystemGivesNoModel() {
        // Six identical samples with lambda 0 give a singular system and so no model.
        assertNull(GazeModel.fit(List(6) { GazeSample(doubleArrayOf(1.0, 2.0), 0.5, 0.5) }, lambda = 0.0))
    }
}

@RunWith(RobolectricTestRunner::class)
class ExportAndStoreTest {
    @Test
    fun missingOrCorruptModelFileLoadsAsNull() {
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "m.json")
        assertNull(ModelStore(file).load())
        // A truncated JSON file loads as null, like a missing one.
        file.writeText("{\"version\": 3, \"mean\": ")
        assertNull(ModelStore(file).load())
    }

    @Test
    fun writesNanAsNullSanityAndOmitsMissingFrames() {
        // A column-4 value of 1.5 counts as saturated, while 0.5 does not.
        val saturated = DoubleArray(13).also { it[4] = 1.5 }
        val samples = mapOf(0 to GazeSample(saturated, 0.1, 0.1), 1 to GazeSample(DoubleArray(13).also { it[4] = 0.5 }, 0.5, 0.1))
        val json = JSONObject(
            Exporter.buildJson(
                ApplicationProvider.getApplicationContext(), listOf(0.1f to 0.1f, 0.5f to 0.1f), samples,
                mapOf(0 to listOf(saturated)), emptyList(), emptyList(), emptyMap(), null, Float.NaN, Float.NaN, 0.0,
            ),
        )
        assertTrue(json.isNull("fitResidual") && json.isNull("model") && json.getJSONObject("validation").isNull("meanError"))
        // Population standard deviation of column 4 over both samples: mean 1.0, deviations ±0.5,
        // so 0.5.
        assertEquals(0.5, json.getJSONObject("sanity").getDouble("irisAvgXStd"), 1e-9)
        assertEquals(1, json.getJSONObject("sanity").getInt("saturatedIrisX"))
        val second = json.getJSONArray("samples").getJSONObject(1)
        assertEquals(1, json.getJSONArray("samples").getJSONObject(0).getJSONArray("frames").length())
        // Sample 1 has no raw frames, so it reports frameCount 0 and has no frames array.
        assertEquals(0, second.getInt("frameCount"))
        assertFalse(second.has("frames"))
    }
}
