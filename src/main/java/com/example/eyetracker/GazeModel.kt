/*
 * Fits and applies a kernel ridge regression that maps a feature vector to a normalized screen
 * point (x, y). fit standardizes the samples per feature, builds an n×n kernel matrix with lambda
 * on its diagonal and solves it twice by Gauss–Jordan, once per coordinate. predict applies the
 * same standardization, sums the kernel against every stored support row using those coefficients
 * and clamps the result. toJson and fromJson round-trip every constructor value under version 3.
 */
package com.example.eyetracker

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Кернел-ридж регрессия с ядром RBF плюс линейная часть, поверх ЭМ-признаков.
 *
 * Признаки нормализуются (стандартизуются) по статистике калибровочной выборки.
 */
class GazeModel private constructor(
    private val mean: DoubleArray,
    private val std: DoubleArray,
    /** Нормализованные опорные признаки, [n][d]. */
    private val support: Array<DoubleArray>,
    private val coefX: DoubleArray,
    private val coefY: DoubleArray,
    private val gamma: Double,
    /** Вес линейной (скалярной) части: K = exp(-gamma*d2) + beta*<a,b> — "rbf+lin". */
    private val beta: Double,
) {
    /**
     * Returns the screen centre (0.5, 0.5) when the vector length differs from the fitted
     * dimension.
     */
    fun predict(features: DoubleArray): Pair<Double, Double> {
        if (features.size != mean.size) return 0.5 to 0.5
        val z = DoubleArray(features.size) { (features[it] - mean[it]) / std[it] }

        var px = 0.0
        var py = 0.0
        // Distance and dot product are computed in one pass. For example, with gamma 0.03 and beta
        // 0.05, d2 = 10 and lin = 4 give exp(-0.3) + 0.2 ≈ 0.94.
        for (j in support.indices) {
            val s = support[j]
            var d2 = 0.0
            var lin = 0.0
            for (k in z.indices) {
                val d = z[k] - s[k]
                d2 += d * d
                lin += z[k] * s[k]
            }
            val kv = exp(-gamma * d2) + beta * lin
            px += coefX[j] * kv
            py += coefY[j] * kv
        }
        // Clamped because the targets are normalized to [0,1] and a raw sum can overshoot.
        return px.coerceIn(0.0, 1.0) to py.coerceIn(0.0, 1.0)
    }

    fun toJson(): JSONObject {
        val sup = JSONArray()
        support.forEach { sup.put(JSONArray(it.toList())) }
        return JSONObject()
            .put("version", 3)
            .put("mean", JSONArray(mean.toList()))
            .put("std", JSONArray(std.toList()))
            .put("support", sup)
            .put("coefX", JSONArray(coefX.toList()))
            .put("coefY", JSONArray(coefY.toList()))
            .put("gamma", gamma)
            .put("beta", beta)
    }

    companion object {
        /**
         * Подогнать ридж с ядром "rbf+lin": K(a,b) = exp(-gamma*||a-b||^2) + beta*<a,b>.
         * beta=0 даёт ровно чистый RBF. Решение — малая система n x n.
         */
        fun fit(
            samples: List<GazeSample>,
            gamma: Double = 0.03,
            lambda: Double = 0.003,
            beta: Double = 0.05,
        ): GazeModel? {
            // Fewer than 6 samples yields null, and every sample must share the first sample's
            // nonzero feature length.
            if (samples.size < 6) return null
            val d = samples.first().features.size
            if (d == 0 || samples.any { it.features.size != d }) return null

            val n = samples.size
            val mean = DoubleArray(d)
            val std = DoubleArray(d)
            for (j in 0 until d) {
                var s = 0.0
                for (smp in samples) s += smp.features[j]
                mean[j] = s / n
                var v = 0.0
                for (smp in samples) {
                    val c = smp.features[j] - mean[j]
                    v += c * c
                }
                // Population variance over n. A feature with spread below 1e-4 gets std 1, so it
                // is only centred and never divided by a near-zero value.
                val sd = sqrt(max(0.0, v / n))
                std[j] = if (sd < 1e-4) 1.0 else sd
            }

            // Support rows are stored already standardized, matching the transform that predict
            // applies.
            val support = Array(n) { i -> DoubleArray(d) { (samples[i].features[it] - mean[it]) / std[it] } }

            // K + lambda*I
            val k = Array(n) { DoubleArray(n + 1) }
            // The kernel matrix uses the same rbf+lin formula as predict. Adding lambda to the
            // diagonal keeps duplicate samples from making the system singular.
            for (i in 0 until n) {
                for (j in 0 until n) {
                    var d2 = 0.0
                    var lin = 0.0
                    for (t in 0 until d) {
                        val dd = support[i][t] - support[j][t]
                        d2 += dd * dd
                        lin += support[i][t] * support[j][t]
                    }
                    k[i][j] = exp(-gamma * d2) + beta * lin
                }
                k[i][i] += lambda
            }
            // два решения — по вектору цели в последней колонке
            val ax = Array(n) { i -> DoubleArray(n + 1) { if (it < n) k[i][it] else samples[i].x } }
            // Targets sit in column n of each augmented copy. A singular system for either
            // coordinate makes fit return null.
            val ay = Array(n) { i -> DoubleArray(n + 1) { if (it < n) k[i][it] else samples[i].y } }
            val coefX = solve(ax) ?: return null
            val coefY = solve(ay) ?: return null

            return GazeModel(mean, std, support, coefX, coefY, gamma, beta)
        }

        fun fromJson(value: JSONObject): GazeModel? = try {
            // Any version other than 3, a missing key or a non-numeric entry yields null.
            if (value.optInt("version") != 3) null else {
                val sup = value.getJSONArray("support")
                GazeModel(
                    mean = toDoubles(value.getJSONArray("mean")),
                    std = toDoubles(value.getJSONArray("std")),
                    support = Array(sup.length()) { toDoubles(sup.getJSONArray(it)) },
                    coefX = toDoubles(value.getJSONArray("coefX")),
                    coefY = toDoubles(value.getJSONArray("coefY")),
                    gamma = value.getDouble("gamma"),
                    beta = value.getDouble("beta"),
                )
            }
        } catch (e: Exception) {
            null
        }

        private fun toDoubles(j: JSONArray): DoubleArray = DoubleArray(j.length()) { j.getDouble(it) }

        /** Гаусс-Жордан для матрицы [n][n+1]; null на вырожденной системе. */
        private fun solve(input: Array<DoubleArray>): DoubleArray? {
            // Rows are copied, so swaps and elimination never touch the caller's matrix.
            val a = Array(input.size) { input[it].clone() }
            for (col in a.indices) {
                var pivot = col
                // Partial pivoting picks the row at or below col with the largest absolute entry
                // in this column. On a tie, the earlier row is kept.
                var best = max(1e-12, abs(a[col][col]))
                for (r in col + 1 until a.size) {
                    val v = max(1e-12, abs(a[r][col]))
                    if (best < v) {
                        pivot = r
                        best = v
                    }
                }
                val tmp = a[col]
                a[col] = a[pivot]
                a[pivot] = tmp
                // A pivot under 1e-10 after the swap means the column has no usable entry, so the
                // system is treated as singular.
                if (abs(a[col][col]) < 1e-10) return null
                val div = a[col][col]
                // The range runs from col to a.size inclusive, so it covers the augmented column.
                // Entries left of col are already zero.
                for (cc in col..a.size) a[col][cc] /= div
                // Elimination clears this column in every other row, above as well as below. After
                // the last column the left block is the identity, and column n holds the solution.
                for (r in a.indices) {
                    if (r == col) continue
                    val f = a[r][col]
                    for (cc in col..a.size) a[r][cc] -= f * a[col][cc]
                }
            }
            return DoubleArray(a.size) { a[it][a.size] }
        }
    }
}
