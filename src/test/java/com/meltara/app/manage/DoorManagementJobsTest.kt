/*
 * Drives the door details screen end to end with Compose under Robolectric, signed in to the
 * in-process backend that AppDriver holds. Details is a lazy list, so rows are reached by
 * scrolling to them. A management request and the reload after it count as finished once a panel
 * button is enabled again. Assertions check both what the screen composes and the backend's own
 * records of invitations and door photos, so each action is verified on both sides.
 */
package com.meltara.app.manage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.meltara.app.AppDriver
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class DoorManagementJobsTest {
    /**
     * The empty rule starts no activity itself; app.launch() in manageMainDoor does.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    /** Opens door 1's details as Marta, the parking's manager. */
    private fun manageMainDoor() = app.launch().signIn("gestora@meltara.test", "gestora1234", "Marta").click("Detalles y administración")

    /** Details is a lazy list: rows below the fold are composed only once scrolled to. */
    private fun tap(text: String) = app.scrollTo(text).performClick().let { app }

    /** A button on the card of [email], its sibling in the card. */
    private fun cardButton(email: String, label: String) = app.scrollTo(email).let {
        // Matches the label only on a node whose parent also has a child with the email, so in a
        // list of several cards the right card's button is clicked.
        compose.onNode(hasText(label) and hasParent(hasAnyChild(hasText(email)))).performScrollTo().performClick()
    }

    /** Waits for the panel's request to end: its [button] is enabled again once the list reloaded. */
    private fun settled(button: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(button) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Sends back through the activity's dispatcher, the path a system back press takes to the
     * panels.
     */
    private fun back() = app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Matches the image by content description, so it passes whether the photo came from the
     * network or from the disk cache.
     */
    private fun waitForPhoto() =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Foto de Puerta principal").fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun detailsShowDeviceDataOnlyToTheManager() {
        manageMainDoor()
        app.waitFor("Puerta principal")
        app.waitFor("Parking Centro")
        // scrollTo fails when a text is never composed, so each call asserts that the manager sees
        // that row.
        for (text in listOf("Calle Mayor 1, 28013 Madrid", "Entrada de vehículos", "Serie: 1A2B3C4D")) app.scrollTo(text)
        // Signs out, so the same details can be opened as a user who does not manage the door.
        app.click("Volver a mis accesos").click("Cerrar sesión")
        // That user's button reads only "Detalles".
        app.signIn("usuario@meltara.test", "usuario1234", "Pablo").click("Detalles").let { app.scrollTo("Entrada de vehículos") }
        // Scrolled to the list's end: no device data nor management buttons were composed on the way.
        val history = app.scrollTo("Ver historial")
        // The sum is zero only if none of the three appears.
        assertEquals(0, app.count("Dispositivo Bluetooth") + app.count("Serie: 1A2B3C4D") + app.count("Ver usuarios"))
        // From this user's details, the history button leads to their own accesses, not to the
        // door's full history.
        history.performClick()
        app.waitFor("Mis accesos")
    }

    @Test
    fun historyPagesAndBackReturnsPanelByPanel() {
        manageMainDoor().let { tap("Ver historial") }.waitFor("Historial completo")
        // Newest first, 25 a page: the oldest of the 30 seeded openings comes only with page 2.
        app.waitFor("02/11/2026 13:30")
        // Loading more fetches page 2; settled then waits until the refresh button is enabled
        // again.
        app.scrollTo("Cargar más").performClick()
        settled("Actualizar")
        app.scrollTo("01/11/2026 08:30")
        // Once the last page is loaded, the load-more button is gone.
        assertEquals(0, app.count("Cargar más"))
        // The first back returns from history to details, and the second from details to the home
        // screen.
        back()
        app.scrollTo("Ver historial")
        back()
        app.waitFor("Hola, Marta")
    }

    @Test
    fun aUserIsRemovedFromTheDoorAfterConfirmation() {
        manageMainDoor().let { tap("Ver usuarios") }.waitFor("usuario@meltara.test")
        // The first click opens a confirmation; only the dialog's "Eliminar" performs the removal.
        app.click("Eliminar de esta puerta").click("Eliminar")
        app.waitFor("Acceso del usuario revocado para esta puerta.")
        settled("Actualizar usuarios")
        assertEquals(0, app.count("usuario@meltara.test"))
        // The backend marks the invitation revoked instead of deleting it.
        assertNotNull(app.backend.invitations.single { it.email == "usuario@meltara.test" }.revokedAt)
    }

    @Test
    fun invitationsAreCreatedEditedExtendedAndRevoked() {
        // Extending needs an end date: Pablo's is given one on the server, so the editor's picker dialogs are not needed.
        val pablos = app.backend.invitations.single { it.email == "usuario@meltara.test" }
        pablos.endsAt = "2030-01-10T09:00:00Z"
        manageMainDoor().let { tap("Ver invitaciones") }.waitFor("Estado: Asignada")
        // An address without @ is rejected before any request is made.
        app.click("Crear invitación").type("Correo del invitado", "ana.meltara.test").click("Guardar y crear una nueva QR")
        app.waitFor("Introduce un correo válido.")
        // Surrounding spaces are trimmed and the address is lowercased, which the next scrollTo
        // and the single() lookup depend on.
        app.type("Correo del invitado", " Ana@Meltara.test ").click("Guardar y crear una nueva QR").waitFor("Invitación guardada.")
        settled("Crear invitación")
        app.scrollTo("ana@meltara.test")
        // Kept by reference, so the later edit can be checked on this very record.
        val created = app.backend.invitations.single { it.email == "ana@meltara.test" }
        // Editing must update Ana's invitation, not create another.
        cardButton("ana@meltara.test", "Editar invitación")
        app.type("Correo del invitado", "eva@meltara.test").click("Guardar y crear una nueva QR").waitFor("Invitación guardada.")
        settled("Crear invitación")
        app.scrollTo("eva@meltara.test")
        // The same record now carries the new address and the count stays at two, so the edit
        // added no invitation.
        assertEquals("eva@meltara.test", created.email)
        assertEquals(2, app.backend.invitations.size)
        cardButton("usuario@meltara.test", "Ampliar 30 días")
        settled("Crear invitación")
        // The end moved 30 days later at the same UTC time.
        assertEquals("2030-02-09T09:00:00Z", pablos.endsAt)
        // The card shows the end in local time, an hour ahead of the stored UTC value, and shows
        // no start.
        app.scrollTo("Desde: Sin límite · Hasta: 09/02/2030 10:00")
        cardButton("eva@meltara.test", "Eliminar acceso")
        // Restricted to clickable nodes, so the dialog's confirm button is chosen over any other
        // node with this text.
        compose.onNode(hasText("Eliminar invitación") and hasClickAction()).performClick()
        app.waitFor("Estado: Revocada")
        assertNotNull(created.revokedAt)
        // Revoking the edited invitation leaves the other one untouched.
        assertNull(pablos.revokedAt)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedPhotoIsUploadedCachedAndRemoved() {
        // The picker's pick, a small JPEG served by a document provider's content Uri.
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A content Uri of the kind a document picker returns; the resolver shadow below serves
        // bytes for it.
        val picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        // A 64x48 bitmap compressed as JPEG at quality 90, so upload and decoding handle real
        // image data.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(context.contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg.toByteArray()))
        manageMainDoor().waitFor("Sin foto de la puerta")
        app.click("Añadir foto")
        app.scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            assertEquals("image/*", started.intent.type)
            // Delivers RESULT_OK with the picked Uri as data, as a picker would.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        app.waitFor("Quitar foto")
        app.waitFor("Cambiar foto")
        val door = app.backend.doors.first { it.id == 1L }
        // The backend's photoVersion must equal the lowercase hex SHA-256 of the stored bytes.
        val sha = MessageDigest.getInstance("SHA-256").digest(door.photo!!).joinToString("") { "%02x".format(it) }
        assertEquals(sha, door.photoVersion)
        waitForPhoto()
        val cache = File(context.cacheDir, "door-photos")
        // Displaying the photo wrote exactly one file to the photo cache directory.
        assertEquals(1, cache.listFiles()!!.size)
        // The backend no longer serves it: the home card's new composition can only show it from the disk cache.
        door.photo = null
        app.click("Volver a mis accesos").waitFor("Hola, Marta")
        waitForPhoto()
        // Removal asks for confirmation; afterwards the version is cleared on the backend and the
        // cached file is deleted.
        app.click("Detalles y administración").click("Quitar foto").click("Quitar").waitFor("Añadir foto")
        assertNull(door.photoVersion)
        assertEquals(0, cache.listFiles()!!.size)
    }
}
