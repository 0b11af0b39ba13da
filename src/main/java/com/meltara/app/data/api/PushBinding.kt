/*
 * Holds the binding_id string and registered flag returned for a push device.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class PushBinding(
    @SerializedName("binding_id") val bindingId: String,
    val registered: Boolean
)
