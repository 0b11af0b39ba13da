/*
 * Stand-in for the app's REST backend (API_BASE_URL, paths under /api/v1/), which is not part of
 * this program: a small working replacement on loopback, on the JDK's HTTP server. Its state lives
 * in memory, seeded from backend-seed.json; it answers in the JSON shapes of the app's DTOs and
 * prints the mails it would send (verification and reset links). Tests and the start run it in
 * process; `main` runs it alone (see README).
 */
package com.meltara.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors

class Backend(val port: Int, private val seed: File = File("stubs/com/meltara/stubs/backend-seed.json")) {
    class HttpError(val status: Int, message: String, val code: String? = null, val field: String? = null) : Exception(message)
    class Mail(val to: String, val subject: String, val link: String)
    class User(val id: Long, var name: String, var lastname: String, val email: String, var password: String, var verifiedAt: String?, val manages: Set<Long>) {
        var accessNotification = true
        var emailOffers = false
        var verifyToken: String? = null
        var resetToken: String? = null
    }
    class Door(val id: Long, val parking: JsonObject, val name: String, val description: String?, val device: JsonObject?) {
        var photo: ByteArray? = null
        var photoVersion: String? = null
    }
    class Invitation(val id: Long, val doorId: Long, var email: String, var startsAt: String?, var endsAt: String?, var schedules: JsonArray) {
        var userId: Long? = null
        var resolvedAt: String? = null
        var revokedAt: String? = null
    }
    class Event(val id: Long, val doorId: Long, val userId: Long, val occurredAt: String, val source: String, val clientEventId: String?)
    class PushDevice(val userId: Long, val installation: String, val generation: Long, var token: String, val bindingId: String)

    private class Request(val method: String, val path: List<String>, val query: Map<String, String>, val body: ByteArray, val headers: Map<String, String>) {
        val json: JsonObject by lazy { runCatching { JsonParser.parseString(String(body)).asJsonObject }.getOrDefault(JsonObject()) }
        fun text(name: String): String = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
    }
    private class Response(val status: Int, val body: Any?, val location: String? = null, val bytes: ByteArray? = null)

    private val gson = Gson()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base = "http://127.0.0.1:$port/api/v1/"
    val mails = mutableListOf<Mail>()
    val users = mutableListOf<User>()
    val doors = mutableListOf<Door>()
    val invitations = mutableListOf<Invitation>()
    val events = mutableListOf<Event>()
    val pushDevices = mutableListOf<PushDevice>()
    private val tokens = mutableMapOf<String, Long>()
    private var nextId = 1000L

