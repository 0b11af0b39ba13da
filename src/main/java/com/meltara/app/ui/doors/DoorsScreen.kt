/*
 * Shows the doors the signed-in user can reach, or a management screen instead when the view model
 * has a door selected for management. Opening a door goes through `openDoor`. If Bluetooth
 * permissions are already held, it calls `viewModel.open` directly. Otherwise it parks the door in
 * `selectedDoor` and requests permissions, and the launcher callback later opens it or reports
 * denial. The load state picks a spinner, an empty or error panel, or the card list. While a door
 * is opening, the profile, refresh and card actions are disabled, and refresh and card actions
 * also wait for loading to finish.
 */
package com.meltara.app.ui.doors

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltara.app.R
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.api.UserDto
import com.meltara.app.data.doors.DoorPhotoRepository
import com.meltara.app.ui.theme.blue
import com.meltara.app.ui.theme.navy
import com.meltara.app.ui.theme.navySurface
import com.meltara.app.ui.theme.slate

@Composable
fun DoorsScreen(user: UserDto?, viewModel: DoorsViewModel, onLogout: () -> Unit, onProfile: () -> Unit) {
    // Reading through `by` subscribes this composable to the view model's State, so any state
    // change recomposes the screen.
    val state by viewModel.state
    val management by viewModel.management
    val manageDoor = management.door
    // The early return means the permission launcher, `selectedDoor` and the load effect below are
    // not composed while managing. When management closes they are created afresh, so
    // `selectedDoor` starts null again and `load()` runs again.
    if (manageDoor != null) {
        DoorManagementScreen(management, viewModel)
        return
    }
    // Door waiting for the Bluetooth permission result
    var selectedDoor by remember { mutableStateOf<DoorDto?>(null) }
    // The pending door is cleared before acting, so a later result cannot reopen it. The door
    // opens only if every requested permission was granted. For example, one of two granted leads
    // to `permissionsDenied()`.
    val permissionLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val pendingDoor = selectedDoor; selectedDoor = null
        if (pendingDoor != null) if (result.values.all { it }) viewModel.open(pendingDoor) else viewModel.permissionsDenied()
    }
    // The check happens on each tap, so permissions granted earlier skip the system prompt.
    val openDoor: (DoorDto) -> Unit = { door: DoorDto ->
        if (viewModel.hasBluetoothPermissions()) viewModel.open(door)
        else { selectedDoor = door; permissionLauncher.launch(viewModel.bluetoothPermissions()) }
    }
    // Keyed on `Unit`, this runs once each time the screen enters composition, not on
    // recompositions. The refresh actions below call `load(true)` instead.
    LaunchedEffect(Unit) { viewModel.load() }
    Column(modifier = Modifier.fillMaxSize().background(navy).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painter = painterResource(R.drawable.meltara_icon), contentDescription = "Meltara", modifier = Modifier.size(46.dp))
            Column(modifier = Modifier.padding(start = 14.dp).weight(1f)) {
                Text("MIS ACCESOS", color = blue, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Text("Hola, ${user?.name ?: ""}", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            }
            // Profile navigation is blocked only while a door is opening; loading does not block
            // it.
            TextButton(onClick = onProfile, enabled = state.openingDoorId == null) { Text("Mi perfil") }
            // The view model is cleared before the logout callback runs.
            TextButton(onClick = { viewModel.clear(); onLogout() }) { Text("Cerrar sesión") }
        }
        // The spinner replaces the content only when nothing is loaded yet. A reload with doors
        // already shown keeps the list and relabels the refresh button.
        if (state.loading && state.doors.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = blue) }
        } else if (state.doors.isEmpty()) {
            // This branch is reached with no doors and no load in progress. `EmptyDoors` uses
            // `errorMessage` to tell "no doors assigned" apart from a failed load.
            EmptyDoors(message = state.errorMessage, onRetry = { viewModel.load(true) })
        } else {
            LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                item { TextButton(onClick = { viewModel.load(true) }, enabled = !state.loading && state.openingDoorId == null) { Text(if (state.loading) "Actualizando…" else "Actualizar accesos") } }
                // When doors exist, an error appears as an inline banner above the cards instead
                // of replacing the list.
                state.errorMessage?.let { message -> item { StatusMessage(message = message, onRetry = { viewModel.load(true) }) } }
                // Keying on `id` keeps each card's identity across reloads. Only the card whose id
                // matches `openingDoorId` shows as opening, yet every card is disabled while any
                // door is opening or a load is running.
                items(state.doors, key = { it.id }) { door -> DoorCard(door = door, opening = state.openingDoorId == door.id, onOpen = openDoor, onDetails = { viewModel.showDetails(door) }, enabled = state.openingDoorId == null && !state.loading, photos = viewModel.photos) }
            }
        }
    }
}

@Composable
fun DoorCard(door: DoorDto, opening: Boolean, onOpen: (DoorDto) -> Unit, onDetails: () -> Unit, enabled: Boolean, photos: DoorPhotoRepository) {
    // Doors that support Bluetooth opening get a distinct container colour from the rest.
    Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = if (door.canOpenBluetooth) Color(0xFF10294B) else navySurface)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Box(modifier = Modifier.fillMaxWidth().heightIn(min = 132.dp), contentAlignment = Alignment.TopStart) {
                DoorPhoto(door, photos, Modifier.matchParentSize(), false)
                // This gradient is drawn over the photo, darker at the top (0.72) and bottom
                // (0.85) than in the middle (0.35), and lies beneath the name row.
                Box(modifier = Modifier.matchParentSize().background(Brush.verticalGradient(listOf(navy.copy(alpha = 0.72f), navy.copy(alpha = 0.35f), navy.copy(alpha = 0.85f)))))
                Row(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(door.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // The button is active only when the door supports Bluetooth and the card is
                    // enabled. The opening flag is passed separately, so a disabled button can
                    // still show progress.
                    HoldToOpenButton(door.name, door.canOpenBluetooth && enabled, opening, true, false, { onOpen(door) })
                }
            }
            // The label offers administration only for doors with `canManage`, but both labels
            // call the same `onDetails`.
            TextButton(onClick = onDetails, enabled = enabled, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) { Text(if (door.canManage) "Detalles y administración" else "Detalles", modifier = Modifier.weight(1f), textAlign = TextAlign.Start); Text("›", fontSize = 24.sp) }
        }
    }
}

@Composable
private fun EmptyDoors(message: String?, onRetry: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null message means the load succeeded with no doors. A non-null message shows that
        // text plus a retry button.
        Text(if (message == null) "Aún no tienes accesos" else "No pudimos cargar tus accesos", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(if (message == null) "Cuando te asignen una puerta aparecerá aquí." else message, color = slate, textAlign = TextAlign.Center)
        if (message != null) { Spacer(Modifier.height(22.dp)); Button(onClick = onRetry) { Text("Reintentar") } }
    }
}

@Composable
private fun StatusMessage(message: String, onRetry: () -> Unit) {
    // This is the compact error banner used inside the list, with its own refresh action.
    Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF3F1D2E), RoundedCornerShape(16.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(message, color = Color(0xFFFCA5A5), fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) { Text("Actualizar") }
    }
}
