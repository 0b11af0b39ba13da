/*
 * Runs PushRegistrationWorker directly, outside WorkManager scheduling, against the Backend
 * listening on the app's API port. signIn logs in through AuthRepository and binds the phone, and
 * runWorker starts the worker and pumps the main looper until its future completes. One test
 * checks that a successful run leaves exactly one device on the backend. That device's user,
 * token, installation and generation must match the phone's stored values, and the phone must keep
 * its binding id. The other test swaps the backend for a bare HTTP server and maps each
 * registration status to the worker's result.
 */
package com.meltara.app.push

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.meltara.app.data.api.ApiClientFactory
import com.meltara.app.data.auth.AuthRepository
import com.meltara.app.data.events.PushRegistration
import com.meltara.app.data.events.PushRegistrationWorker
import com.meltara.app.data.session.EncryptedSessionStore
import com.meltara.stubs.Backend
import com.meltara.stubs.Phone
import kotlinx.coroutines.runBlocking
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushRegistrationWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun prepare() {
        Phone.prepare()
        // A test WorkManager holds bind's scheduled run, so only the worker under test calls out.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    private fun signIn(): Long {
        val store = EncryptedSessionStore(context)
        // login is a suspend call, hence runBlocking. The backend answers 422 for unknown
        // credentials and 403 for an unverified address, so this account must be seeded and
        // verified.
        val user = runBlocking { AuthRepository(ApiClientFactory.createAuthApi(store), store).login("usuario@meltara.test", "usuario1234", "phone") }
        PushRegistration.bind(context, user.id)
        return user.id
    }

    private fun runWorker(): Result {
        // startWork only hands back a future, and the result is read once that future is done.
        val result = TestListenableWorkerBuilder<PushRegistrationWorker>(context).build().startWork()
        // The token's listener runs on the main thread, as on a phone, so that looper keeps turning.
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep between idles lets the worker's calls on other threads progress
            // without a busy spin.
            Thread.sleep(10)
        }
        return result.get()
    }

    @Test
    fun registersThePushTokenAndKeepsTheBinding() {
        val backend = Backend.fresh()
        val userId = signIn()
        assertEquals(Result.success(), runWorker())
        val preferences = PushRegistration.preferences(context)
        val device = backend.pushDevices.single()
        assertEquals(userId, device.userId)
        // The device must hold the token FirebaseMessaging hands out in this process, not just any
        // token.
        assertEquals(FirebaseMessaging.getInstance().token.result, device.token)
        assertEquals(preferences.getString("installation", null), device.installation)
        assertEquals(preferences.getLong("generation", 0), device.generation)
        assertEquals(device.bindingId, preferences.getString("binding", null))
        assertTrue(preferences.getBoolean("enabled", false))
    }

    @Test
    fun refusalsFailAndServerErrorsRetry() {
        Backend.fresh()
        signIn()
        // This test answers the registration itself, with each status in turn.
        Backend.stopAll()
        var registerStatus = 200
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", Backend.appPort()), 0).apply {
            createContext("/api/v1/") { exchange ->
                val (status, body) = if (exchange.requestURI.path.endsWith("preferences")) 200 to """{"data":{"access_notification":true,"email_offers":false}}""" else registerStatus to "{}"
                exchange.sendResponseHeaders(status, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        // 401, 403, 409 and 422 must end in failure, which WorkManager does not run again, while
        // 500 must ask for a retry.
        for ((status, expected) in listOf(401, 403, 409, 422).map { it to Result.failure() } + (500 to Result.retry())) {
            registerStatus = status
            assertEquals("HTTP $status", expected, runWorker())
        }
        server.stop(0)
    }
}
