/*
 * Pairs one frame's optional numeric features with a text message.
 */
package com.example.eyetracker

/**
 * Features may be null, while a message is always required.
 */
data class TrackingFrame(
    val features: DoubleArray?,
    val message: String,
)
