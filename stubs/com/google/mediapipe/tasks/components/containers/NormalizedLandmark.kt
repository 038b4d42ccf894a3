// Stand-in for MediaPipe Tasks' NormalizedLandmark (not served here): a point in 0..1 image
// coordinates.
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark(private val x: Float, private val y: Float, private val z: Float) {
    fun x() = x

    fun y() = y

    fun z() = z
}
