/*
 * Runs the whole eye-tracking flow from one composable. Camera frames are rotated and mirrored on
 * one analysis thread, then passed to a FaceTracker, and each result is posted to the main
 * thread's onFrame. A phase and stage state machine averages 30 feature frames per tapped target.
 * Calibration fits and saves a GazeModel from nine grid samples, validation measures its error on
 * four other points, the demo smooths predictions into a cursor, and dataset recording routes
 * tracker frames into a DatasetRecorder and zips them. startPhase resets the per-target state that
 * all phases share, while the sample maps outlive phases so Export can read them.
 */
package com.example.eyetracker

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Face-bearing frames averaged into one sample per target; frames without features are not
 * counted, so a target waits until 30 arrive.
 */
private const val FRAMES_PER_TARGET = 30

/** Targets at every (x, y) pair of [v], row by row. */
internal fun grid(vararg v: Float) = v.flatMap { y -> v.map { x -> Target(x, y) } }

/**
 * Nine calibration points in row order, so index 5 is (0.9, 0.5) and index 8 is (0.9, 0.9).
 */
internal val GRID = grid(0.1f, 0.5f, 0.9f)
/**
 * Four validation points at 0.3 and 0.7, none of them shared with the calibration grid.
 */
internal val VALIDATION_TARGETS = grid(0.3f, 0.7f)
private val CUES = listOf("Keep your head still", "Turn your head slowly")
/**
 * The grid once per cue, 18 targets: indices 0..8 go with the first cue and 9..17 with the second,
 * which is why index / GRID.size picks the cue (13 / 9 = 1).
 */
private val DATASET_TARGETS = CUES.flatMap { GRID }

/**
 * Every other phase, calibration among them, steps through the nine-point grid.
 */
private fun targetsOf(phase: Phase) = when (phase) {
    Phase.VALIDATE -> VALIDATION_TARGETS
    Phase.DATASET -> DATASET_TARGETS
    else -> GRID
}

/**
 * Euclidean distance in normalized screen units; from (0.5, 0.5) to (0.8, 0.9) it is 0.5.
 */
private fun distance(p: Pair<Double, Double>, x: Double, y: Double) = hypot(p.first - x, p.second - y)

/** Кадр фронтальной камеры: повернуть по [rotation] и отразить, как зеркало. */
private fun mirrored(frame: Bitmap, rotation: Int): Bitmap {
    // The flip is appended after the rotation, so it mirrors the already upright image left to
    // right.
    val matrix = Matrix().apply {
        postRotate(rotation.toFloat())
        postScale(-1f, 1f)
    }
    return Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
}

