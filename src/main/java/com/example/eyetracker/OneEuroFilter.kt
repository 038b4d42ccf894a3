package com.example.eyetracker

import kotlin.math.PI
import kotlin.math.absoluteValue

/**
 * Фильтр 1€ для адаптивного сглаживания позиции взгляда.
 *
 * Фильтр сам измеряет скорость сигнала и подстраивает под неё частоту среза:
 *   - когда взгляд стоит - агрессивно сглаживает (шум убит, курсор не дрожит);
 *   - когда взгляд прыгает - заметно ослабляет сглаживание (курсор догоняет);
 *   - между фиксацией и саккадой почти мгновенное переключение.
 *
 * Параметры minCutoff/beta — настраиваемые: меньше minCutoff → спокойнее, но
 * больше запаздывание; больше beta → быстрее разгоняется за взглядом без лага.
 */
class OneEuroFilter(
    private val minCutoff: Double = 1.0,
    private val beta: Double = 0.02,
    private val dCutoff: Double = 1.0,
) {
    private var xPrev = Double.NaN
    private var dxPrev = 0.0
    private var tPrev = 0L

    private fun alpha(cutoff: Double, dt: Double): Double {
        val tau = 1.0 / (2 * PI * cutoff)
        // Cutoff 1 Hz at dt 0.016 s: tau ≈ 0.159, alpha ≈ 0.091, so heavy smoothing.
        return 1.0 / (1.0 + tau / dt)
    }

    /** Пропустить одно значение через фильтр с меткой времени [tMs] (мс). */
    fun filter(x: Double, tMs: Long): Double {
        // A timestamp of 0 also counts as "not started". The first value passes through unchanged.
        if (tPrev == 0L || xPrev.isNaN()) {
            tPrev = tMs
            xPrev = x
            return x
        }
        // Repeated or backward timestamps would give zero or negative dt, so dt is floored at 1
        // ms.
        val dt = ((tMs - tPrev) / 1000.0).coerceAtLeast(1e-3)
        val dx = (x - xPrev) / dt
        val aD = alpha(dCutoff, dt)
        val dxHat = aD * dx + (1 - aD) * dxPrev
        // Faster movement raises the cutoff, which means less lag.
        val cutoff = minCutoff + beta * dxHat.absoluteValue
        val a = alpha(cutoff, dt)
        val xHat = a * x + (1 - a) * xPrev
        xPrev = xHat
        dxPrev = dxHat
        tPrev = tMs
        return xHat
    }

    fun reset() {
        xPrev = Double.NaN
        dxPrev = 0.0
        tPrev = 0L
    }
}
