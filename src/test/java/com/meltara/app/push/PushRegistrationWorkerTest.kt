package com.meltara.app.push

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.meltara.app.data.events.PushRegistration
import com.meltara.app.data.events.PushRegistrationWorker
import com.meltara.app.data.session.EncryptedSessionStore
import com.meltara.stubs.ManifestProviders
import com.meltara.stubs.Phone
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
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
    private val registrations = CopyOnWriteArrayList<String>()
    @Volatile private var registerStatus = 200
    // The backend on the address the -Plocal build calls.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18480), 0).apply {
        createContext("/api/v1/") { exchange ->
            val (status, body) = when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
                "GET /api/v1/me/preferences" -> 200 to """{"data":{"access_notification":true,"email_offers":false}}"""
                "PUT /api/v1/me/push-device" -> {
                    registrations += exchange.requestBody.reader().readText()
                    registerStatus to """{"data":{"binding_id":"b-1","registered":true}}"""
                }
                else -> 404 to "{}"
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    @Before
    fun signIn() {
        Phone.prepare()
        ManifestProviders.start()
        // A test WorkManager holds bind's scheduled run, so only the worker under test calls out.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        server.start()
        EncryptedSessionStore(context).saveAccessToken("session-1")
        PushRegistration.bind(context, userId = 1)
    }

    @After
    fun stopServer() = server.stop(0)

    private fun runWorker(): Result {
        val result = TestListenableWorkerBuilder<PushRegistrationWorker>(context).build().startWork()
        // The token's listener runs on the main thread, as on a phone, so that looper keeps turning.
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result.get()
    }

    @Test
    fun registersThePushTokenAndKeepsTheBinding() {
        assertEquals(Result.success(), runWorker())
        val preferences = PushRegistration.preferences(context)
        val sent = JSONObject(registrations.single())
        assertEquals(FirebaseMessaging.getInstance().token.result, sent.getString("token"))
        assertEquals(preferences.getString("installation", null), sent.getString("installation_id"))
        assertEquals(preferences.getLong("generation", 0), sent.getLong("generation"))
        assertEquals("b-1", preferences.getString("binding", null))
        assertTrue(preferences.getBoolean("enabled", false))
    }

    @Test
    fun refusalsFailAndServerErrorsRetry() {
        for ((status, expected) in listOf(401, 403, 409, 422).map { it to Result.failure() } + (500 to Result.retry())) {
            registerStatus = status
            assertEquals("HTTP $status", expected, runWorker())
        }
    }
}
