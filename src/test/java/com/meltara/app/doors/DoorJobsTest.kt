package com.meltara.app.doors

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonArray
import com.meltara.app.AppDriver
import com.meltara.app.data.api.ApiClientFactory
import com.meltara.app.data.auth.AuthRepository
import com.meltara.app.data.events.AccessEventQueue
import com.meltara.app.data.session.EncryptedSessionStore
import com.meltara.stubs.Backend
import com.meltara.stubs.ParkingDoorStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DoorJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val opened = "Puerta abierta correctamente."

    /** One frame: the hold's delay(16) runs on the compose clock, its elapsedRealtime and the opener's timers on the looper's. */
    private fun tick() {
        compose.mainClock.advanceTimeBy(16)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /** Keeps both clocks moving until the text shows; network answers arrive in real time. */
    private fun until(text: String) {
        val end = System.nanoTime() + 30_000_000_000
        while (app.count(text) == 0) {
            check(System.nanoTime() < end) { "\"$text\" never showed" }
            tick()
        }
    }

    private fun button() = compose.onNodeWithContentDescription("Abrir Puerta principal por Bluetooth")

    /**
     * A finger on the door's button for [millis] of the phone's clock, which the hold reads. Ticks
     * move that clock by more than their 16 ms, so the hold is timed on it.
     */
    private fun hold(millis: Long = 3_100) {
        button().performTouchInput { down(center) }
        val start = SystemClock.elapsedRealtime()
        while (SystemClock.elapsedRealtime() - start < millis) tick()
        button().performTouchInput { up() }
    }

    private fun signInPablo() = app.launch().signIn("usuario@meltara.test", "usuario1234", "Pablo").waitFor("Puerta principal")

    private fun doorInRange() = ParkingDoorStandIn.run { bluetooth(on = true); grantPermissions(); place("1A2B3C4D", "00112233445566778899") }

    @Test
    fun theListRefreshesAndAnAccountWithoutDoorsSeesTheEmptyState() {
        signInPablo()
        // The manager invites Pablo to the second door too; the list shows it only after a refresh.
        synchronized(app.backend) { app.backend.invitations += Backend.Invitation(900, 2, "usuario@meltara.test", null, null, JsonArray()).apply { userId = 2 } }
        app.click("Actualizar accesos").scrollTo("Puerta peatonal")
        // A verified account that nobody has invited yet.
        synchronized(app.backend) { app.backend.users += Backend.User(50, "Lucía", "Prieto", "lucia@meltara.test", "lucia12345", "2026-01-01T00:00:00Z", emptySet()) }
        app.click("Cerrar sesión").signIn("lucia@meltara.test", "lucia12345", "Lucía").waitFor("Aún no tienes accesos")
    }

    @Test
    fun aFailedLoadWithoutCacheOffersRetry() {
        // A session stored by an earlier run; the phone has no list cached yet.
        val session = { EncryptedSessionStore(context).let { runBlocking { AuthRepository(ApiClientFactory.createAuthApi(it), it).login("usuario@meltara.test", "usuario1234", "phone") } } }
        session()
        Backend.stopAll()
        app.launch().waitFor("No pudimos cargar tus accesos")
        app.waitFor("No hemos podido actualizar tus accesos.")
        // The server is back, reseeded, so the phone's session is made anew before the retry.
        Backend.fresh()
        session()
        app.click("Reintentar").waitFor("Puerta principal")
    }

    @Test
    fun holdingThreeSecondsOpensTheDoor() {
        val door = doorInRange()
        signInPablo()
        // Released before 3 s, the hold starts no opening: the button asks for a new hold.
        hold(2_800)
        tick()
        button().assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Mantén pulsado 3 segundos para abrir"))
        hold()
        until(opened)
        assertEquals(listOf(0x80, 0x00), door.pulses)
    }

    @Test
    fun eachFailureHasItsMessage() {
        ParkingDoorStandIn.bluetooth(on = true)
        signInPablo()
        hold()
        // The permission prompt is answered "deny" by the user.
        app.scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        until("Permiso Bluetooth denegado. Puedes habilitarlo en los ajustes de la aplicación.")
        ParkingDoorStandIn.grantPermissions()
        ParkingDoorStandIn.bluetooth(on = false)
        hold()
        until("Activa Bluetooth para abrir la puerta.")
        // On, but no door answers within the 20 s scan.
        ParkingDoorStandIn.bluetooth(on = true)
        hold()
        until("No encontramos la puerta. Acércate e inténtalo de nuevo.")
    }

    @Test
    fun offlineTheCachedListAndConfigurationStillOpen() {
        val door = doorInRange()
        signInPablo()
        hold()
        until(opened)
        Backend.stopAll()
        app.scenario.close()
        app.launch().waitFor("Puerta principal")
        hold()
        until(opened)
        assertEquals(listOf(0x80, 0x00, 0x80, 0x00), door.pulses)
    }

    @Test
    fun theOpeningIsSentByTheSyncJob() {
        // Robolectric reports no network to WorkManager: the test driver meets its constraint instead.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        doorInRange()
        signInPablo()
        hold()
        until(opened)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("meltara-access-event-sync").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        val end = System.nanoTime() + 10_000_000_000
        while (!WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state.isFinished && System.nanoTime() < end) Thread.sleep(20)
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state)
        assertTrue(app.backend.events.any { it.doorId == 1L && it.userId == 2L && it.clientEventId != null })
        assertEquals(emptyList<Any>(), AccessEventQueue(context).pending())
    }
}
