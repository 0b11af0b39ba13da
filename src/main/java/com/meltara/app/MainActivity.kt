/*
 * Wires the app's single activity. On first use it builds the event queue and the door, photo,
 * event and auth repositories, all sharing one encrypted session store, and hands them to the auth
 * and doors view models. A denied door session clears photos, the push account and the session,
 * then resets the doors screen and shows login. Logout clears photos, the push account, doors
 * state, pending events and the door cache. Incoming meltara links, at launch or while running,
 * are routed to the auth view model.
 */
package com.meltara.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.meltara.app.bluetooth.AndroidParkingDoorOpener
import com.meltara.app.data.api.ApiClientFactory
import com.meltara.app.data.auth.AuthRepository
import com.meltara.app.data.doors.DoorPhotoRepository
import com.meltara.app.data.doors.DoorRepository
import com.meltara.app.data.doors.EncryptedDoorCache
import com.meltara.app.data.events.AccessEventQueue
import com.meltara.app.data.events.AccessEventRepository
import com.meltara.app.data.events.PushRegistration
import com.meltara.app.data.session.EncryptedSessionStore
import com.meltara.app.ui.auth.AuthApp
import com.meltara.app.ui.auth.AuthScreen
import com.meltara.app.ui.auth.AuthViewModel
import com.meltara.app.ui.doors.DoorsViewModel
import com.meltara.app.ui.theme.MeltaraTheme

class MainActivity : ComponentActivity() {
  /**
   * Every API client below is built from this store, and hasSession treats a null or blank access
   * token as signed out.
   */
  private val sessionStore by lazy { EncryptedSessionStore(applicationContext) }
  private val eventQueue by lazy { AccessEventQueue(applicationContext) }
  private val photoRepository by lazy {
    DoorPhotoRepository(applicationContext, ApiClientFactory.createDoorApi(sessionStore), sessionStore)
  }
  private val eventRepository by lazy {
    AccessEventRepository(applicationContext, ApiClientFactory.createAccessEventApi(sessionStore), eventQueue)
  }
  private val doorRepository by lazy {
    DoorRepository(
      api = ApiClientFactory.createDoorApi(sessionStore),
      cache = EncryptedDoorCache(applicationContext),
      hasSession = { !sessionStore.accessToken().isNullOrBlank() },
      onSessionDenied = {
        photoRepository.clear()
        PushRegistration.clearLocalAccount(applicationContext)
        sessionStore.clear()
        runOnUiThread {
          doorsViewModel.clear()
          viewModel.navigate(AuthScreen.Login)
        }
      },
    )
  }
  private val authRepository by lazy {
    AuthRepository(
      api = ApiClientFactory.createAuthApi(sessionStore),
      sessionStore = sessionStore,
      onLogout = {
        photoRepository.clear()
        PushRegistration.clearLocalAccount(applicationContext)
        doorsViewModel.clear()
        eventRepository.discardPendingEvents()
        doorRepository.clearCache()
      },
    )
  }
  /**
   * The factory is used only when the view model is first requested, here by handleDeepLink or
   * setContent in onCreate, so authRepository is built no earlier.
   */
  private val viewModel: AuthViewModel by viewModels {
    AuthViewModel.Factory(repository = authRepository)
  }
  private val doorsViewModel: DoorsViewModel by viewModels {
    DoorsViewModel.Factory(
      repository = doorRepository,
      opener = AndroidParkingDoorOpener(applicationContext),
      events = eventRepository,
      photos = photoRepository,
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    handleDeepLink(intent)
    setContent {
      MeltaraTheme {
        AuthApp(
          viewModel = viewModel,
          doorsViewModel = doorsViewModel,
          deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        )
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls return this newest intent rather than the launch one.
    setIntent(intent)
    handleDeepLink(intent)
  }

  private fun handleDeepLink(intent: Intent?) {
    // Intents without a data URI, and URIs with any other scheme or host, are ignored.
    val data = intent?.data ?: return
    when {
      data.scheme == "meltara" && data.host == "email-verified" ->
        viewModel.returnFromEmailVerification()
      data.scheme == "meltara" && data.host == "reset-password" ->
        viewModel.openResetPassword(
          email = data.getQueryParameter("email"),
          token = data.getQueryParameter("token"),
        )
    }
  }
}
