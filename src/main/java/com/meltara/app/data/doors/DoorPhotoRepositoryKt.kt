@file:JvmName("DoorPhotoRepositoryKt")

package com.meltara.app.data.doors

import java.security.MessageDigest

fun doorPhotoCacheKey(doorId: Long, version: String, account: String): String {
    // Anything else throws IllegalArgumentException.
    require(doorId > 0 && version.matches(Regex("[a-f0-9]{64}")))
    // The file name holds only a hash of the account.
    val scopedHash = MessageDigest.getInstance("SHA-256")
        .digest("$account:$version".toByteArray())
        .joinToString("") { "%02x".format(it) }
    return "$doorId-$scopedHash.photo"
}
