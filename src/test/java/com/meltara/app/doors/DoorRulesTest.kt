/*
 * Exercises the door data layer under Robolectric: the encrypted door cache, the repository that
 * falls back on it when the network fails, the persistent access-event queue, and the worker that
 * flushes that queue. Most tests build their APIs from a dynamic proxy, so each repository call
 * can be given an exact answer or exception with no server. The sync worker test is the exception:
 * it serves real HTTP on the backend's app port after stopping the backend. The cache and queue
 * fields are built per test instance from the application context, after Phone.prepare() has run.
 */
package com.meltara.app.doors

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.meltara.app.data.api.AccessEventApi
import com.meltara.app.data.api.AccessEventDto
import com.meltara.app.data.api.ApiEnvelope
import com.meltara.app.data.api.BluetoothConfigurationDto
import com.meltara.app.data.api.DoorApi
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.api.ParkingSummaryDto
import com.meltara.app.data.api.PendingAccessEventDto
import com.meltara.app.data.api.SyncAccessEventsRequest
import com.meltara.app.data.doors.DoorRepository
import com.meltara.app.data.doors.EncryptedDoorCache
import com.meltara.app.data.events.AccessEventQueue
import com.meltara.app.data.events.AccessEventRepository
import com.meltara.app.data.events.AccessEventSyncWorker
import com.meltara.app.data.session.EncryptedSessionStore
import com.meltara.app.http
import com.meltara.stubs.AndroidKeyStoreStandIn
import com.meltara.stubs.Backend
import com.meltara.stubs.Phone
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Instant
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class DoorRulesTest {
    /**
     * Phone.prepare() runs inside also, so it happens before cache and queue below are
     * constructed; Kotlin runs property initialisers in declaration order.
     */
    private val context: Context = ApplicationProvider.getApplicationContext<Context>().also { Phone.prepare() }
    private val cache = EncryptedDoorCache(context)
    private val queue = AccessEventQueue(context)

    /**
     * Doors default to opening by Bluetooth; passing false is what makes the cache drop that
     * door's saved configuration in the TTL test.
     */
    private fun door(id: Long, bluetooth: Boolean = true) = DoorDto(id, "Puerta $id", null, bluetooth, ParkingSummaryDto(1, "Parking Centro", null))
    private fun configuration(doorId: Long) = BluetoothConfigurationDto(doorId, doorId, "1A2B3C4D", "00112233445566778899", "parkingdoor")
    /**
     * Events all share door 1 and differ only by client id and ISO-8601 time, the two things the
     * queue test orders and de-duplicates by.
     */
    private fun event(id: String, at: String) = PendingAccessEventDto(id, 1, at)

    /**
     * A Retrofit interface whose every call ends with [answer]'s result. It suspends first, as
     * Retrofit does, so an IOException reaches the caller as itself, not wrapped by the proxy.
     */
    private inline fun <reified T> api(crossinline answer: (Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, args ->
            @Suppress("UNCHECKED_CAST")
            (args.last() as Continuation<Any?>).intercepted().resumeWith(runCatching { answer(args) })
            // Returning the suspension marker makes the suspending caller wait; the answer, or the
            // exception captured by runCatching, then arrives through the intercepted
            // continuation's resumeWith.
            COROUTINE_SUSPENDED
        } as T

    @Test
    fun offlineTheCachedDoorsServeOnlyWhileASessionExists() {
        // Every DoorApi call fails as if the network were unreachable.
        val offline = api<DoorApi> { throw IOException("offline") }
        cache.replaceDoors(listOf(door(1)))
        // With a session, the IOException is absorbed and the cached list is returned instead.
        assertEquals(listOf(door(1)), runBlocking { DoorRepository(offline, cache, hasSession = { true }).doors() })
        // Without a session the error propagates and the cache is emptied, which the next
        // assertion checks.
        assertThrows(IOException::class.java) { runBlocking { DoorRepository(offline, cache, hasSession = { false }).doors() } }
        assertEquals(emptyList<DoorDto>(), cache.doors())
        // With a session but nothing cached, the offline error stands.
        assertThrows(IOException::class.java) { runBlocking { DoorRepository(offline, cache, hasSession = { true }).doors() } }
    }

    @Test
    fun refusalsClearTheCacheAndOnlyDenialsEndTheSession() {
        // Each triple is the status, whether the cache ends empty, and how often onSessionDenied
        // fires: 401 and 403 clear and deny, 404 only clears, and 500 keeps the cached doors.
        for ((status, cleared, denied) in listOf(Triple(401, true, 1), Triple(403, true, 1), Triple(404, true, 0), Triple(500, false, 0))) {
            // Refilled every round, because the previous status may have cleared it.
            cache.replaceDoors(listOf(door(1)))
            var denials = 0
            // api's reified type is inferred from DoorRepository's parameter, so it builds a
            // DoorApi here.
            val repository = DoorRepository(api { throw http(status) }, cache, onSessionDenied = { denials++ })
            assertThrows(HttpException::class.java) { runBlocking { repository.doors() } }
            // The status is the assertion message, so a failing round names itself.
            assertEquals("HTTP $status", cleared, cache.doors().isEmpty())
            assertEquals("HTTP $status", denied, denials)
        }
    }

    @Test
    fun configurationsLastUnder24HoursAndOnlyForBluetoothDoors() {
        // Worked limits: saved at 0, a read at ttl - 1 still hits and a read at exactly ttl
        // misses, so an entry lives for the half-open range from save to save + ttl.
        val ttl = EncryptedDoorCache.CREDENTIAL_TTL_MILLIS
        // Both are saved at time 0, so only the doors list decides whether door 2 keeps its
        // configuration.
        cache.saveConfiguration(configuration(1), now = 0)
        cache.saveConfiguration(configuration(2), now = 0)
        // Door 2 no longer opens by Bluetooth: its credentials leave the phone, door 1's stay.
        cache.replaceDoors(listOf(door(1), door(2, bluetooth = false)))
        assertNull(cache.configuration(2, now = 0))
        assertEquals(configuration(1), cache.configuration(1, now = ttl - 1))
        // Exactly at expiry it is gone, for later reads too.
        assertNull(cache.configuration(1, now = ttl))
        // A read back at time 0 still misses, so the expired entry was deleted rather than merely
        // hidden by the clock.
        assertNull(cache.configuration(1, now = 0))
    }

    @Test
    fun aCacheThatNoLongerDecryptsIsWiped() {
        cache.replaceDoors(listOf(door(1)))
        // The key is gone, as after a reinstall.
        AndroidKeyStoreStandIn.clear()
        assertEquals(emptyList<DoorDto>(), cache.doors())
        // The underlying preferences file is emptied too, not just the decoded result.
        assertTrue(context.getSharedPreferences("meltara_door_cache", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun theQueueKeepsEachEventOnceInTimeOrder() {
        // Event b is enqueued first, with a later time than a, and again below with an even later
        // one.
        queue.enqueue(event("b", "2026-11-02T10:00:00Z"))
        queue.enqueue(event("a", "2026-11-01T10:00:00Z"))
        queue.enqueue(event("b", "2026-11-03T10:00:00Z"))
        // The second b is ignored, so the first copy of an id wins, and pending() orders by
        // timestamp, giving a before b.
        assertEquals(listOf(event("a", "2026-11-01T10:00:00Z"), event("b", "2026-11-02T10:00:00Z")), queue.pending())
        // limit takes from the front of that time order.
        assertEquals(listOf("a"), queue.pending(limit = 1).map { it.clientEventId })
        // Ids that are not queued are ignored.
        queue.remove(listOf("a", "unknown"))
        assertEquals(listOf("b"), queue.pending().map { it.clientEventId })
    }

    @Test
    fun flushSendsBatchesOfAHundredAndKeepsTheOneThatFailed() {
        // Creates 230 events at epoch seconds 0 to 229, so their ISO timestamps sort in the same
        // order they were enqueued.
        val fill = { repeat(230) { queue.enqueue(event("e$it", Instant.ofEpochSecond(it.toLong()).toString())) } }
        fill()
        val sizes = mutableListOf<Int>()
        // The fake records the size of each SyncAccessEventsRequest, its first argument, and
        // answers with an empty envelope, which flush takes as a successful send.
        val sent = runBlocking { AccessEventRepository(context, api { sizes += (it[0] as SyncAccessEventsRequest).events.size; ApiEnvelope(emptyList<AccessEventDto>()) }, queue).flush() }
        assertEquals(230, sent)
        // 230 events split into batches of 100, 100 and 30.
        assertEquals(listOf(100, 100, 30), sizes)
        assertEquals(0, queue.pending().size)
        fill()
        var calls = 0
        // The second call throws: the first 100 are sent and removed, while the failing batch and
        // the rest stay queued, 230 - 100 = 130.
        val failing = AccessEventRepository(context, api { if (++calls == 2) throw IOException("offline"); ApiEnvelope(emptyList<AccessEventDto>()) }, queue)
        assertThrows(IOException::class.java) { runBlocking { failing.flush() } }
        // An explicit high limit, so the count covers the whole queue.
        assertEquals(130, queue.pending(limit = 1_000).size)
    }

    @Test
    fun theSyncWorkerFailsWithoutSessionOrOnRefusalAndRetriesOtherwise() {
        queue.enqueue(event("a", "2026-11-01T10:00:00Z"))
        // Each call builds a fresh worker and blocks on startWork's future.
        val run = { TestListenableWorkerBuilder<AccessEventSyncWorker>(context).build().startWork().get() }
        // No access token has been saved yet, so the worker fails instead of retrying.
        assertEquals(Result.failure(), run())
        EncryptedSessionStore(context).saveAccessToken("t")
        // Nobody answers: offline, it retries.
        Backend.stopAll()
        assertEquals(Result.retry(), run())
        // Then this test answers the sync itself, with each status in turn.
        var status = 0
        // Bound on loopback to the backend's app port, so the app's HTTP client reaches this
        // server; the port is free only because stopAll ran above.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", Backend.appPort()), 0).apply {
            // Every path under /api/v1/ answers the current status with an empty data list.
            createContext("/api/v1/") { exchange ->
                val body = """{"data":[]}""".toByteArray()
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // Freed whatever happens, so later tests can start the backend stand-in on the port.
        try {
            // Authentication and validation refusals fail, server errors retry, and only 200
            // succeeds; the handler reads status afresh on each request.
            for ((code, expected) in listOf(401 to Result.failure(), 422 to Result.failure(), 500 to Result.retry(), 503 to Result.retry(), 200 to Result.success())) {
                status = code
                assertEquals("HTTP $code", expected, run())
            }
        } finally {
            server.stop(0)
        }
        // Failed and retried rounds kept the event; the 200 round flushed it.
        assertEquals(0, queue.pending().size)
    }
}
