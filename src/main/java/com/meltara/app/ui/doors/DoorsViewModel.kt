/*
 * Holds the doors screen's two Compose states: the door list with its loading, error and opening
 * flags, and a management sheet for one selected door with its history, users, invitations, editor
 * and photo. Loading, opening and every management action each run as a coroutine in
 * viewModelScope; their jobs are kept so clear() can cancel them. Management actions go through
 * managementRequest, which admits one request at a time by setting a loading flag before
 * launching, and turns HTTP or other failures into a message on the sheet. Opening a door asks the
 * repository for a configuration, passes it to the opener and maps the result to a user message.
 */
package com.meltara.app.ui.doors

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.meltara.app.bluetooth.DoorOpener
import com.meltara.app.bluetooth.OpenResult
import com.meltara.app.data.api.ApiError
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.api.DoorUserDto
import com.meltara.app.data.api.InvitationDto
import com.meltara.app.data.api.InvitationRequest
import com.meltara.app.data.doors.DoorPhotoRepository
import com.meltara.app.data.doors.DoorRepository
import com.meltara.app.data.events.AccessEventRepository
import com.google.gson.Gson
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException

class DoorsViewModel(
    private val repository: DoorRepository,
    private val opener: DoorOpener,
    private val events: AccessEventRepository,
    val photos: DoorPhotoRepository,
) : ViewModel() {
    /**
     * Kept only so clear() can cancel whatever is in flight.
     */
    private var loadJob: Job? = null
    private var managementJob: Job? = null
    private var openingJob: Job? = null
    var state: MutableState<DoorsUiState> = mutableStateOf(DoorsUiState())
        private set
    var management: MutableState<DoorManagementState> = mutableStateOf(DoorManagementState())
        private set

    fun load(force: Boolean = false) {
        // Because && binds tighter than ||, this returns while a load is running, or when doors
        // are loaded and force is false; load(force = true) after a load refetches.
        if (state.value.loading || state.value.loaded && !force) return
        events.schedulePendingSync()
        state.value = state.value.copy(loading = true, errorMessage = null)
        loadJob = viewModelScope.launch {
            try {
                val doors = repository.doors()
                state.value = state.value.copy(loading = false, loaded = true, doors = doors)
            } catch (exception: CancellationException) { throw exception } catch (_: Exception) {
                state.value = state.value.copy(
                    loading = false,
                    errorMessage = "No hemos podido actualizar tus accesos.",
                )
            }
        }
    }

    fun clear() {
        loadJob?.cancel()
        openingJob?.cancel()
        managementJob?.cancel()
        management.value = DoorManagementState()
        state.value = DoorsUiState()
    }

    fun hasBluetoothPermissions(): Boolean = opener.hasPermissions()

    fun showDetails(door: DoorDto) {
        // A door cannot be selected while any door is being opened.
        if (state.value.openingDoorId != null) return
        management.value = DoorManagementState(door = door)
    }

    fun managementBack() {
        if (management.value.loading) return
        // Details closes the sheet; the editor returns to the panel it was opened from; any other
        // panel goes back to Details.
        when (management.value.panel) {
            DoorPanel.Details -> management.value = DoorManagementState()
            DoorPanel.Editor -> management.value = management.value.copy(
                panel = management.value.editorReturnPanel,
                editing = null,
                message = null,
            )
            else -> management.value = management.value.copy(panel = DoorPanel.Details, message = null)
        }
    }

    fun loadDoorHistory(reset: Boolean = true) = managementRequest {
        val door = management.value.door ?: return@managementRequest
        // With reset false and historyPage 2, page 3 is requested; with reset true page 1 is
        // requested and replaces the list.
        val nextPage = if (reset) 1 else management.value.historyPage + 1
        val page = repository.history(door.id, nextPage)
        val merged = if (reset) {
            page.data
        } else {
            // Appending a page keeps only the first event seen for each id.
            (management.value.history + page.data).distinctBy { it.id }
        }
        // The stored page numbers come from the response meta, not from nextPage, so later appends
        // follow what the server reports.
        management.value = management.value.copy(
            panel = DoorPanel.History,
            history = merged,
            historyPage = page.meta.currentPage,
            historyLastPage = page.meta.lastPage,
        )
    }

    fun loadInvitations() = managementRequest {
        val door = management.value.door
        // This covers both a missing door and a door the user cannot manage.
        if (door?.canManage != true) return@managementRequest
        reloadInvitations()
    }

    fun loadUsers() = managementRequest {
        reloadUsers()
    }

    private suspend fun reloadUsers() {
        val door = management.value.door ?: return
        if (!door.canManage) return
        management.value = management.value.copy(
            panel = DoorPanel.Users,
            users = repository.users(door.id),
        )
    }

    fun revokeUser(user: DoorUserDto) = managementRequest {
        val door = management.value.door ?: return@managementRequest
        if (!door.canManage || !user.canRevoke) return@managementRequest
        repository.revokeUser(door.id, user.id)
        management.value = management.value.copy(message = "Acceso del usuario revocado para esta puerta.")
        reloadUsers()
    }

    private suspend fun reloadInvitations() {
        val door = management.value.door ?: return
        // Invitations are fetched for the whole parking and narrowed to the selected door.
        val invitations = repository.invitations(door.parking.id)
            .filter { it.doorId == door.id }
        management.value = management.value.copy(
            panel = DoorPanel.Invitations,
            invitations = invitations,
            editing = null,
        )
    }

    /**
     * A null invitation opens an empty editor; the loading check stops editing while a request is
     * running.
     */
    fun editInvitation(invitation: InvitationDto? = null) {
        if (management.value.loading) return
        val door = management.value.door ?: return
        if (!door.canManage) return
        // Only an editor opened from Users returns there; from any other panel it returns to
        // Invitations.
        management.value = management.value.copy(
            panel = DoorPanel.Editor,
            editing = invitation,
            editorReturnPanel = if (management.value.panel == DoorPanel.Users) DoorPanel.Users else DoorPanel.Invitations,
            message = null,
        )
    }

    fun saveInvitation(request: InvitationRequest) = managementRequest {
        val door = management.value.door ?: return@managementRequest
        val editing = management.value.editing
        // With no invitation being edited, the id passed is null.
        repository.saveInvitation(door.id, editing?.id, request)
        management.value = management.value.copy(panel = DoorPanel.Invitations, editing = null, message = "Invitación guardada.")
        reloadInvitations()
    }

    /**
     * Moves the invitation's end 30 days later through the save path, as an edit of that
     * invitation. An invitation without an end date has nothing to extend.
     */
    fun extendInvitation(invitation: InvitationDto) {
        if (management.value.loading) return
        // An end date that is missing or does not parse as an Instant stops here without any
        // message.
        val end = invitation.endsAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return
        // Setting editing first makes saveInvitation send this invitation's id, so the change
        // applies to the existing invitation.
        management.value = management.value.copy(editing = invitation)
        saveInvitation(InvitationRequest(invitation.recipientEmail, invitation.startsAt.orEmpty(), end.plus(30, ChronoUnit.DAYS).toString(), invitation.schedules))
    }

    fun revokeInvitation(invitation: InvitationDto) = managementRequest {
        repository.revokeInvitation(invitation.id)
        management.value = management.value.copy(message = "Invitación revocada.")
        reloadInvitations()
    }

    /**
     * Loading is set synchronously before the launch, so a second call made before the first
     * finishes is ignored; no request runs without a selected door.
     */
    private fun managementRequest(block: suspend () -> Unit) {
        if (management.value.loading || management.value.door == null) return
        management.value = management.value.copy(loading = true, message = null)
        managementJob = viewModelScope.launch {
            try {
                block()
            } catch (exception: CancellationException) { throw exception } catch (exception: HttpException) {
                // The error body is read as ApiError and the first message of the first field in
                // its errors map is shown; if parsing fails or nothing is there, a generic text
                // with the status code, such as 403, is shown instead.
                val error = runCatching {
                    Gson().fromJson(exception.response()?.errorBody()?.string(), ApiError::class.java)
                }.getOrNull()
                management.value = management.value.copy(
                    message = error?.errors?.values?.firstOrNull()?.firstOrNull()
                        ?: "No se ha podido completar la operación (${exception.code()}). Actualiza tus accesos y comprueba tus permisos.",
                )
            } catch (_: Exception) {
                // Any other non-cancellation failure is reported as a lack of connection.
                management.value = management.value.copy(message = "No podemos conectar con Meltara. Esta operación necesita conexión.")
            } finally {
                // Runs on success, failure and cancellation, so the sheet is always unlocked.
                management.value = management.value.copy(loading = false)
            }
        }
    }

    fun bluetoothPermissions(): Array<String> = opener.requiredPermissions()

    fun uploadPhoto(uri: Uri) = managementRequest {
        val door = management.value.door ?: return@managementRequest
        applyPhotoUpdate(photos.upload(door.id, uri))
    }

    fun removePhoto() = managementRequest {
        val door = management.value.door ?: return@managementRequest
        applyPhotoUpdate(photos.remove(door.id))
    }

    /**
     * The updated door replaces the cached copy, the matching entry in the list and the door on
     * the sheet, so all three show the same photo.
     */
    private fun applyPhotoUpdate(door: DoorDto) {
        repository.updateCachedDoor(door)
        state.value = state.value.copy(doors = state.value.doors.map { current -> if (current.id == door.id) door else current })
        management.value = management.value.copy(door = door, message = "Foto de la puerta actualizada.")
    }

    fun permissionsDenied() {
        state.value = state.value.copy(errorMessage = "Permiso Bluetooth denegado. Puedes habilitarlo en los ajustes de la aplicación.")
    }

    fun open(door: DoorDto) {
        // Only one door can be opened at a time, and none while the list is loading; doors without
        // Bluetooth opening are ignored.
        if (state.value.loading || state.value.openingDoorId != null) return
        if (!door.canOpenBluetooth) return
        state.value = state.value.copy(openingDoorId = door.id, errorMessage = null)
        openingJob = viewModelScope.launch {
            // Exceptions from fetching the configuration or from opener.open both become a Failed
            // result with the same message.
            val result = try {
                opener.open(repository.bluetoothConfiguration(door.id))
            } catch (exception: CancellationException) { throw exception } catch (_: Exception) {
                OpenResult.Failed("No se ha podido obtener la autorización de apertura.")
            }
            val message = when (result) {
                OpenResult.Opened -> {
                    // A failure to record the opening is swallowed so the door still reports as
                    // opened.
                    runCatching { events.recordSuccessfulOpening(door.id) }
                    "Puerta abierta correctamente."
                }
                OpenResult.BluetoothDisabled -> "Activa Bluetooth para abrir la puerta."
                OpenResult.PermissionMissing -> "Meltara necesita permiso para buscar la puerta."
                OpenResult.DeviceNotFound -> "No encontramos la puerta. Acércate e inténtalo de nuevo."
                is OpenResult.Failed -> result.reason
            }
            // Every outcome, success included, is shown through errorMessage; clearing
            // openingDoorId allows the next opening and showDetails again.
            state.value = state.value.copy(openingDoorId = null, errorMessage = message)
        }
    }

    class Factory(
        private val repository: DoorRepository,
        private val opener: DoorOpener,
        private val events: AccessEventRepository,
        private val photos: DoorPhotoRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The requested class is not checked: a DoorsViewModel built from the four held
         * dependencies is always returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DoorsViewModel(repository, opener, events, photos) as T
    }
}
