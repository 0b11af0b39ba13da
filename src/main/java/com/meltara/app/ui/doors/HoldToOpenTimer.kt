/*
 * Measures a three-second hold: start it, poll progress for display, and poll shouldOpen, which
 * fires once per start.
 */
package com.meltara.app.ui.doors

class HoldToOpenTimer {
    private var startedAtMillis: Long? = null
    private var completed: Boolean = false

    fun start(nowMillis: Long) {
        startedAtMillis = nowMillis
        completed = false
    }

    fun cancel() {
        startedAtMillis = null
        completed = false
    }

    fun progress(nowMillis: Long): Float {
        val startedAt = startedAtMillis ?: return 0f
        // A clock reading before the start counts as 0 elapsed; 1,500 ms elapsed gives 0.5.
        return ((nowMillis - startedAt).coerceAtLeast(0L) / DURATION_MILLIS.toFloat())
            .coerceIn(0f, 1f)
    }

    fun shouldOpen(nowMillis: Long): Boolean {
        if (startedAtMillis == null || completed) return false
        if (progress(nowMillis) < 1f) return false
        // Latching makes shouldOpen return true once until start or cancel resets it.
        completed = true
        return true
    }

    companion object {
        const val DURATION_MILLIS = 3_000L
    }
}
