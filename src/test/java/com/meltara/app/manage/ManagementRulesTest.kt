/*
 * Checks door management rules under Robolectric: the photo repository's size, dimension and
 * disk-budget limits, its cache file naming, and what it drops or cancels. It also checks how
 * DoorsViewModel runs one management request at a time and turns failures into messages. APIs come
 * from fake, whose lambda answers each call; tests return a body, throw, or return
 * COROUTINE_SUSPENDED to leave a call pending. Native graphics mode lets real PNGs be encoded and
 * decoded.
 */
package com.meltara.app.manage

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.meltara.app.bluetooth.DoorOpener
import com.meltara.app.data.api.AccessEventApi
import com.meltara.app.data.api.DoorApi
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.api.InvitationDto
import com.meltara.app.data.api.ParkingSummaryDto
import com.meltara.app.data.doors.DoorPhotoRepository
import com.meltara.app.data.doors.DoorRepository
import com.meltara.app.data.doors.EncryptedDoorCache
import com.meltara.app.data.doors.doorPhotoCacheKey
import com.meltara.app.data.events.AccessEventQueue
import com.meltara.app.data.events.AccessEventRepository
import com.meltara.app.data.session.SessionStore
import com.meltara.app.fake
import com.meltara.app.http
import com.meltara.app.ui.doors.DoorPanel
import com.meltara.app.ui.doors.DoorsViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ManagementRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val cache = File(context.cacheDir, "door-photos")
    /**
     * A well-formed version: 64 lowercase hex characters, the length of a SHA-256 digest in hex.
     */
    private val version = "ab".repeat(32)
    /**
     * Door 1 can be managed and has a photo version, so the repository loads its photo.
     */
    private val door = DoorDto(1, "Puerta", null, false, ParkingSummaryDto(1, "Parking", null, "Europe/Madrid"), canManage = true, photoVersion = version)
    /**
     * The session's token is "token", which the cache key hashes.
     */
    private val session = fake<SessionStore> { "token" }

    /** A fake whose every call runs [call]: it answers, throws, or never returns. */
    private fun png(width: Int, height: Int) =
        ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray().toResponseBody()

    /**
     * runCatching keeps the failure, so each test can assert on its type or message.
     */
    private fun load(photos: DoorPhotoRepository) = runCatching { runBlocking { photos.load(door) } }

    /** Loads through a fresh repository whose API answers [photo]. */
    private fun load(photo: () -> Any?) = load(DoorPhotoRepository(context, fake(photo), session))

    /**
     * Sorted names in the cache directory, or an empty list when the directory does not exist.
     */
    private fun cached() = cache.listFiles().orEmpty().map(File::getName).sorted()

    /**
     * Drains queued main-looper work, so requests launched by the view model have run before the
     * asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun photosTooLargeOrTooWideAreRejectedAndNotCached() {
        // One byte over 5 MiB is rejected by size.
        assertEquals("Photo exceeds size limit", load { ByteArray(5 * 1024 * 1024 + 1).toResponseBody() }.exceptionOrNull()?.message)
        // 4097 pixels on either side is over the 4096 limit.
        for ((width, height) in listOf(4097 to 1, 1 to 4097)) assertEquals("Invalid photo dimensions", load { png(width, height) }.exceptionOrNull()?.message)
        assertEquals(emptyList<String>(), cached())
        // The largest allowed side loads, downsampled for the screen.
        assertEquals(1024, load { png(4096, 1) }.getOrThrow()!!.width)
        // Only the accepted photo was written to disk.
        assertEquals(1, cached().size)
    }

    @Test
    fun theCacheKeyHidesTheAccountAndTakesOnlyValidParts() {
        // The hash is the hex SHA-256 of the token and version joined by a colon, so the file name
        // reveals neither.
        val hash = MessageDigest.getInstance("SHA-256").digest("token:$version".toByteArray()).joinToString("") { "%02x".format(it) }
        // The name is the door id, a dash, the hash and ".photo".
        assertEquals("12-$hash.photo", doorPhotoCacheKey(12, version, "token"))
        // Rejected: id 0, uppercase hex, 63 characters, and a "../" prefix that keeps the length
        // at 64.
        for ((id, bad) in listOf(0L to version, 1L to version.uppercase(), 1L to version.drop(1), 1L to "../" + version.drop(3))) {
            assertTrue(bad, runCatching { doorPhotoCacheKey(id, bad, "token") }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun overFiftyMegabytesTheOldestFilesGoFirst() {
        cache.mkdirs()
        for ((n, name) in listOf("2-old.photo", "2-mid.photo", "2-new.photo").withIndex()) {
            // Three 20 MiB files make 60 MiB, over the 50 MiB budget.
            RandomAccessFile(File(cache, name), "rw").use { it.setLength(20L * 1024 * 1024) }
            // Modification times rise, so "old" is the oldest and "new" the newest.
            File(cache, name).setLastModified(1_000_000L * (n + 1))
        }
        load { png(8, 8) }.getOrThrow()
        // Caching the new photo evicts only the oldest file, leaving 40 MiB plus the small new
        // file.
        assertEquals(listOf(doorPhotoCacheKey(1, version, "token"), "2-mid.photo", "2-new.photo"), cached())
    }

    @Test
    fun deniedOrMissingPhotosDropOnlyThatDoorsCachedFiles() {
        // 401, 403 and 404 delete door 1's files; 500 keeps them.
        for ((status, dropped) in listOf(401 to true, 403 to true, 404 to true, 500 to false)) {
            cache.mkdirs()
            // "12-a.photo" starts with the digit 1 but belongs to door 12, so it must survive the
            // drop for door 1.
            val files = listOf("1-a.photo", "12-a.photo").onEach { File(cache, it).writeText("x") }
            assertTrue(load { throw http(status) }.exceptionOrNull() is HttpException)
            assertEquals("status $status", if (dropped) files.drop(1) else files, cached())
            // Reset, so each status starts from the same two files.
            cache.deleteRecursively()
        }
    }

    @Test
    fun aClearDuringALoadCancelsItAndCachesNothing() {
        lateinit var repository: DoorPhotoRepository
        // The account is cleared (sign-out) while the photo downloads.
        repository = DoorPhotoRepository(context, fake { repository.clear(); png(8, 8) }, session)
        // The load ends with CancellationException instead of a bitmap.
        assertTrue(load(repository).exceptionOrNull() is CancellationException)
        assertEquals(emptyList<String>(), cached())
    }

    /**
     * The same API serves doors and photos, the opener and event API answer null, and door 1's
     * details are opened.
     */
    private fun viewModel(api: DoorApi) = DoorsViewModel(
        DoorRepository(api, EncryptedDoorCache(context)), fake<DoorOpener> { null },
        AccessEventRepository(context, fake<AccessEventApi> { null }, AccessEventQueue(context)), DoorPhotoRepository(context, api, session),
    ).apply { showDetails(door) }

    @Test
    fun managementRunsOneRequestAtATime() {
        var calls = 0
        // Each call counts itself and stays suspended, so the first request never finishes.
        val viewModel = viewModel(fake { calls++; COROUTINE_SUSPENDED })
        val invitation = InvitationDto(5, 1, "ana@meltara.test", null, "2030-01-10T09:00:00Z", null, null, emptyList())
        viewModel.loadUsers()
        viewModel.loadDoorHistory()
        viewModel.extendInvitation(invitation)
        // Neither the editor nor back leaves the panel while the request runs.
        viewModel.editInvitation(invitation)
        viewModel.managementBack()
        idle()
        // Only loadUsers reached the API; the calls after it were ignored while it ran.
        assertEquals(1, calls)
        // The panel and door are unchanged, so neither the editor nor back took effect.
        assertEquals(DoorPanel.Details, viewModel.management.value.panel)
        assertEquals(door, viewModel.management.value.door)
        // Clearing the account cancels it, so the next request goes through.
        viewModel.clear()
        viewModel.showDetails(door)
        viewModel.loadUsers()
        idle()
        // After clear, the new loadUsers reached the API.
        assertEquals(2, calls)
    }

    @Test
    fun failuresBecomeTheFieldErrorTheStatusOrTheConnectionMessage() {
        var failure: Exception = IOException()
        // The fake throws whichever failure is current, and messageFor swaps it before each load.
        val viewModel = viewModel(fake { throw failure })
        fun messageFor(error: Exception): String? {
            failure = error
            viewModel.loadUsers()
            idle()
            return viewModel.management.value.message
        }
        // A 422 carrying field errors shows the recipient_email message, not the top-level one.
        assertEquals("El correo no es válido.", messageFor(http(422, """{"message":"Datos no válidos.","errors":{"recipient_email":["El correo no es válido."]}}""")))
        // A body that is not JSON falls back to a generic text that includes the status code.
        assertEquals("No se ha podido completar la operación (500). Actualiza tus accesos y comprueba tus permisos.", messageFor(http(500, "<html>")))
        // An IOException is reported as the connection message.
        assertEquals("No podemos conectar con Meltara. Esta operación necesita conexión.", messageFor(IOException("offline")))
    }
}
