// Stand-in for MediaPipe Tasks' BaseOptions (not served here): only the members the app calls.
// No model file is read: the stand-in landmarker needs none.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {
    class Builder {
        private var modelAssetPath: String? = null

        fun setModelAssetPath(path: String) = apply { modelAssetPath = path }

        fun build() = BaseOptions(modelAssetPath)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
