/*
 * Checks invitationRequest, a pure function that turns the invitation editor's raw fields into a
 * request. It normalises the email, converts local date-times in the given zone to UTC instants,
 * and validates weekly intervals for format, count and overlap. A rejected form surfaces as an
 * exception whose message is the text shown to the user, so tests compare messages; a null message
 * means the form was accepted.
 */
package com.meltara.app.manage

import com.meltara.app.data.api.WeeklyInterval
import com.meltara.app.ui.doors.invitationRequest
import org.junit.Assert.assertEquals
import org.junit.Test

class InvitationRequestTest {
    /**
     * Every request uses the Europe/Madrid zone, so the offsets and daylight-saving gaps below are
     * predictable.
     */
    private fun request(email: String = "ana@meltara.test", start: String = "", end: String = "", schedules: List<WeeklyInterval> = emptyList()) =
        invitationRequest(email, start, end, "Europe/Madrid", schedules)

    /** The editor's message for a rejected form, or null when it is accepted. */
    private fun error(block: () -> Any) = runCatching(block).exceptionOrNull()?.message

    /**
     * Each string is "day from to", split on spaces into a WeeklyInterval.
     */
    private fun week(vararg intervals: String) = intervals.map { it.split(' ').let { (day, from, to) -> WeeklyInterval(day.toInt(), from, to) } }

    @Test
    fun theEmailIsNormalisedAndChecked() {
        assertEquals("ana@meltara.test", request(" Ana@Meltara.TEST ").recipientEmail)
        // One address lacks an @ and the other lacks a dot in its domain.
        for (bad in listOf("ana.meltara.test", "ana.x@meltara")) assertEquals(bad, "Introduce un correo válido.", error { request(bad) })
    }

    @Test
    fun datesAreLocalToTheDoorAndUnambiguous() {
        // Madrid is UTC+1 in winter and UTC+2 in summer; blank means no limit.
        val request = request(start = "2026-01-10 08:00", end = " 2026-07-10 08:00 ")
        // 08:00 local in winter is one hour behind in UTC, 07:00.
        assertEquals("2026-01-10T07:00:00Z", request.startsAt)
        // In summer it is two hours behind, 06:00, and the spaces around the input are trimmed.
        assertEquals("2026-07-10T06:00:00Z", request.endsAt)
        // Both fields blank means no limit, sent as empty strings.
        assertEquals("", request().startsAt + request().endsAt)
        // Wrong order, an impossible day, 24:00 and a missing time all fail the same format check.
        for (bad in listOf("10/01/2026 08:00", "2026-02-30 08:00", "2026-01-10 24:00", "2026-01-10")) {
            assertEquals(bad, "Usa fechas con formato AAAA-MM-DD HH:mm.", error { request(start = bad) })
        }
        val order = "La fecha final debe ser posterior a la inicial."
        // An end equal to the start is rejected too, so the end must be strictly later.
        assertEquals(order, error { request(start = "2026-01-10 08:00", end = "2026-01-10 08:00") })
        assertEquals(order, error { request(start = "2026-01-10 08:00", end = "2026-01-09 23:00") })
        // 02:30 does not exist on 29 March (spring forward) and happens twice on 25 October (fall back).
        val ambiguous = "La hora coincide con un cambio horario. Elige otra hora sin ambigüedad."
        assertEquals(ambiguous, error { request(start = "2026-03-29 02:30") })
        assertEquals(ambiguous, error { request(end = "2026-10-25 02:30") })
    }

    @Test
    fun weeklyIntervalsAreCheckedOneByOne() {
        // A zero-length interval is rejected, although an end earlier than its start is accepted
        // as running past midnight, as the overlap test shows.
        assertEquals("Una franja no puede empezar y terminar a la misma hora.", error { request(schedules = week("1 08:00 08:00")) })
        // Days run from 1 to 7.
        for (day in listOf("0", "8")) assertEquals("El día debe estar entre lunes y domingo.", error { request(schedules = week("$day 08:00 09:00")) })
        // Hours need two digits, 00 to 23, a colon, and minutes from 00 to 59.
        for (time in listOf("8:00", "24:00", "08:60", "08.00")) assertEquals(time, "Usa horas con formato HH:mm.", error { request(schedules = week("1 $time 09:00")) })
    }

    @Test
    fun atMostTwentyOneIntervalsThatNeverOverlap() {
        // Three intervals a day over seven days make 21, exactly the cap.
        val three = (1..7).flatMap { day -> week("$day 06:00 08:00", "$day 12:00 14:00", "$day 20:00 22:00") }
        assertEquals(null, error { request(schedules = three) })
        // A 22nd interval is refused on count alone.
        assertEquals("Se permiten hasta 21 franjas semanales.", error { request(schedules = three + week("1 23:00 23:30")) })
        val overlap = "Las franjas semanales no pueden solaparse."
        // 09:00 falls inside 08:00 to 10:00 on the same day.
        assertEquals(overlap, error { request(schedules = week("2 08:00 10:00", "2 09:00 11:00")) })
        // Sunday night runs into Monday morning, whichever of the two comes first.
        assertEquals(overlap, error { request(schedules = week("7 22:00 02:00", "1 01:00 03:00")) })
        assertEquals(overlap, error { request(schedules = week("1 01:00 03:00", "7 22:00 02:00")) })
        // Ranges are half-open: one may start when the other ends.
        assertEquals(null, error { request(schedules = week("7 22:00 02:00", "1 02:00 03:00", "2 08:00 10:00", "2 10:00 11:00")) })
    }
}
