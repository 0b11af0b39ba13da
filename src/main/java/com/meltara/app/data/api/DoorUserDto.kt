/*
 * User with access to a door, with snake_case keys for the revoke flag and the permission count.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class DoorUserDto(
    val id: Long,
    val name: String,
    val lastname: String?,
    val email: String,
    val role: String,
    val status: String,
    @SerializedName("can_revoke") val canRevoke: Boolean,
    @SerializedName("permission_count") val permissionCount: Int,
)
