package com.example.eyetracker

/** Один обучающий пример: сырые признаки ЭМ и нормализованная цель (x,y) на экране. */
data class GazeSample(val features: DoubleArray, val x: Double, val y: Double)
