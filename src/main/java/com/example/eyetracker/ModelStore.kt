/*
 * Keeps one GazeModel as JSON in a file. load yields null when the file is missing, unparsable or
 * rejected by fromJson.
 */
package com.example.eyetracker

import java.io.File
import org.json.JSONObject

/** Хранит обученную модель на диске, переживает перезапуск. */
class ModelStore(private val file: File) {
    fun load(): GazeModel? = try {
        GazeModel.fromJson(JSONObject(file.readText()))
    } catch (e: Exception) {
        null
    }

    fun save(model: GazeModel) {
        file.writeText(model.toJson().toString())
    }

    fun clear() {
        file.delete()
    }
}
