package com.example.eyetracker

/** Точка-цель на экране в нормализованных координатах (0..1). */
data class Target(val x: Float, val y: Float)
