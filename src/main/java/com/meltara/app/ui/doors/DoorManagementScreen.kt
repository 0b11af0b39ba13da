/*
 * Renders the management screen for one door as a Compose function, and formats dates for it. The
 * function reads a DoorManagementState and sends every user action to DoorsViewModel. The state's
 * panel field picks one of five views: details, invitation editor, users, history and invitations.
 * The view model's load and edit calls are what move the screen between them. Remembered local
 * variables track which confirmation dialog is open. Most buttons are disabled while state.loading
 * is true, so a second request cannot start from them while one is running.
 */
package com.meltara.app.ui.doors

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltara.app.data.api.DoorUserDto
import com.meltara.app.data.api.InvitationDto
import com.meltara.app.ui.theme.blue
import com.meltara.app.ui.theme.navy
import com.meltara.app.ui.theme.navy2
import com.meltara.app.ui.theme.slate
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Takes no callbacks of its own. Every change goes through viewModel, and the next state arrives
 * as a new DoorManagementState that recomposes the screen.
 */
@Composable fun DoorManagementScreen(state: DoorManagementState, viewModel: DoorsViewModel) {
    // Draws nothing when no door is selected, which lets the rest of the function treat door as
    // non-null.
    val door = state.door ?: return
    var revoke by remember { mutableStateOf<InvitationDto?>(null) }
    // Keyed on door.id, so a pending user-removal dialog is dropped when the screen shows a
    // different door. confirmRemovePhoto below uses the same key.
    var revokeUser by remember(door.id) { mutableStateOf<DoorUserDto?>(null) }
    var confirmRemovePhoto by remember(door.id) { mutableStateOf(false) }
    // GetContent hands back null when the picker is cancelled. The canManage and loading checks
    // run when the result arrives, not when the picker was opened.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null && door.canManage && !state.loading) viewModel.uploadPhoto(uri) }
    // Confirming clears the flag before calling removePhoto, so the dialog closes at once while
    // the request runs.
    if (confirmRemovePhoto) AlertDialog(onDismissRequest = { confirmRemovePhoto = false }, confirmButton = { TextButton(onClick = { confirmRemovePhoto = false; viewModel.removePhoto() }, enabled = !state.loading) { Text("Quitar") } }, dismissButton = { TextButton(onClick = { confirmRemovePhoto = false }) { Text("Cancelar") } }, title = { Text("Quitar foto") }, text = { Text("¿Quieres quitar la foto de ${door.name}?") })
    // System back calls managementBack, like the "Volver" button. Unlike that button, it is not
    // disabled while loading.
    BackHandler { viewModel.managementBack() }
    // The dialog shows while revokeUser holds a row. The row is captured as row, so clearing
    // revokeUser first still passes the chosen user to revokeUser.
    revokeUser?.let { row -> AlertDialog(onDismissRequest = { revokeUser = null }, confirmButton = { TextButton(onClick = { revokeUser = null; viewModel.revokeUser(row) }, enabled = !state.loading) { Text("Eliminar") } }, dismissButton = { TextButton(onClick = { revokeUser = null }) { Text("Cancelar") } }, title = { Text("Eliminar acceso") }, text = { Text("Retirar todos los permisos de ${row.email} para ${door.name}. Sus otros accesos e historial se conservarán. Un móvil sin conexión puede conservar el permiso hasta que caduque su caché.") }) }
    // Works like the user dialog above: inv is captured before revoke is cleared, so
    // revokeInvitation gets the selected invitation.
    revoke?.let { inv -> AlertDialog(onDismissRequest = { revoke = null }, confirmButton = { TextButton(onClick = { revoke = null; viewModel.revokeInvitation(inv) }, enabled = !state.loading) { Text("Eliminar invitación") } }, dismissButton = { TextButton(onClick = { revoke = null }) { Text("Cancelar") } }, title = { Text("Eliminar invitación") }, text = { Text("Retirar el acceso de ${inv.recipientEmail} a ${door.name}. Un móvil sin conexión puede conservar su caché hasta que caduque.") }) }
    // safeDrawingPadding comes before the 20 dp padding, so content clears the system bars and
    // cutouts and then gets its own margin.
    Column(Modifier.fillMaxSize().background(navy).safeDrawingPadding().padding(20.dp)) {
        TextButton({ viewModel.managementBack() }, enabled = !state.loading) { Text("Volver a mis accesos") }
        Text(door.name, color = Color.White, fontSize = 26.sp)
        Text(door.parking.name, color = slate)
        state.message?.let { Text(it, Modifier.padding(vertical = 12.dp), color = slate) }
        // The bar shows during any request, on every panel, because it sits above the panel
        // switch.
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 12.dp))
        when (state.panel) {
            // Photo controls appear only for managers. A null photoVersion means no photo, so the
            // button reads "Añadir" and "Quitar foto" is hidden. A null bluetoothDevice shows the
            // fallback text instead of the device fields. A battery of 80 reads "80 %", and null
            // reads "Desconocida". Managers get invitations, users and history buttons; other
            // users get only history.
            DoorPanel.Details -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) { item { DoorPhoto(door, viewModel.photos); if (door.canManage) { Text("JPG, PNG o WebP · Hasta 5 MB", color = slate); Row { TextButton({ photoPicker.launch("image/*") }, enabled = !state.loading) { Text(if (door.photoVersion == null) "Añadir foto" else "Cambiar foto") }; if (door.photoVersion != null) TextButton({ confirmRemovePhoto = true }, enabled = !state.loading) { Text("Quitar foto") } } } }; item { Text("Información del acceso", color = blue, fontSize = 20.sp); Text(if (door.canOpenBluetooth) "Apertura Bluetooth disponible" else "Apertura Bluetooth no disponible", color = Color.White); door.parking.address?.takeIf(String::isNotBlank)?.let { Text(it, color = slate) }; door.description?.takeIf(String::isNotBlank)?.let { Text(it, color = slate) } }; if (door.canManage) item { Spacer(Modifier.height(20.dp)); Text("Dispositivo Bluetooth", color = blue, fontSize = 20.sp); door.bluetoothDevice?.let { device -> Text("Serie: ${device.serial}", color = Color.White); Text("Hardware: ${device.hardwareType}", color = slate); Text("Tipo: ${device.deviceType} · Conexión: ${device.connectionType}", color = slate); Text("Estado: ${if (device.enabled) "Habilitado" else "Deshabilitado"}", color = slate); Text("Batería: ${device.battery?.let { "$it %" } ?: "Desconocida"}", color = Color.White); Text("Último valor guardado en el servidor; no es una lectura en directo.", color = slate) } ?: Text("Detalles no disponibles. Actualiza los accesos y comprueba que el backend esté actualizado.", color = slate); Text("Zona horaria: ${door.parking.timezone ?: "No disponible"}", color = slate) }; if (door.canManage) item { Spacer(Modifier.height(16.dp)); Button({ viewModel.loadInvitations() }, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Ver invitaciones") }; Button({ viewModel.loadUsers() }, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Ver usuarios") }; Button({ viewModel.loadDoorHistory() }, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Ver historial") } }; if (!door.canManage) item { Button({ viewModel.loadDoorHistory() }, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Ver historial") } } }
            // The editor receives saveInvitation as its submit callback, so saving is handled by
            // the view model.
            DoorPanel.Editor -> InvitationEditor(state, viewModel::saveInvitation)
            // The empty hint appears only when the list is empty and no load is running, so it
            // does not flash during a fetch. Items are keyed by user id, which keeps each card's
            // identity when the list is reloaded. Each row offers removal only when its canRevoke
            // is true.
            DoorPanel.Users -> { Text("Usuarios con acceso", color = blue, fontSize = 20.sp); Row { TextButton({ viewModel.loadUsers() }, enabled = !state.loading) { Text("Actualizar usuarios") }; TextButton({ viewModel.editInvitation() }, enabled = !state.loading) { Text("Enviar invitación") } }; LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) { if (state.users.isEmpty() && !state.loading) item { Text("Invita a usuarios para compartir este acceso.", color = slate) }; items(state.users, key = { it.id }) { row -> Card(colors = CardDefaults.cardColors(containerColor = navy2)) { Column(Modifier.padding(14.dp)) { Text(row.email, color = Color.White); Text("Permisos: ${row.permissionCount}", color = slate); if (row.canRevoke) TextButton({ revokeUser = row }, enabled = !state.loading) { Text("Eliminar de esta puerta") } } } } } }
            // "Actualizar" calls loadDoorHistory with true, and "Cargar más" calls it with false.
            // "Cargar más" stays visible while historyPage is below historyLastPage, for example
            // page 2 of 3, and disappears on the last page. The title depends on canManage:
            // managers see "Historial completo", others "Mis accesos".
            DoorPanel.History -> { Text(if (door.canManage) "Historial completo" else "Mis accesos", color = blue, fontSize = 20.sp); TextButton({ viewModel.loadDoorHistory(true) }, enabled = !state.loading) { Text("Actualizar") }; LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) { if (state.history.isEmpty() && !state.loading) item { Text("No hay usos registrados.", color = slate) }; items(state.history, key = { it.id }) { row -> Card(colors = CardDefaults.cardColors(containerColor = navy2)) { HistoryEventCardContent(row, door) } }; if (state.historyPage < state.historyLastPage) item { Button({ viewModel.loadDoorHistory(false) }, enabled = !state.loading) { Text("Cargar más") } } } }
            // Start and end dates are shown in the parking's timezone through displayDate, and
            // each schedule line uses dayName for its weekday. Every user can edit an invitation,
            // with a label that depends on canManage. Extending by 30 days and removal appear only
            // for managers, and removal goes through the confirmation dialog.
            DoorPanel.Invitations -> { Row { Button({ viewModel.editInvitation() }, enabled = !state.loading) { Text("Crear invitación") }; TextButton({ viewModel.loadInvitations() }, enabled = !state.loading) { Text("Actualizar invitaciones") } }; LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) { if (state.invitations.isEmpty() && !state.loading) item { Text("No hay invitaciones todavía. Crea una para compartir esta puerta.", color = slate) }; items(state.invitations, key = { it.id }) { inv -> Card(colors = CardDefaults.cardColors(containerColor = navy2)) { Column(Modifier.padding(14.dp)) { Text(inv.recipientEmail, color = Color.White); Text("Estado: ${invitationStatus(inv)}", color = slate); Text("Puertas: ${door.name}", color = slate); Text("Desde: ${displayDate(inv.startsAt, door.parking.timezone)} · Hasta: ${displayDate(inv.endsAt, door.parking.timezone)}", color = slate); inv.schedules.forEach { Text("${dayName(it.dayOfWeek)} ${it.startsAt}–${it.endsAt}", color = slate) }; TextButton({ viewModel.editInvitation(inv) }, enabled = !state.loading) { Text(if (door.canManage) "Editar invitación" else "Editar mi invitación") }; if (door.canManage) { TextButton({ viewModel.extendInvitation(inv) }, enabled = !state.loading) { Text("Ampliar 30 días") }; TextButton({ revoke = inv }, enabled = !state.loading) { Text("Eliminar acceso") } } } } } } }
        }
    }
}
// Day of week name, 1 = Monday through 7 = Sunday
fun dayName(day: Int): String = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo").getOrNull(day - 1) ?: "Día $day"
/**
 * A null value reads "Sin límite", and a null timezone falls back to UTC. If Instant.parse fails,
 * or ZoneId.of rejects the zone, runCatching returns the raw string unchanged. For example, an
 * instant at 10:00Z shown in Europe/Madrid during winter reads 11:00.
 */
internal fun displayDate(value: String?, timezone: String?) = value?.let { runCatching { DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.of(timezone ?: "UTC")).format(Instant.parse(it)) }.getOrElse { value } } ?: "Sin límite"