/** Экран: камера → трекер; калибровка, проверка, демо, запись датасета и экспорт. */
@Composable
fun GazeScreen(cameraGranted: Boolean) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // store.load() below seeds model, so a model saved in an earlier session enables Demo at
    // start.
    val store = remember { ModelStore(File(context.filesDir, "gaze_model.json")) }
    // Holds the current tracker so tap and targetDone can set or clear its frameSink; null until
    // the camera effect creates one.
    val trackerState = remember { mutableStateOf<FaceTracker?>(null) }
    var message by remember { mutableStateOf("Starting camera") }
    var status by remember { mutableStateOf("") }
    var phase by remember { mutableStateOf(Phase.INTRO) }
    var stage by remember { mutableStateOf(Stage.READY) }
    var index by remember { mutableIntStateOf(0) }
    var model by remember { mutableStateOf(store.load()) }
    var calibrated by remember { mutableStateOf(false) }
    // NaN until a calibration or validation run, and the intro formats NaN as "NaN".
    var fitResidual by remember { mutableFloatStateOf(Float.NaN) }
    var validationMeanError by remember { mutableFloatStateOf(Float.NaN) }
    var baselineYaw by remember { mutableDoubleStateOf(Double.NaN) }
    var cursor by remember { mutableStateOf(Target(0.5f, 0.5f)) }
    // Non-null only during a dataset run; onFrame and tap check it before involving the recorder.
    var recorder by remember { mutableStateOf<DatasetRecorder?>(null) }
    var frameCount by remember { mutableIntStateOf(0) }
    // Snapshot state list, so the "Collecting n/30" text recomposes as frames arrive.
    val collected = remember { mutableStateListOf<DoubleArray>() }
    // Calibration results keyed by target index: the averaged sample and the 30 frames behind it.
    // Only the Calibrate button clears them, and both feed Export.
    val samples = remember { mutableMapOf<Int, GazeSample>() }
    val rawFrames = remember { mutableMapOf<Int, List<DoubleArray>>() }
    val validationErrors = remember { mutableListOf<Double>() }
    val validationFeatures = remember { mutableMapOf<Int, DoubleArray>() }
    // One filter per axis, reset whenever the demo starts or loses its features so a stale
    // estimate does not drag the cursor.
    val filterX = remember { OneEuroFilter() }
    val filterY = remember { OneEuroFilter() }

    // Every phase change goes through here, so stage, index and partial frames never carry over
    // between phases.
    fun startPhase(next: Phase) {
        phase = next
        stage = Stage.READY
        index = 0
        collected.clear()
    }

    fun finishCalibration() {
        // Sorting by index puts the samples in GRID order.
        val list = samples.toSortedMap().values.toList()
        // Set before fitting, so Export appears after a calibration pass even when no model could
        // be fit.
        calibrated = true
        // Mean of feature column 6 over the nine averaged samples, exported as baselineYaw.
        baselineYaw = list.map { it.features[6] }.average()
        val fitted = GazeModel.fit(list)
        // On failure the previous model stays in memory and on disk, and the user returns to the
        // intro with the reason.
        if (fitted == null) {
            status = "Calibration failed: no model could be fit"
            startPhase(Phase.INTRO)
            return
        }
        store.save(fitted)
        model = fitted
        // Mean distance between each sample's prediction and its own target; errors of 0.02 and
        // 0.04 give 0.03.
        fitResidual = list.map { distance(fitted.predict(it.features), it.x, it.y) }.average().toFloat()
        startPhase(Phase.VALIDATE)
    }

    fun finishDataset() {
        // The recorder is taken and cleared at once, so a second call returns here and no later
        // tap feeds it frames.
        val rec = recorder ?: return
        recorder = null
        status = "Saving dataset"
        startPhase(Phase.INTRO)
        scope.launch {
            // Zipping runs on the IO dispatcher; status is then set back in the composition's
            // scope.
            val file = withContext(Dispatchers.IO) { zipDataset(rec, context, DATASET_TARGETS, CUES) }
            if (file == null) {
                status = "Recording failed"
            } else {
                Exporter.shareFile(context, file, "application/zip", "Gaze dataset")
                status = "Dataset saved"
            }
        }
    }

    fun targetDone() {
        // Copies then empties the frame list and returns to READY, so the next target starts empty
        // and needs a tap.
        val frames = collected.toList()
        collected.clear()
        stage = Stage.READY
        // Detaching the sink stops dataset recording while the user moves to the next dot; tap
        // attaches it again.
        trackerState.value?.frameSink = null
        // Column-wise mean: frames [1, 2] and [3, 4] give [2, 3]. The list is not empty, because
        // onFrame calls this only after 30 frames.
        val mean = DoubleArray(frames[0].size) { j -> frames.sumOf { it[j] } / frames.size }
        val targets = targetsOf(phase)
        val target = targets[index]
        when (phase) {
            Phase.CALIBRATE -> {
                rawFrames[index] = frames
                samples[index] = GazeSample(mean, target.x.toDouble(), target.y.toDouble())
            }
            Phase.VALIDATE -> {
                validationFeatures[index] = mean
                // model is set here, because VALIDATE is entered only from finishCalibration after
                // a fitted model was assigned.
                validationErrors += distance(model!!.predict(mean), target.x.toDouble(), target.y.toDouble())
            }
            else -> {}
        }
        // More targets remain: advance and wait for a tap. After the last target, fall through and
        // finish the phase.
        if (index + 1 < targets.size) {
            index++
            return
        }
        when (phase) {
            Phase.CALIBRATE -> finishCalibration()
            Phase.VALIDATE -> {
                validationMeanError = validationErrors.average().toFloat()
                startPhase(Phase.INTRO)
            }
            else -> finishDataset()
        }
    }

    fun onFrame(frame: TrackingFrame) {
        message = frame.message
        val features = frame.features
        if (phase == Phase.DEMO) {
            val m = model
            // With no face or no model, both filters reset and the cursor stays where it was.
            if (features == null || m == null) {
                filterX.reset()
                filterY.reset()
                return
            }
            val (x, y) = m.predict(features)
            val tMs = SystemClock.uptimeMillis()
            cursor = Target(filterX.filter(x, tMs).toFloat(), filterY.filter(y, tMs).toFloat())
        } else if (phase != Phase.INTRO && stage == Stage.COLLECTING && features != null) {
            collected += features
            recorder?.let { frameCount = it.frameCount() }
            if (collected.size >= FRAMES_PER_TARGET) targetDone()
        }
    }

    fun tap() {
        // Taps during collection are ignored, so one tap collects exactly one target.
        if (stage != Stage.READY) return
        // The recorder gets the target index and cue before the sink is attached, so the first
        // frame it receives is already labelled.
        recorder?.let { rec ->
            rec.currentTargetIndex = index
            rec.currentCue = CUES[index / GRID.size]
            trackerState.value?.frameSink = rec::offer
        }
        stage = Stage.COLLECTING
    }

    // Keyed on cameraGranted: a later grant disposes this effect and reruns it, this time building
    // the camera pipeline.
    DisposableEffect(cameraGranted) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // Lets the disposable receive the tracker, or null when the camera is not granted.
        val trackerRef = Ref.ObjectRef<FaceTracker?>()
        // A single thread runs the analyzer, so tracker.process handles one frame at a time.
        val analysisExecutor = Executors.newSingleThreadExecutor()
        if (cameraGranted) {
            val mainExecutor = ContextCompat.getMainExecutor(context)
            // Results are posted to the main executor, so onFrame and the Compose state it writes
            // run on the main thread.
            val tracker = FaceTracker(context) { frame -> mainExecutor.execute { onFrame(frame) } }
            trackerRef.element = tracker
            trackerState.value = tracker
            val analysis = ImageAnalysis.Builder().build()
            analysis.setAnalyzer(analysisExecutor) { proxy ->
                try {
                    tracker.process(mirrored(proxy.toBitmap(), proxy.imageInfo.rotationDegrees))
                } finally {
                    // Closing in finally releases the frame even if processing throws, so delivery
                    // continues.
                    proxy.close()
                }
            }
            providerFuture.addListener({
                // Binding is skipped if the analysis executor was shut down before the provider
                // became ready.
                if (!analysisExecutor.isShutdown) {
                    providerFuture.get().bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
                }
            }, mainExecutor)
        }
        // Returned whether or not the camera was granted.
        TrackerDisposable(providerFuture, trackerRef, analysisExecutor, trackerState)
    }

    Box(Modifier.fillMaxSize().background(Color.White)) {
        when (phase) {
            Phase.INTRO -> Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (cameraGranted) message else "Camera permission needed")
                Text("Fit residual: %.3f".format(fitResidual))
                Text("Validation error: %.3f".format(validationMeanError))
                if (status.isNotEmpty()) Text(status)
                // A new calibration drops earlier samples, validation results and metrics, so an
                // export reflects only the new run.
                Button(onClick = {
                    samples.clear()
                    rawFrames.clear()
                    validationErrors.clear()
                    validationFeatures.clear()
                    fitResidual = Float.NaN
                    validationMeanError = Float.NaN
                    status = ""
                    startPhase(Phase.CALIBRATE)
                }) { Text("Calibrate") }
                if (model != null) {
                    Button(onClick = {
                        filterX.reset()
                        filterY.reset()
                        startPhase(Phase.DEMO)
                    }) { Text("Demo") }
                }
                // Each recording gets a new recorder and a zeroed counter.
                Button(onClick = {
                    recorder = DatasetRecorder(context)
                    frameCount = 0
                    status = ""
                    startPhase(Phase.DATASET)
                }) { Text("Record dataset") }
                if (calibrated) {
                    Button(onClick = {
                        val json = Exporter.buildJson(
                            context, GRID.map { it.x to it.y }, samples, rawFrames,
                            VALIDATION_TARGETS.map { it.x to it.y }, validationErrors, validationFeatures,
                            model?.toJson(), fitResidual, validationMeanError, baselineYaw,
                        )
                        Exporter.writeAndShare(context, json)
                    }) { Text("Export") }
                }
                if (model != null) {
                    Button(onClick = {
                        store.clear()
                        model = null
                    }) { Text("Clear model") }
                }
            }
            Phase.DEMO -> {
                Dot(cursor, Color.Blue, "cursor")
                Column(Modifier.padding(24.dp)) {
                    Text(message)
                    Button(onClick = { startPhase(Phase.INTRO) }) { Text("Back") }
                }
            }
            else -> {
                // Full-screen clickable layer under the dot and text, so a tap anywhere counts.
                Box(Modifier.fillMaxSize().clickable { tap() })
                // Red while waiting for the tap, green while collecting.
                Dot(targetsOf(phase)[index], if (stage == Stage.READY) Color.Red else Color.Green, "target")
                Column(Modifier.padding(24.dp)) {
                    Text(message)
                    if (phase == Phase.DATASET) {
                        Text(CUES[index / GRID.size])
                        Text("Frames: $frameCount")
                    }
                    Text(
                        if (stage == Stage.READY) "Look at the dot and tap"
                        else "Collecting ${collected.size}/$FRAMES_PER_TARGET",
                    )
                }
            }
        }
    }
}

/** Точка на экране в нормализованных координатах [at]. */
@Composable
private fun Dot(at: Target, color: Color, tag: String) = BoxWithConstraints(Modifier.fillMaxSize()) {
    // Offsetting by half the 24 dp size centres the dot on the target; x = 0.5 in a 400 dp wide
    // box puts its left edge at 188 dp.
    Box(
        Modifier.offset(maxWidth * at.x - 12.dp, maxHeight * at.y - 12.dp)
            .size(24.dp)
            .background(color, CircleShape)
            .testTag(tag),
    )
}
