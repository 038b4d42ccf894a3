/*
 * Drives the demo cursor from a model fitted outside the UI, and checks OneEuroFilter on its own.
 * The app test runs FaceTracker on a drawn face for each grid target and saves the fitted model.
 * It then recreates the activity so the screen loads that model, moves the gaze, and finally
 * clears the model.
 */
package com.example.eyetracker

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DemoTest : AppTest() {
    private fun cursorX() = compose.onNodeWithTag("cursor").getBoundsInRoot().left

    @Test
    fun savedModelDrivesTheCursorUntilCleared() {
        val file = File(compose.activity.filesDir, "gaze_model.json")
        val samples = GRID.map { target ->
            var features: DoubleArray? = null
            // The callback keeps the features of the single processed frame; use closes the
            // tracker afterwards.
            FaceTracker(compose.activity) { features = it.features }.use { it.process(face(target.x, target.y)) }
            GazeSample(features!!, target.x.toDouble(), target.y.toDouble())
        }
        ModelStore(file).save(GazeModel.fit(samples)!!)
        // Recreation makes GazeScreen load the saved model, which shows the Demo button.
        compose.activityRule.scenario.recreate()

        gaze = Target(0.1f, 0.5f)
        compose.onNodeWithText("Demo").performClick()
        compose.waitForText("Tracking")
        // Lets the filter settle on the left gaze before the starting x is read.
        Thread.sleep(1000)
        compose.waitForIdle()
        val start = cursorX()
        gaze = Target(0.9f, 0.5f)
        compose.waitUntil(20_000) { cursorX() != start }
        println("cursor moved from $start to ${cursorX()}")

        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Clear model").performClick()
        compose.waitForIdle()
        // Clear model deletes the file and hides Demo.
        assertFalse(file.exists())
        assertTrue(compose.onAllNodes(hasText("Demo")).fetchSemanticsNodes().isEmpty())
    }
}

class OneEuroFilterTest {
    @Test
    fun firstValuePassesAStillSignalIsSmoothedAndResetStartsOver() {
        val filter = OneEuroFilter()
        // The first value passes through unchanged; 16 ms later a jump to 0.5 moves the output
        // only a little.
        assertEquals(0.3, filter.filter(0.3, 1_000), 0.0)
        val next = filter.filter(0.5, 1_016)
        assertTrue(next > 0.3 && next < 0.35)
        filter.reset()
        assertEquals(0.8, filter.filter(0.8, 2_000), 0.0)
    }

    @Test
    fun repeatedTimestampDoesNotDivideByZero() {
        val filter = OneEuroFilter()
        filter.filter(0.3, 1_000)
        // A second value at the same timestamp still gives a finite, smoothed result.
        val again = filter.filter(0.6, 1_000)
        assertTrue(again.isFinite())
        assertNotEquals(0.6, again, 1e-9)
    }
}
