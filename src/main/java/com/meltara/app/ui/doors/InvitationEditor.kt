/*
 * Builds the Compose form that creates or edits a door invitation: recipient email, an optional
 * validity window in the parking's timezone, and up to 21 weekly time slots. InvitationEditor
 * keeps the form values as remembered strings and lists. The date and time selectors write picked
 * values back as "uuuu-MM-dd HH:mm" and "HH:mm" text. On save, invitationRequest validates that
 * text, turns the window bounds into UTC ISO instants and checks the slots for overlap; the result
 * goes to onSave, or the thrown message is shown under the form.
 */
package com.meltara.app.ui.doors

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.meltara.app.data.api.InvitationRequest
import com.meltara.app.data.api.WeeklyInterval
import com.meltara.app.ui.theme.slate
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * Shared by the editor's text state, the date selector's parsing and invitationCalendarDate's
 * output. STRICT rejects impossible dates such as 2024-02-30 instead of adjusting them, and in
 * that mode the year field must be "uuuu" rather than "yyyy".
 */
private val dateInputFormat = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm")
    .withResolverStyle(ResolverStyle.STRICT)

/**
 * The date picker reports the chosen day as UTC midnight in milliseconds, so reading it in UTC
 * gives the picked calendar day whatever the device zone is. For example, 1717200000000 becomes
 * 2024-06-01T00:00Z, which is returned as "2024-06-01 00:00", so every picked date starts at
 * 00:00.
 */
internal fun invitationCalendarDate(selectedDateMillis: Long): String {
    val utcDate = Instant.ofEpochMilli(selectedDateMillis).atZone(ZoneOffset.UTC).toLocalDate()
    return utcDate.atStartOfDay().format(dateInputFormat)
}

/**
 * The picker gives hour 0-23 and minute 0-59; the result is zero-padded, so (7, 5) gives "07:05".
 */
internal fun invitationSelectedTime(hour: Int, minute: Int): String =
    LocalTime.of(hour, minute).format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * Validates the raw form values and builds the request. Its checks raise IllegalArgumentException
 * with a Spanish message that the editor shows as is.
 */
