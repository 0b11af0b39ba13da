/*
 * Pins HoldToOpenTimer's behaviour with explicit millisecond times. Progress is elapsed time over
 * 3000 ms, clamped to 0..1, and is 0 before start or after cancel. shouldOpen is true once per
 * start, from 3000 ms after it.
 */
package com.meltara.app.ui.doors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HoldToOpenTimerTest {
    private val timer = HoldToOpenTimer()

    @Test
    fun progressRunsOverThreeSecondsWithinZeroAndOne() {
        assertEquals(0f, timer.progress(5_000), 0f)
        timer.start(1_000)
        // 2500 − 1000 = 1500 ms elapsed, half of the 3000 ms hold.
        assertEquals(0.5f, timer.progress(2_500), 0f)
        // A clock running backwards and a long hold both stay in range.
        assertEquals(0f, timer.progress(500), 0f)
        assertEquals(1f, timer.progress(60_000), 0f)
    }

    @Test
    fun oneHoldOpensOnceAtThreeSeconds() {
        timer.start(0)
        assertFalse(timer.shouldOpen(2_999))
        assertTrue(timer.shouldOpen(3_000))
        // This hold has already opened, so a later frame no longer returns true.
        assertFalse(timer.shouldOpen(3_016))
        // A new hold opens again.
        timer.start(10_000)
        assertTrue(timer.shouldOpen(13_000))
    }

    @Test
    fun aCancelledHoldNeverOpens() {
        timer.start(0)
        timer.cancel()
        assertFalse(timer.shouldOpen(3_000))
        assertEquals(0f, timer.progress(3_000), 0f)
    }
}
