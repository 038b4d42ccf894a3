package com.example.eyetracker

/** Фазы приложения. */
enum class Phase { INTRO, CALIBRATE, VALIDATE, DEMO, DATASET }
