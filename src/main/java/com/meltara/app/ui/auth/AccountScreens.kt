/*
 * Compose screens for an account's opening history and its preferences. Both screens get all their
 * data from the shared AuthUiState and ask for changes only through callbacks. HistoryScreen pages
 * through `state.history`. It calls `load(true)` on entry and on refresh, and `load(false)` to
 * fetch the next page. PreferencesScreen combines device state with server preferences. The device
 * state is whether system notifications are allowed and whether a push binding exists in
 * PushRegistration's SharedPreferences. The server preferences are copied into local toggle state
 * and sent back through `save`.
 */
package com.meltara.app.ui.auth

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.meltara.app.data.api.UserPreferences
import com.meltara.app.data.events.PushRegistration
import com.meltara.app.ui.theme.navy
import com.meltara.app.ui.theme.sky
import com.meltara.app.ui.theme.slate

@Composable
fun HistoryScreen(state: AuthUiState, onBack: () -> Unit, load: (Boolean) -> Unit) {
    // Keyed on Unit, so this runs once each time the screen enters composition. It makes the same
    // call as the refresh button.
    LaunchedEffect(Unit) { load(true) }
    BackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .background(navy)
            .systemBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack) { Text("Volver", color = sky, fontWeight = FontWeight.Bold) }
        Text("Historial de aperturas", color = Color.White, fontSize = 26.sp)

        // Disabling the button while loading keeps a refresh from starting a second request on top
        // of one already running.
        TextButton(onClick = { load(true) }, enabled = !state.loading) {
            Text("Actualizar")
        }

        state.message?.let { Text(it, color = slate) }

        // The empty message waits until loading ends, so a first load still in progress does not
        // show "no entries".
        if (!state.loading && state.history.isEmpty()) {
            Text("Todavía no hay aperturas registradas.", color = slate)
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying by id keeps rows stable when pages are appended. Ids must be unique across
            // pages, because LazyColumn throws on duplicate keys.
            items(state.history, key = { it.id }) { event ->
                HistoryEventCard(event)
            }

            // This footer shows a spinner while loading. Otherwise it shows a more button only
            // while pages remain: at page 2 of 3 the button appears, at page 3 of 3 it is hidden.
            item {
                if (state.loading) {
                    CircularProgressIndicator()
                } else if (state.historyPage < state.historyLastPage) {
                    Button(onClick = { load(false) }) { Text("Cargar más") }
                }
            }
        }
    }
}

@Composable
fun PreferencesScreen(
    state: AuthUiState,
    onBack: () -> Unit,
    load: () -> Unit,
    save: (UserPreferences) -> Unit,
) {
    val context = LocalContext.current
    val notificationManager = context.getSystemService(NotificationManager::class.java)
    // There is no change listener for this value. It is set once here and read again only on
    // resume and after a permission result.
    var systemNotificationsEnabled by remember { mutableStateOf(notificationManager.areNotificationsEnabled()) }
    val bindingPreferences = remember(context) { PushRegistration.preferences(context) }
    var mobileRegistered by remember {
        // The phone counts as registered only when the "binding" string is present and not blank.
        mutableStateOf(!bindingPreferences.getString("binding", null).isNullOrBlank())
    }
    // The listener re-reads "binding" on any preference change, whatever key changed. This updates
    // the status when registration finishes in the background. It is removed when the effect
    // leaves composition.
    DisposableEffect(bindingPreferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            mobileRegistered = !bindingPreferences.getString("binding", null).isNullOrBlank()
        }
        bindingPreferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { bindingPreferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Reading again on every resume catches changes made in the system settings screen that the
    // button below opens. There is nothing to undo on pause, so the cleanup block is empty.
    LifecycleResumeEffect(Unit) {
        systemNotificationsEnabled = notificationManager.areNotificationsEnabled()
        onPauseOrDispose { }
    }
    // The granted flag is ignored. The real state is read from the manager, and registration is
    // scheduled again whether the user allowed or denied.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        systemNotificationsEnabled = notificationManager.areNotificationsEnabled()
        PushRegistration.schedule(context)
    }
    LaunchedEffect(Unit) { load() }
    BackHandler(onBack = onBack)

    // Keyed on `state.preferences`, so each new object from a load or save resets both toggles to
    // the server values. Any unsaved edits are lost. A null value gives false.
    val accessNotification = remember(state.preferences) { mutableStateOf(state.preferences?.accessNotification == true) }
    val emailOffers = remember(state.preferences) { mutableStateOf(state.preferences?.emailOffers == true) }

    Column(
        Modifier
            .fillMaxSize()
            .background(navy)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack) { Text("Volver", color = sky, fontWeight = FontWeight.Bold) }
        Text("Preferencias", color = Color.White, fontSize = 28.sp)
        Text(
            if (systemNotificationsEnabled) "Avisos del sistema habilitados" else "Los avisos del sistema están desactivados",
            color = slate,
        )
        Text(
            if (mobileRegistered) "Móvil registrado para avisos" else "Registro del móvil pendiente",
            color = slate,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on. Older devices get just
        // the settings button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !systemNotificationsEnabled) {
            TextButton(
                onClick = {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
            ) { Text("Permitir avisos del sistema", color = sky, fontWeight = FontWeight.Bold) }
        }
        // This opens the app's notification settings page. The resume effect above picks up any
        // change when the user comes back.
        TextButton(
            onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
            },
        ) { Text("Abrir configuración del sistema", color = sky, fontWeight = FontWeight.Bold) }
        // Lets the user retry registration by hand while no binding is stored. The preference
        // listener clears this button once a binding is written.
        if (!mobileRegistered) {
            TextButton(onClick = { PushRegistration.schedule(context) }) {
                Text("Volver a intentar registro", color = sky, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(24.dp))

        // Null preferences mean nothing has loaded yet or the load failed. The retry button is
        // hidden while a request is running.
        if (state.preferences == null) {
            if (!state.loading) {
                TextButton(onClick = load) { Text("Reintentar carga", color = sky, fontWeight = FontWeight.Bold) }
            }
        } else {
            PreferenceToggle(
                label = "Notificaciones de acceso",
                checked = accessNotification.value,
                enabled = !state.loading,
                onCheckedChange = { accessNotification.value = it },
            )
            PreferenceToggle(
                label = "Comunicaciones por correo",
                checked = emailOffers.value,
                enabled = !state.loading,
                onCheckedChange = { emailOffers.value = it },
            )
            Spacer(Modifier.height(24.dp))
            // Sends both toggle values together from local state. The server result then comes
            // back through `state.preferences` and resets the toggles.
            Button(
                onClick = { save(UserPreferences(accessNotification.value, emailOffers.value)) },
                enabled = !state.loading,
            ) { Text("Guardar preferencias") }
        }

        // The spinner and message sit under both branches, so they appear whether or not
        // preferences have loaded.
        if (state.loading) CircularProgressIndicator()
        state.message?.let { Text(it, color = slate, modifier = Modifier.padding(top = 16.dp)) }
    }
}

/**
 * A stateless row. The caller owns `checked` and must update it in `onCheckedChange`, or the
 * switch will not move. The label's weight fills the remaining width, which pins the switch to the
 * end.
 */
@Composable
private fun PreferenceToggle(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