internal fun invitationRequest(
    email: String,
    start: String,
    end: String,
    timezone: String,
    schedules: List<WeeklyInterval>,
): InvitationRequest {
    val recipientEmail = email.trim().lowercase()
    require(recipientEmail.contains('@') && recipientEmail.substringAfter('@').contains('.')) {
        "Introduce un correo válido."
    }
    val zone = ZoneId.of(timezone)
    // Converts a local "uuuu-MM-dd HH:mm" value in the door's zone to an ISO instant; blank means no limit.
    fun parseDate(value: String): String {
        // An empty result means "no limit" and is sent as is; the order check below skips it.
        if (value.isBlank()) return ""
        // Any strict parse failure is reported as the same format message.
        val local = runCatching { LocalDateTime.parse(value.trim(), dateInputFormat) }
            .getOrElse { throw IllegalArgumentException("Usa fechas con formato AAAA-MM-DD HH:mm.") }
        // A local time inside a spring-forward gap has no valid offset, and one inside a fall-back
        // overlap has two. Both cases are rejected so that each accepted time maps to exactly one
        // instant. For example, 2024-03-31 02:30 in Europe/Madrid falls in the gap.
        val offsets = zone.rules.getValidOffsets(local)
        require(offsets.size == 1) {
            "La hora coincide con un cambio horario. Elige otra hora sin ambigüedad."
        }
        // Gives a UTC string; "2024-06-01 00:00" in Europe/Madrid (+02:00) becomes
        // "2024-05-31T22:00:00Z".
        return local.toInstant(offsets.single()).toString()
    }
    val startsAt = parseDate(start)
    val endsAt = parseDate(end)
    // The order is only checked when both bounds exist. isAfter is strict, so equal bounds are
    // rejected too.
    if (endsAt.isNotEmpty() && startsAt.isNotEmpty()) {
        require(Instant.parse(endsAt).isAfter(Instant.parse(startsAt))) {
            "La fecha final debe ser posterior a la inicial."
        }
    }
    // The same limit as the editor, which disables "Añadir franja" at 21 slots.
    require(schedules.size <= 21) { "Se permiten hasta 21 franjas semanales." }
    // Two-digit HH:mm only, so "7:05" and "24:00" fail.
    val time = DateTimeFormatter.ofPattern("HH:mm").withResolverStyle(ResolverStyle.STRICT)
    // Each interval becomes a [start, end) range in minutes from Monday 00:00; an end before the start wraps to the next day.
    val normalized = schedules.map { interval ->
        require(interval.dayOfWeek in 1..7) { "El día debe estar entre lunes y domingo." }
        val localStart = runCatching { LocalTime.parse(interval.startsAt, time) }
            .getOrElse { throw IllegalArgumentException("Usa horas con formato HH:mm.") }
        val localEnd = runCatching { LocalTime.parse(interval.endsAt, time) }
            .getOrElse { throw IllegalArgumentException("Usa horas con formato HH:mm.") }
        // Equal times would give a slot of zero length.
        require(localStart != localEnd) {
            "Una franja no puede empezar y terminar a la misma hora."
        }
        // Day 1 is Monday. For example, Wednesday (3) 22:00-02:00 gives start 2*1440+1320 = 4200
        // and rawEnd 3000. Because rawEnd is below start, end becomes 4440, which is four hours
        // later.
        val start = (interval.dayOfWeek - 1) * 1_440 + localStart.hour * 60 + localStart.minute
        val rawEnd = (interval.dayOfWeek - 1) * 1_440 + localEnd.hour * 60 + localEnd.minute
        val end = if (rawEnd < start) rawEnd + 1_440 else rawEnd
        start to end
    }
    // Ranges are also compared shifted by one week so that intervals wrapping past Sunday are caught.
    normalized.forEachIndexed { index, current ->
        normalized.take(index).forEach { previous ->
            val overlaps = listOf(-10_080, 0, 10_080).any { shift ->
                maxOf(current.first, previous.first + shift) <
                    minOf(current.second, previous.second + shift)
            }
            // For example, Sunday 23:00-01:00 is 10020..10140 and Monday 00:30-02:00 is 30..120.
            // Shifting Monday by +10080 gives 10110..10200, and max 10110 < min 10140, so the pair
            // is rejected. Ranges that only touch (end equal to start) pass, because the
            // comparison is strict.
            require(!overlaps) { "Las franjas semanales no pueden solaparse." }
        }
    }
    // The schedules go out as received, not as minute ranges; the email is the normalized one and
    // the bounds are ISO instants or "".
    return InvitationRequest(recipientEmail, startsAt, endsAt, schedules)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvitationEditor(state: DoorManagementState, onSave: (InvitationRequest) -> Unit) {
    // Without a door parking the editor emits no UI at all.
    val parking = state.door?.parking ?: return
    val timezone = parking.timezone
    // Turns a stored ISO instant into form text in the parking zone, or in UTC when the zone is
    // unknown. For example, "2024-05-31T22:00:00Z" in Europe/Madrid gives "2024-06-01 00:00".
    // Unparsable values become "", which means no limit.
    fun localDate(value: String?) = value?.let {
        runCatching {
            dateInputFormat
                .withZone(ZoneId.of(timezone ?: "UTC"))
                .format(Instant.parse(it))
        }.getOrDefault("")
    } ?: ""
    // Keyed by the edited invitation's id, so choosing another invitation, or none (null id),
    // reloads all four fields from it.
    var email by remember(state.editing?.id) { mutableStateOf(state.editing?.recipientEmail ?: "") }
    var start by remember(state.editing?.id) { mutableStateOf(localDate(state.editing?.startsAt)) }
    var end by remember(state.editing?.id) { mutableStateOf(localDate(state.editing?.endsAt)) }
    var schedules by remember(state.editing?.id) { mutableStateOf(state.editing?.schedules ?: emptyList()) }
    // Holds the message of the last failed save; a successful save clears it.
    var validationError by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(if (state.editing == null) "Nueva invitación" else "Modificar invitación")
        Text(
            "Fechas y horarios en ${timezone ?: "zona horaria no disponible"}. " +
                "La hora inicial es 00:00. Sin fechas, la vigencia no tiene límite.",
            color = slate,
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
            label = { Text("Correo del invitado") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        InvitationDateSelector("Desde", start, timezone ?: "UTC", !state.loading) { start = it }
        InvitationDateSelector("Hasta", end, timezone ?: "UTC", !state.loading) { end = it }
        Text(
            "El acceso termina al llegar a la fecha y hora de Hasta. " +
                "A las 00:00, termina al empezar ese día.",
            color = slate,
        )
        Text("Franjas semanales")
        Text(
            "Sin franjas: acceso todos los días dentro de la vigencia. " +
                "Si la hora final es menor que la inicial, termina al día siguiente.",
            color = slate,
        )
        // Each slot row edits its own index; every change assigns a new list to schedules so that
        // the state change recomposes the form.
        schedules.forEachIndexed { idx, interval ->
            var expanded by remember(idx) { mutableStateOf(false) }
            Column {
                Box {
                    // The button shows the current day; the menu replaces only this slot's
                    // dayOfWeek.
                    TextButton({ expanded = true }, enabled = !state.loading) {
                        Text(dayName(interval.dayOfWeek))
                    }
                    DropdownMenu(expanded, { expanded = false }) {
                        (1..7).forEach { day ->
                            DropdownMenuItem(
                                text = { Text(dayName(day)) },
                                onClick = {
                                    schedules = schedules.mapIndexed { i, item ->
                                        if (i == idx) item.copy(dayOfWeek = day) else item
                                    }
                                    expanded = false
                                },
                            )
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    InvitationTimeSelector(
                        "Desde", interval.startsAt, !state.loading, Modifier.weight(1f),
                    ) {
                        schedules = schedules.mapIndexed { i, item ->
                            if (i == idx) item.copy(startsAt = it) else item
                        }
                    }
                    InvitationTimeSelector(
                        "Hasta", interval.endsAt, !state.loading, Modifier.weight(1f),
                    ) {
                        schedules = schedules.mapIndexed { i, item ->
                            if (i == idx) item.copy(endsAt = it) else item
                        }
                    }
                }
                // Removing a slot shifts the indices of the slots after it.
                TextButton(
                    onClick = { schedules = schedules.filterIndexed { i, _ -> i != idx } },
                    enabled = !state.loading,
                ) { Text("Quitar") }
            }
        }
        // A new slot starts as Monday 00:00-00:00. invitationRequest rejects it until its end
        // differs from its start, which the hint below explains.
        TextButton(
            onClick = {
                schedules = schedules + WeeklyInterval(1, "00:00", "00:00")
            },
            enabled = !state.loading && schedules.size < 21,
        ) { Text("Añadir franja") }
        if (schedules.isNotEmpty()) {
            Text(
                "Elige horas distintas de inicio y fin para cada franja.",
                color = slate,
            )
        }
        validationError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Validation runs only on tap. A missing timezone raises the same exception type, so its
        // message is shown like the others, although the button is also disabled while the zone is
        // null.
        Button({
                try {
                    val invitation = invitationRequest(
                        email,
                        start,
                        end,
                        timezone
                            ?: throw IllegalArgumentException(
                                "Actualiza los accesos para obtener la zona horaria."
                            ),
                        schedules,
                    )
                    // The error is cleared before onSave so that a stale message does not stay
                    // after a successful save.
                    validationError = null
                    onSave(invitation)
                } catch (error: IllegalArgumentException) {
                    validationError = error.message
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !state.loading && timezone != null,
        ) { Text("Guardar y crear una nueva QR") }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * value is blank (no limit) or text in dateInputFormat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InvitationDateSelector(
    label: String,
    value: String,
    zone: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val selected = if (value.isBlank()) {
        null
    } else {
        // Blank is handled above; any other text is expected to be dateInputFormat output from
        // this file.
        LocalDateTime.parse(value, dateInputFormat)
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = { open = true },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            ) {
                Text(
                    selected?.toLocalDate()?.format(
                        DateTimeFormatter.ofPattern("dd/MM/yyyy"),
                    ) ?: "Seleccionar fecha",
                )
            }
            // The time button stays disabled until a date is chosen, because changing the time
            // rebuilds the value from the selected date.
            val selectedTime = selected?.toLocalTime()
                ?.format(DateTimeFormatter.ofPattern("HH:mm"))
                ?: "00:00"
            // LocalDate.toString gives "yyyy-MM-dd", so "${date} $time" matches dateInputFormat
            // again.
            InvitationTimeSelector("Hora", selectedTime, enabled && selected != null) { time ->
                selected?.let { onValueChange("${it.toLocalDate()} $time") }
            }
        }
        if (selected == null) {
            Text("Sin límite", color = slate)
        } else {
            // Sends "", which the editor and invitationRequest treat as no limit.
            TextButton(onClick = { onValueChange("") }, enabled = enabled) {
                Text("Quitar límite de ${label.lowercase()}")
            }
        }
    }
    // The picker state lives inside this branch, so closing the dialog drops it and the next
    // opening starts again from the current value.
    if (open && enabled) {
        // An empty value starts the picker on today's date in the door's zone. The date is passed
        // as UTC midnight because the picker works in UTC millis.
        val initial = selected?.toLocalDate() ?: LocalDate.now(ZoneId.of(zone))
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        dateState.selectedDateMillis?.let {
                            // Picking a date resets the time to 00:00, because
                            // invitationCalendarDate always returns the start of the day.
                            onValueChange(invitationCalendarDate(it))
                        }
                        open = false
                    },
                    enabled = dateState.selectedDateMillis != null,
                ) { Text("Aceptar") }
            },
            dismissButton = { TextButton({ open = false }) { Text("Cancelar") } },
        ) {
            DatePicker(
                dateState,
                title = { Text(label, Modifier.padding(24.dp)) },
                showModeToggle = false,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InvitationTimeSelector(
    label: String,
    value: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = { open = true },
        modifier = modifier,
        enabled = enabled,
    ) { Text("$label · $value") }
    if (open && enabled) {
        // value must be "HH:mm", which both callers ensure: the stored slot times and the date
        // selector's formatted time or "00:00".
        val time = LocalTime.parse(value)
        // Created only while the dialog is open, so each opening reflects the current value; true
        // selects the 24-hour clock.
        val timeState = rememberTimePickerState(time.hour, time.minute, true)
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onValueChange(invitationSelectedTime(timeState.hour, timeState.minute))
                        open = false
                    },
                ) { Text("Aceptar") }
            },
            dismissButton = { TextButton({ open = false }) { Text("Cancelar") } },
            title = { Text(label) },
            text = { TimePicker(timeState) },
        )
    }
}
