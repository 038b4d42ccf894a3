package com.example.eyetracker

/** Стадия внутри фазы: готовность или сбор. */
private enum class Stage { READY, COLLECTING }
