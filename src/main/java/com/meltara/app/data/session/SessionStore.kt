package com.meltara.app.data.session

/**
 * Where the signed-in account's bearer token lives. saveExpiry has a body so that stores which only
 * pin a token, like the push worker's snapshot, need not keep one.
 */
interface SessionStore {
    fun accessToken(): String?
    fun saveAccessToken(token: String)
    fun saveExpiry(expiresAt: String?) = Unit
    fun clear()
}
