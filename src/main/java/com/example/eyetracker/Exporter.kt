package com.example.eyetracker

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes calibration + validation + environment data to JSON and shares it via
 * the system share sheet. The file is written to the app cache and exposed through
 * FileProvider so it can be attached/exported to wherever the user chooses.
 */
object Exporter {

    /**
     * @param targets            calibration targets in display order
     * @param samples            per-target averaged features captured during calibration
     * @param rawFrames          per-target the raw per-frame feature vectors (the individual measurements)
     * @param validationTargets  held-out validation targets
     * @param validationErrors   measured error per validation target
     * @param validationFeatures per-validation-target averaged features
     * @param modelJson          the fitted model, or null if it couldn't be fit
     */
    fun buildJson(
        context: Context,
        targets: List<Pair<Float, Float>>,
        samples: Map<Int, GazeSample>,
        rawFrames: Map<Int, List<DoubleArray>>,
        validationTargets: List<Pair<Float, Float>>,
        validationErrors: List<Double>,
        validationFeatures: Map<Int, DoubleArray>,
        modelJson: JSONObject?,
        fitResidual: Float,
        validationMeanError: Float,
        baselineYaw: Double,
    ): String {
        val dm = context.resources.displayMetrics
        val root = JSONObject().apply {
            put("app", "GazeDemo")
            put("exportVersion", 1)
            put(
                "timestamp",
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date()),
            )
            put(
                "device",
                JSONObject().apply {
                    put("manufacturer", Build.MANUFACTURER)
                    put("model", Build.MODEL)
                    put("sdkInt", Build.VERSION.SDK_INT)
                },
            )
            put(
                "screen",
                JSONObject().apply {
                    put("widthPx", dm.widthPixels)
                    put("heightPx", dm.heightPixels)
                    put("density", dm.density)
                    // Density-independent size is px / density. For example, 1080 px at density
                    // 2.625 gives about 411.4 dp.
                    put("widthDp", dm.widthPixels / dm.density)
                    put("heightDp", dm.heightPixels / dm.density)
                },
            )
            put("featureNames", JSONArray(FEATURE_NAMES))
            put("targets", toJson(targets))
            put("samples", samplesToJson(samples, rawFrames))
            // JSONObject.NULL keeps the "model" key present; putting a Kotlin null would omit it.
            put("model", modelJson ?: JSONObject.NULL)
            // org.json rejects NaN numbers, so NaN is written as an explicit null.
            put("fitResidual", if (fitResidual.isNaN()) JSONObject.NULL else fitResidual)
            put(
                "validation",
                JSONObject().apply {
                    put("targets", toJson(validationTargets))
                    put("errors", JSONArray(validationErrors))
                    put("features", validationFeaturesToJson(validationFeatures))
                    put(
                        "meanError",
                        if (validationMeanError.isNaN()) JSONObject.NULL
                        else validationMeanError,
                    )
                },
            )
            put("headTurnBaselineYaw", baselineYaw)
            // Sanity signals: spread of the averaged iris columns and how many samples
            // sit at the iris-X saturation limit.
            put(
                "sanity",
                JSONObject().apply {
                    // Columns are picked by position in FEATURE_NAMES: 4 is irisAvgX and 5 is
                    // irisAvgY. Vectors too short for a column count as 0.0.
                    put("irisAvgXStd", columnStd(samples, 4))
                    put("irisAvgYStd", columnStd(samples, 5))
                    put(
                        "saturatedIrisX",
                        samples.count { abs(it.value.features.getOrElse(4) { 0.0 }) >= 1.49 },
                    )
                },
            )
        }
        return root.toString(2)
    }

    /**
     * Population standard deviation, dividing by n. For example, values 1 and 3 give mean 2 and
     * std 1. No samples gives 0.0.
     */
    private fun columnStd(samples: Map<Int, GazeSample>, j: Int): Double {
        val values = samples.values.map { it.features.getOrElse(j) { 0.0 } }
        if (values.isEmpty()) return 0.0
        val mean = values.average()
        return sqrt(values.sumOf { (it - mean) * (it - mean) } / values.size)
    }

    private fun toJson(points: List<Pair<Float, Float>>): JSONArray {
        val arr = JSONArray()
        // "index" is the position in the list, so reordering the list renumbers the points.
        points.forEachIndexed { i, (x, y) ->
            arr.put(JSONObject().apply { put("index", i); put("x", x); put("y", y) })
        }
        return arr
    }

    /** Stable order of feature names. */
    val FEATURE_NAMES = listOf(
        "irisLx", "irisLy", "irisRx", "irisRy", "irisAvgX", "irisAvgY", "yaw", "pitch", "roll", "noseX", "noseY", "faceScale", "noseZ",
    )

    private fun validationFeaturesToJson(features: Map<Int, DoubleArray>): JSONArray {
        val arr = JSONArray()
        // Keys are sorted so output order does not depend on map iteration order.
        for (index in features.keys.sorted()) {
            val vector = features.getValue(index)
            arr.put(JSONObject().apply {
                put("targetIndex", index)
                put("features", JSONArray(vector.toList()))
            })
        }
        return arr
    }

    private fun samplesToJson(
        samples: Map<Int, GazeSample>,
        rawFrames: Map<Int, List<DoubleArray>>,
    ): JSONArray {
        val arr = JSONArray()
        // Only targets present in samples are written. Raw frames for other indices are left out.
        for (index in samples.keys.sorted()) {
            val s = samples.getValue(index)
            arr.put(JSONObject().apply {
                put("targetIndex", index)
                put("targetX", s.x)
                put("targetY", s.y)
                put("features", JSONArray(s.features.toList()))
                // The raw per-frame measurements for this target.
                val frames = rawFrames[index]
                // When a target has no raw frames, frameCount is 0 and the "frames" key is
                // omitted.
                put("frameCount", frames?.size ?: 0)
                frames?.let { put("frames", JSONArray().also { arr2 -> it.forEach { f -> arr2.put(JSONArray(f.toList())) } }) }
            })
        }
        return arr
    }

    /**
     * Metadata/targets portion of a dataset export's manifest.json — everything except
     * the per-frame entries, which [DatasetRecorder] collects separately. The two get
     * merged into one file before zipping.
     */
    fun datasetMeta(
        context: Context,
        targets: List<Pair<Float, Float>>,
        cues: List<String>,
    ): JSONObject {
        val dm = context.resources.displayMetrics
        return JSONObject().apply {
            put("app", "GazeDemo")
            put("datasetVersion", 1)
            put(
                "timestamp",
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date()),
            )
            put(
                "device",
                JSONObject().apply {
                    put("manufacturer", Build.MANUFACTURER)
                    put("model", Build.MODEL)
                    put("sdkInt", Build.VERSION.SDK_INT)
                },
            )
            put(
                "screen",
                JSONObject().apply {
                    put("widthPx", dm.widthPixels)
                    put("heightPx", dm.heightPixels)
                    put("density", dm.density)
                    put("widthDp", dm.widthPixels / dm.density)
                    put("heightDp", dm.heightPixels / dm.density)
                },
            )
            put("featureNames", JSONArray(FEATURE_NAMES))
            put("mirroredForDetection", true)
            put("frameType", "full_frame")
            // Integer division. For example, 12 targets with 3 cues gives 4, and 10 targets with 3
            // cues gives 3, dropping the remainder. With no cues, the divisor becomes 1 instead of
            // 0.
            put("passSize", targets.size / cues.size.coerceAtLeast(1))
            put("cues", JSONArray(cues))
            put("targets", toJson(targets))
        }
    }

    /** Writes the JSON to cache/exports and opens the system share sheet. */
    fun writeAndShare(context: Context, json: String) {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // The stamp has one-second resolution, so two exports in the same second write to the same
        // file.
        val file = File(dir, "gaze-calibration-$stamp.json").apply { writeText(json) }
        shareFile(context, file, "application/json", "Gaze calibration export")
    }

    /** Opens the system share sheet for an already-written file. */
    fun shareFile(context: Context, file: File, mime: String, subject: String) {
        // The authority must match a FileProvider declared as packageName + ".fileprovider", and
        // its paths must cover cache/exports.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // Without this grant, the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, subject))
    }
}
