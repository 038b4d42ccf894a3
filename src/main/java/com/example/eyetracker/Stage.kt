package com.example.eyetracker

/** Стадия внутри фазы: готовность или сбор. */
enum class Stage { READY, COLLECTING }
