/*
 * Passes metadata built from the targets' (x, y) pairs and the cues to recorder.finish, and
 * returns its result.
 */
package com.example.eyetracker

import android.content.Context
import java.io.File

suspend fun zipDataset(
    recorder: DatasetRecorder,
    context: Context,
    datasetTargets: List<Target>,
    datasetCues: List<String>,
): File? = recorder.finish(
    Exporter.datasetMeta(context, datasetTargets.map { it.x to it.y }, datasetCues)
)
