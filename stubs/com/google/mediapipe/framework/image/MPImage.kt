// Stand-in for MediaPipe's image classes (MediaPipe Tasks is not served here): only the members
// the app calls; an MPImage holds the Bitmap it was built from.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(internal val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