    init {
        reset()
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private val stopper = Runnable { stop() }

    /** Back to the seed: tests start each case from the same accounts, doors and history. */
    @Synchronized
    fun reset() {
        mails.clear(); users.clear(); doors.clear(); invitations.clear(); events.clear(); pushDevices.clear(); tokens.clear()
        val data = JsonParser.parseString(seed.readText()).asJsonObject
        val parkings = data.getAsJsonArray("parkings").associate { it.asJsonObject.get("id").asLong to it.asJsonObject }
        data.getAsJsonArray("users").map { it.asJsonObject }.forEach { u ->
            users += User(u.get("id").asLong, u.get("name").asString, u.get("lastname").asString, u.get("email").asString, u.get("password").asString,
                if (u.get("verified").asBoolean) "2026-01-01T00:00:00Z" else null, u.getAsJsonArray("manages").map { it.asLong }.toSet())
        }
        data.getAsJsonArray("doors").map { it.asJsonObject }.forEach { d ->
            doors += Door(d.get("id").asLong, parkings.getValue(d.get("parking_id").asLong), d.get("name").asString, d.get("description")?.asString, d.getAsJsonObject("device"))
        }
        data.getAsJsonArray("invitations").map { it.asJsonObject }.forEach { i ->
            resolve(Invitation(++nextId, i.get("door_id").asLong, i.get("recipient_email").asString, null, null, i.getAsJsonArray("schedules")).also { invitations += it })
        }
        val seeded = data.getAsJsonObject("events")
        val first = Instant.parse(seeded.get("first").asString)
        repeat(seeded.get("count").asInt) { n ->
            events += Event(++nextId, seeded.get("door_id").asLong, seeded.get("user_id").asLong, first.plus(n.toLong(), ChronoUnit.HOURS).toString(), seeded.get("source").asString, null)
        }
    }

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val uri = exchange.requestURI
            val path = uri.rawPath.removePrefix("/api/v1/").split('/').filter(String::isNotEmpty).map { URLDecoder.decode(it, "UTF-8") }
            val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            synchronized(this) { route(Request(exchange.requestMethod, path, query, exchange.requestBody.readBytes(), headers)) }
        } catch (error: HttpError) {
            val errors = error.field?.let { mapOf(it to listOf(error.message)) }
            Response(error.status, mapOf("message" to error.message, "code" to error.code, "errors" to errors))
        } catch (error: Exception) {
            Response(500, mapOf("message" to (error.message ?: "Error interno.")))
        }
        response.location?.let { exchange.responseHeaders.add("Location", it) }
        val bytes = response.bytes ?: response.body?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", if (response.bytes != null) "image/jpeg" else "application/json")
        exchange.sendResponseHeaders(response.status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        bytes?.takeIf { it.isNotEmpty() }?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun route(request: Request): Response {
        val p = request.path
        val route = "${request.method} " + p.joinToString("/") { if (it.all(Char::isDigit)) "#" else it }
        return when (route) {
            "POST auth/register" -> register(request)
            "GET auth/email/verify" -> verify(request.query["token"])
            "POST auth/email/verification-notification" -> data(mapOf("accepted" to true)).also { resend(request.text("email")) }
            "POST auth/login" -> login(request)
            "POST auth/forgot-password" -> data(mapOf("accepted" to true)).also { forgot(request.text("email")) }
            "POST auth/reset-password" -> resetPassword(request)
            else -> authenticated(request, route, p.mapNotNull(String::toLongOrNull))
        }
    }

    private fun authenticated(request: Request, route: String, ids: List<Long>): Response {
        val token = request.headers["authorization"]?.removePrefix("Bearer ")
        val user = tokens[token]?.let { id -> users.first { it.id == id } } ?: throw HttpError(401, "No autenticado.")
        return when (route) {
            "GET me" -> data(userJson(user))
            "PUT me" -> updateProfile(user, request)
            "PUT me/password" -> changePassword(user, request)
            "GET me/preferences" -> data(preferences(user))
            "PUT me/preferences" -> {
                user.accessNotification = request.json.get("access_notification")?.asBoolean ?: user.accessNotification
                user.emailOffers = request.json.get("email_offers")?.asBoolean ?: user.emailOffers
                data(preferences(user))
            }
            "PUT me/push-device" -> registerPush(user, request)
            "POST auth/logout" -> Response(204, null).also { tokens.remove(token) }
            "POST auth/logout-all" -> Response(204, null).also { tokens.values.removeAll { it == user.id } }
            "GET access-events" -> page(events.filter { it.userId == user.id }, request)
            "POST access-events/sync" -> sync(user, request)
            "GET doors" -> data(doors.filter { hasAccess(user, it) }.map { doorJson(user, it) })
            "GET doors/#/bluetooth-configuration" -> bluetoothConfiguration(user, door(ids[0]))
            "GET doors/#/access-events" -> door(ids[0]).let { door ->
                if (!hasAccess(user, door)) throw HttpError(403, "No tienes acceso a esta puerta.")
                page(events.filter { it.doorId == door.id && (manages(user, door) || it.userId == user.id) }, request)
            }
            "GET doors/#/users" -> data(doorUsers(managed(user, ids[0])))
            "DELETE doors/#/users/#" -> revokeUser(managed(user, ids[0]), ids[1])
            "GET parkings/#/invitations" -> {
                if (ids[0] !in user.manages) throw HttpError(403, "No tienes permiso para gestionar este parking.")
                data(invitations.filter { door(it.doorId).parking.get("id").asLong == ids[0] }.map(::invitationJson))
            }
            "POST doors/#/invitations" -> saveInvitation(managed(user, ids[0]), null, request)
            "PUT invitations/#" -> invitation(ids[0]).let { saveInvitation(managed(user, it.doorId), it, request) }
            "DELETE invitations/#" -> invitation(ids[0]).let { managed(user, it.doorId); it.revokedAt = it.revokedAt ?: now(); Response(204, null) }
            "POST doors/#/photo" -> uploadPhoto(user, managed(user, ids[0]), request)
            "DELETE doors/#/photo" -> managed(user, ids[0]).let { it.photo = null; it.photoVersion = null; data(doorJson(user, it)) }
            "GET doors/#/photo" -> door(ids[0]).let { door ->
                if (!hasAccess(user, door)) throw HttpError(403, "No tienes acceso a esta puerta.")
                Response(200, null, bytes = door.photo ?: throw HttpError(404, "La puerta no tiene foto."))
            }
            else -> throw HttpError(404, "Ruta no encontrada.")
        }
    }

    // Accounts

    private fun register(request: Request): Response {
        val email = request.text("email").lowercase()
        val password = request.json.get("password")?.asString.orEmpty()
        when {
            request.text("name").isEmpty() -> throw HttpError(422, "El nombre es obligatorio.", field = "name")
            request.text("lastname").isEmpty() -> throw HttpError(422, "Los apellidos son obligatorios.", field = "lastname")
            !validEmail(email) -> throw HttpError(422, "El correo no es válido.", field = "email")
            users.any { it.email == email } -> throw HttpError(422, "Ya existe una cuenta con este correo.", field = "email")
            password.length < 8 -> throw HttpError(422, "La contraseña debe tener al menos 8 caracteres.", field = "password")
            password != request.json.get("password_confirmation")?.asString -> throw HttpError(422, "La confirmación de la contraseña no coincide.", field = "password")
        }
        val user = User(++nextId, request.text("name"), request.text("lastname"), email, password, null, emptySet()).also { users += it }
        resend(email)
        return Response(201, mapOf("data" to userJson(user)))
    }

    private fun resend(email: String) {
        val user = users.firstOrNull { it.email == email.lowercase() && it.verifiedAt == null } ?: return
        user.verifyToken = secret()
        mail(user.email, "Verifica tu correo", "${base}auth/email/verify?token=${user.verifyToken}")
    }

    /** The mail's link: marks the address verified, gives it its pending invitations, returns to the app. */
    private fun verify(token: String?): Response {
        val user = users.firstOrNull { token != null && it.verifyToken == token } ?: throw HttpError(404, "El enlace de verificación no es válido.")
        user.verifiedAt = now()
        user.verifyToken = null
        invitations.filter { it.userId == null }.forEach(::resolve)
        return Response(302, null, location = "meltara://email-verified")
    }

    private fun login(request: Request): Response {
        val user = users.firstOrNull { it.email == request.text("email").lowercase() && it.password == request.json.get("password")?.asString }
            ?: throw HttpError(422, "Las credenciales no son correctas.", field = "email")
        if (user.verifiedAt == null) throw HttpError(403, "Debes verificar tu correo antes de iniciar sesión.", code = "email_not_verified")
        val token = secret().also { tokens[it] = user.id }
        return data(mapOf("access_token" to token, "token_type" to "Bearer", "expires_at" to Instant.now().plus(30, ChronoUnit.DAYS).toString(), "user" to userJson(user)))
    }

    private fun forgot(email: String) {
        val user = users.firstOrNull { it.email == email.lowercase() } ?: return
        user.resetToken = secret()
        mail(user.email, "Restablece tu contraseña", "meltara://reset-password?email=${URLEncoder.encode(user.email, "UTF-8")}&token=${user.resetToken}")
    }

    private fun resetPassword(request: Request): Response {
        val user = users.firstOrNull { it.email == request.text("email").lowercase() && it.resetToken != null && it.resetToken == request.text("token") }
            ?: throw HttpError(422, "El enlace de recuperación no es válido o ha caducado.", field = "email")
        user.password = newPassword(request, "password_confirmation")
        user.resetToken = null
        tokens.values.removeAll { it == user.id }
        return data(mapOf("password_reset" to true))
    }

    private fun updateProfile(user: User, request: Request): Response {
        if (request.text("name").isEmpty()) throw HttpError(422, "El nombre es obligatorio.", field = "name")
        if (request.text("lastname").isEmpty()) throw HttpError(422, "Los apellidos son obligatorios.", field = "lastname")
        user.name = request.text("name")
        user.lastname = request.text("lastname")
        return data(userJson(user))
    }

    private fun changePassword(user: User, request: Request): Response {
        if (request.json.get("current_password")?.asString != user.password) throw HttpError(422, "La contraseña actual no es correcta.", field = "current_password")
        user.password = newPassword(request, "password_confirmation")
        return data(mapOf("password_changed" to true))
    }

    private fun newPassword(request: Request, confirmation: String): String {
        val password = request.json.get("password")?.asString.orEmpty()
        if (password.length < 8) throw HttpError(422, "La contraseña debe tener al menos 8 caracteres.", field = "password")
        if (password != request.json.get(confirmation)?.asString) throw HttpError(422, "La confirmación de la contraseña no coincide.", field = "password")
        return password
    }

    /** The same installation and generation keep their binding; the token is replaced. */
    private fun registerPush(user: User, request: Request): Response {
        val installation = request.text("installation_id")
        val generation = request.json.get("generation")?.asLong ?: 0
        if (installation.isEmpty() || request.text("token").isEmpty()) throw HttpError(422, "Faltan datos del dispositivo.", field = "token")
        val device = pushDevices.firstOrNull { it.userId == user.id && it.installation == installation && it.generation == generation }
            ?: PushDevice(user.id, installation, generation, request.text("token"), "bnd-" + secret().take(16)).also { pushDevices += it }
        device.token = request.text("token")
        return data(mapOf("binding_id" to device.bindingId, "registered" to true))
    }

    // Doors and their openings

    private fun bluetoothConfiguration(user: User, door: Door): Response {
        if (!hasAccess(user, door)) throw HttpError(403, "No tienes acceso a esta puerta.")
        val device = door.device ?: throw HttpError(404, "La puerta no tiene dispositivo Bluetooth.")
        return data(mapOf("door_id" to door.id, "device_id" to device.get("id").asLong, "serial" to device.get("serial").asString,
            "password" to device.get("password").asString, "hardware_type" to device.get("hardware_type").asString))
    }

    /** Each event is stored once by its client id; the answer pairs server and client ids. */
    private fun sync(user: User, request: Request): Response = data(request.json.getAsJsonArray("events").orEmpty().map { it.asJsonObject }.mapNotNull { item ->
        val clientId = item.get("client_event_id").asString
        val event = events.firstOrNull { it.userId == user.id && it.clientEventId == clientId }
            ?: doors.firstOrNull { it.id == item.get("door_id").asLong && hasAccess(user, it) }?.let { door ->
                Event(++nextId, door.id, user.id, item.get("occurred_at").asString, "bluetooth", clientId).also { events += it }
            }
        event?.let { mapOf("id" to it.id, "client_event_id" to clientId) }
    })

    private fun page(list: List<Event>, request: Request): Response {
        val perPage = request.query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 25
        val page = request.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val sorted = list.sortedByDescending { it.occurredAt }
        return Response(200, mapOf("data" to sorted.drop((page - 1) * perPage).take(perPage).map(::eventJson),
            "meta" to mapOf("current_page" to page, "last_page" to maxOf(1, (sorted.size + perPage - 1) / perPage))))
    }

    private fun uploadPhoto(user: User, door: Door, request: Request): Response {
        val photo = multipartFile(request, "photo") ?: throw HttpError(422, "Falta la foto.", field = "photo")
        if (photo.size > 5 * 1024 * 1024) throw HttpError(422, "La foto supera los 5 MB.", field = "photo")
        if (photo.size < 3 || photo[0] != 0xFF.toByte() || photo[1] != 0xD8.toByte()) throw HttpError(422, "La foto debe ser JPEG.", field = "photo")
        door.photo = photo
        door.photoVersion = MessageDigest.getInstance("SHA-256").digest(photo).joinToString("") { "%02x".format(it) }
        return data(doorJson(user, door))
    }

    // Sharing

    private fun doorUsers(door: Door): List<Map<String, Any?>> {
        val parkingId = door.parking.get("id").asLong
        return users.filter { parkingId in it.manages || liveInvitations(it, door).isNotEmpty() }.map { user ->
            val manager = parkingId in user.manages
            val count = if (manager) doors.count { it.parking.get("id").asLong == parkingId } else doors.count { liveInvitations(user, it).isNotEmpty() && it.parking.get("id").asLong == parkingId }
            mapOf("id" to user.id, "name" to user.name, "lastname" to user.lastname, "email" to user.email, "role" to if (manager) "manager" else "user",
                "status" to if (user.verifiedAt != null) "active" else "pending", "can_revoke" to !manager, "permission_count" to count)
        }
    }

    private fun revokeUser(door: Door, userId: Long): Response {
        val user = users.firstOrNull { it.id == userId } ?: throw HttpError(404, "Usuario no encontrado.")
        if (door.parking.get("id").asLong in user.manages) throw HttpError(422, "No se puede retirar el acceso a un gestor.", field = "user")
        val live = liveInvitations(user, door).ifEmpty { throw HttpError(404, "El usuario no tiene acceso a esta puerta.") }
        live.forEach { it.revokedAt = now() }
        return Response(204, null)
    }

    private fun saveInvitation(door: Door, existing: Invitation?, request: Request): Response {
        val email = request.text("recipient_email").lowercase()
        if (!validEmail(email)) throw HttpError(422, "El correo no es válido.", field = "recipient_email")
        val startsAt = instant(request.text("starts_at"), "starts_at")
        val endsAt = instant(request.text("ends_at"), "ends_at")
        if (startsAt != null && endsAt != null && !endsAt.isAfter(startsAt)) throw HttpError(422, "La fecha final debe ser posterior a la inicial.", field = "ends_at")
        val schedules = request.json.getAsJsonArray("schedules") ?: JsonArray()
        val invitation = existing ?: Invitation(++nextId, door.id, email, null, null, schedules).also { invitations += it }
        if (invitation.email != email) { invitation.userId = null; invitation.resolvedAt = null }
        invitation.email = email
        invitation.startsAt = startsAt?.toString()
        invitation.endsAt = endsAt?.toString()
        invitation.schedules = schedules
        resolve(invitation)
        return Response(if (existing == null) 201 else 200, mapOf("data" to invitationJson(invitation)))
    }

    /** An invitation to a verified account belongs to it at once; otherwise when that account verifies. */
    private fun resolve(invitation: Invitation) {
        if (invitation.userId != null) return
        val user = users.firstOrNull { it.email == invitation.email && it.verifiedAt != null } ?: return
        invitation.userId = user.id
        invitation.resolvedAt = now()
    }

    // Rights

    private fun manages(user: User, door: Door) = door.parking.get("id").asLong in user.manages

    private fun liveInvitations(user: User, door: Door): List<Invitation> {
        val now = Instant.now()
        return invitations.filter {
            it.doorId == door.id && it.userId == user.id && it.revokedAt == null &&
                (it.startsAt == null || !Instant.parse(it.startsAt).isAfter(now)) && (it.endsAt == null || Instant.parse(it.endsAt).isAfter(now))
        }
    }

    private fun hasAccess(user: User, door: Door) = manages(user, door) || liveInvitations(user, door).isNotEmpty()

    private fun managed(user: User, doorId: Long): Door =
        door(doorId).also { if (!manages(user, it)) throw HttpError(403, "No tienes permiso para gestionar esta puerta.") }

    private fun door(id: Long) = doors.firstOrNull { it.id == id } ?: throw HttpError(404, "Puerta no encontrada.")

    private fun invitation(id: Long) = invitations.firstOrNull { it.id == id } ?: throw HttpError(404, "Invitación no encontrada.")

    // JSON shapes of the app's DTOs

    private fun data(value: Any?) = Response(200, mapOf("data" to value))

    private fun userJson(user: User) = mapOf("id" to user.id, "name" to user.name, "lastname" to user.lastname, "email" to user.email,
        "email_verified_at" to user.verifiedAt, "status" to if (user.verifiedAt != null) "active" else "pending")

    private fun preferences(user: User) = mapOf("access_notification" to user.accessNotification, "email_offers" to user.emailOffers)

    private fun doorJson(user: User, door: Door): Map<String, Any?> {
        val device = door.device?.deepCopy()?.apply { remove("password") }
        return mapOf("id" to door.id, "name" to door.name, "description" to door.description, "parking" to door.parking,
            "can_open_bluetooth" to (device != null && device.get("enabled").asBoolean && hasAccess(user, door)), "can_manage" to manages(user, door),
            "bluetooth_device" to device?.takeIf { manages(user, door) }, "photo_version" to door.photoVersion,
            "photo_url" to door.photoVersion?.let { "${base}doors/${door.id}/photo?version=$it" })
    }

    private fun eventJson(event: Event): Map<String, Any?> {
        val door = doors.first { it.id == event.doorId }
        val user = users.first { it.id == event.userId }
        return mapOf("id" to event.id, "occurred_at" to event.occurredAt, "source" to event.source,
            "door" to mapOf("id" to door.id, "name" to door.name, "parking" to door.parking),
            "user" to mapOf("id" to user.id, "name" to user.name, "lastname" to user.lastname))
    }

    private fun invitationJson(invitation: Invitation) = mapOf("id" to invitation.id, "door_id" to invitation.doorId,
        "recipient_email" to invitation.email, "starts_at" to invitation.startsAt, "ends_at" to invitation.endsAt,
        "resolved_at" to invitation.resolvedAt, "revoked_at" to invitation.revokedAt, "schedules" to invitation.schedules)

    // Helpers

    private fun mail(to: String, subject: String, link: String) {
        mails += Mail(to, subject, link)
        println("[backend stand-in] mail to $to: $subject: $link")
    }

    private fun validEmail(email: String) = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)

