package com.example.eyetracker

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Records full camera frames + per-frame targets/cues/landmarks into a single zip
 * (uncompressed deflate entries), without buffering Bitmaps in memory. JPEG encode +
 * zip write run on a single background thread. Layout: {frames/ + manifest.json}.
 */
class DatasetRecorder(context: Context) {
    private val outDir = File(context.cacheDir, "exports").apply { mkdirs() }
    private val zipFile = File(outDir, "dataset-${stamp()}.zip")
    private val executor = Executors.newSingleThreadExecutor()
    private var counter = 0
    private val entries = Collections.synchronizedList(mutableListOf<JSONObject>())

    // Keep only every 3rd frame to cut encode + zip work.
    private val stride = 3
    private var seen = 0

    @Volatile private var failed = false

    @Volatile var currentTargetIndex: Int = 0
    @Volatile var currentCue: String = ""

    private val zipStream: ZipOutputStream? = run {
        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).apply {
                // Level 0: the JPEGs are already compressed, so deflating them again
                // only costs CPU.
                setLevel(Deflater.NO_COMPRESSION)
            }
        } catch (e: Exception) {
            failed = true
            null
        }
    }

    /**
     * Called per frame from the capture thread. Subsamples to every [stride]-th frame, copies
     * the bitmap, and offloads encode + write to the background thread.
     */
    fun offer(bitmap: Bitmap, landmarks: DoubleArray) {
        if (failed || closed) return
        // Post-increment keeps frames 0, 3, 6 and so on, so the first frame offered is always
        // kept. For example, seen values 0 to 5 keep only 0 and 3.
        if (seen++ % stride != 0) return

        // The background thread gets its own copy, so the caller may reuse its bitmap once this
        // returns. If the copy fails, the frame is dropped without using an index.
        val copy = bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return
        // Indices are assigned here in capture order, so entry names follow that order: f00000,
        // f00001, and so on.
        val index = counter++
        val target = currentTargetIndex
        val cue = currentCue
        val tMs = SystemClock.elapsedRealtime()
        try {
            executor.execute {
                try {
                    zipStream?.let { zip ->
                        val entryName = "frames/f%05d.jpg".format(index)
                        zip.putNextEntry(ZipEntry(entryName))
                        copy.compress(Bitmap.CompressFormat.JPEG, 70, zip)
                        zip.closeEntry()
                        entries.add(
                            JSONObject()
                                .put("file", entryName)
                                .put("targetIndex", target)
                                .put("cue", cue)
                                .put("tMs", tMs)
                                .put("landmarks", JSONArray(landmarks.toList())),
                        )
                    }
                } catch (e: Exception) {
                    // After any write error, later offers are ignored and finish returns null.
                    failed = true
                } finally {
                    copy.recycle()
                }
            }
        } catch (e: Exception) {
            // The task never ran, for example because the executor was already shut down, so the
            // copy is recycled here instead.
            copy.recycle()
        }
    }

    @Volatile private var closed = false

    /** Drains pending work, writes the manifest, and closes the zip. Returns the file, or null if recording failed. */
    @Synchronized
    fun finish(meta: JSONObject): File? {
        if (closed) return null
        // This is set before shutdown so offer stops queuing work. A second call returns null.
        closed = true
        executor.shutdown()
        try {
            // Waits up to 300 s for queued frames. On timeout or interrupt, it goes on to write
            // the manifest anyway.
            executor.awaitTermination(300, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
        }
        if (failed) {
            // The partial zip is still closed, so its file handle is released.
            try {
                zipStream?.close()
            } catch (e: Exception) {
            }
            return null
        }
        return try {
            val manifest = JSONObject()
            // Meta keys are copied first, so a "frames" key in meta is replaced by the recorded
            // entries.
            meta.keys().forEach { key -> manifest.put(key, meta.get(key)) }
            manifest.put("frames", JSONArray(entries.toList()))
            zipStream?.putNextEntry(ZipEntry("manifest.json"))
            zipStream?.write(manifest.toString().toByteArray())
            zipStream?.closeEntry()
            zipStream?.close()
            zipFile
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Counts frames queued for writing, including any not yet written.
     */
    fun frameCount(): Int = counter

    private fun stamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
}
