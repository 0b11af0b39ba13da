package com.meltara.app.data.doors

import com.meltara.app.data.api.BluetoothConfigurationDto
import com.meltara.app.data.api.DoorApi
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.api.DoorUserDto
import com.meltara.app.data.api.HistoryPage
import com.meltara.app.data.api.InvitationDto
import com.meltara.app.data.api.InvitationRequest
import retrofit2.HttpException
import java.io.IOException

/**
 * By default hasSession returns true, so the offline fallback is always allowed.
 */
class DoorRepository(
    private val api: DoorApi,
    private val cache: EncryptedDoorCache,
    private val hasSession: () -> Boolean = { true },
    private val onSessionDenied: () -> Unit = {},
) {
    suspend fun history(doorId: Long, page: Int): HistoryPage = api.history(doorId, page)

    suspend fun users(doorId: Long): List<DoorUserDto> = api.users(doorId).data

    suspend fun revokeUser(doorId: Long, userId: Long) {
        api.revokeUser(doorId, userId)
    }

    suspend fun invitations(parkingId: Long): List<InvitationDto> = api.invitations(parkingId).data

    suspend fun saveInvitation(doorId: Long, invitationId: Long?, request: InvitationRequest): InvitationDto =
        if (invitationId == null) api.createInvitation(doorId, request).data else api.updateInvitation(invitationId, request).data

    suspend fun revokeInvitation(invitationId: Long) {
        api.revokeInvitation(invitationId)
    }

    suspend fun doors(): List<DoorDto> = try {
        api.doors().data.also(cache::replaceDoors)
    } catch (error: HttpException) {
        // 404 also clears the cache, so data for a door that no longer exists can't be served
        // offline later. Only 401 and 403 report a denied session. The error is always rethrown.
        if (error.code() in listOf(401, 403, 404)) cache.clear()
        if (error.code() in listOf(401, 403)) onSessionDenied()
        throw error
    } catch (error: IOException) {
        // Offline: fall back to the cached doors while a session exists.
        if (!hasSession()) {
            cache.clear()
            throw error
        }
        // An empty cache counts as no data, so the offline error is rethrown instead of returning
        // an empty list.
        cache.doors().takeIf { it.isNotEmpty() } ?: throw error
    }

    suspend fun bluetoothConfiguration(doorId: Long): BluetoothConfigurationDto = try {
        api.bluetoothConfiguration(doorId).data.also(cache::saveConfiguration)
    } catch (error: HttpException) {
        if (error.code() in listOf(401, 403, 404)) cache.clear()
        if (error.code() in listOf(401, 403)) onSessionDenied()
        throw error
    } catch (error: IOException) {
        // Offline: fall back to the cached configuration while a session exists.
        if (!hasSession()) {
            cache.clear()
            throw error
        }
        cache.configuration(doorId) ?: throw error
    }

    fun clearCache() = cache.clear()

    fun updateCachedDoor(door: DoorDto) {
        // This only replaces a door already cached. A door missing from the cache is not added. The
        // cache's own lock keeps a refresh from landing between the read and the replace.
        synchronized(cache) { cache.replaceDoors(cache.doors().map { if (it.id == door.id) door else it }) }
    }
}
