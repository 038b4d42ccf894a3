// Stand-in for MediaPipe Tasks' RunningMode (not served here): the one mode the app uses.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE }
