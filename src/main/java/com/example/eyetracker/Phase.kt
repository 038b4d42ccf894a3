package com.example.eyetracker

/** Фазы приложения. */
private enum class Phase { INTRO, CALIBRATE, VALIDATE, DEMO, DATASET }