    private fun instant(value: String, field: String): Instant? = value.takeIf(String::isNotEmpty)?.let {
        runCatching { Instant.parse(it) }.getOrElse { throw HttpError(422, "La fecha no es válida.", field = field) }
    }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun secret() = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun JsonArray?.orEmpty(): List<JsonElement> = this?.toList() ?: emptyList()

    /** The bytes of one file field of a multipart/form-data body. */
    private fun multipartFile(request: Request, field: String): ByteArray? {
        val boundary = request.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')?.takeIf(String::isNotEmpty) ?: return null
        val body = String(request.body, Charsets.ISO_8859_1)
        return body.split("--$boundary").firstOrNull { "name=\"$field\"" in it.substringBefore("\r\n\r\n") }
            ?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
    }

    companion object {
        /** The port of the app's API_BASE_URL, so the app built with -Plocal finds it. */
        fun appPort(): Int = URI(com.meltara.app.BuildConfig.API_BASE_URL).port

        private var current: Backend? = null
        private const val RUNNING = "meltara.backend.stop"

        /**
         * The seeded backend for a test. One server per JVM: a Robolectric sandbox loads these
         * classes anew, so the running server is known, and stopped, through a JDK type that
         * every sandbox shares.
         */
        @Synchronized
        fun fresh(): Backend = current?.takeIf { System.getProperties()[RUNNING] === it.stopper }?.apply { reset() } ?: run {
            stopAll()
            Backend(appPort()).also { backend ->
                System.getProperties()[RUNNING] = backend.stopper
                current = backend
            }
        }

        /** Frees the port, for a test that answers the app itself. */
        @Synchronized
        fun stopAll() {
            (System.getProperties().remove(RUNNING) as? Runnable)?.run()
            current = null
        }
    }
}

/** Runs the stand-in alone, for the start and for following the printed links by hand. */
fun main() {
    val backend = Backend(Backend.appPort())
    println("Backend stand-in on ${backend.base}; seeded accounts: " + backend.users.joinToString { "${it.email} / ${it.password}" })
}
