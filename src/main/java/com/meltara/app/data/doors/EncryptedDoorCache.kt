/*
 * Keeps a list of doors and per-door Bluetooth configurations in one encrypted SharedPreferences
 * entry. Each public method decrypts the whole cache, changes an immutable copy, then re-encrypts
 * and stores it. The payload and its IV are written in the same edit. @Synchronized serialises
 * these read-modify-write cycles on one instance, so two calls cannot interleave and lose an
 * update.
 */
package com.meltara.app.data.doors

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.meltara.app.data.api.BluetoothConfigurationDto
import com.meltara.app.data.api.DoorDto
import com.google.gson.Gson
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts the cache with a key held in the Android Keystore, keeping doors and
 * BLE credentials across restarts. Configurations are short-lived and are
 * revoked when the list stops authorizing the door; a cache that cannot be
 * read is discarded on read.
 */
class EncryptedDoorCache(
    context: Context,
    private val gson: Gson = Gson(),
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("meltara_door_cache", Context.MODE_PRIVATE)

    @Synchronized
    fun replaceDoors(doors: List<DoorDto>) {
        val cache = read()
        // Only doors with canOpenBluetooth count as authorized. For example, if door 7 is in the
        // new list but cannot open by Bluetooth, its stored configuration is dropped.
        val authorizedDoorIds = doors
            .filter(DoorDto::canOpenBluetooth)
            .map(DoorDto::id)
            .toSet()
        write(
            cache.copy(
                doors = doors,
                configurations = cache.configurations.filterKeys(authorizedDoorIds::contains),
            ),
        )
    }

    @Synchronized
    fun doors(): List<DoorDto> = read().doors

    @Synchronized
    fun saveConfiguration(
        configuration: BluetoothConfigurationDto,
        now: Long = System.currentTimeMillis(),
    ) {
        val cache = read()
        // Adding to the map replaces any earlier entry for the same doorId. Saving at now = 1,000
        // gives expiresAtMillis = 86,401,000.
        write(
            cache.copy(
                configurations = cache.configurations + (
                    configuration.doorId to CachedConfiguration(
                        value = configuration,
                        expiresAtMillis = now + CREDENTIAL_TTL_MILLIS,
                    )
                    ),
            ),
        )
    }

    @Synchronized
    fun configuration(doorId: Long, now: Long = System.currentTimeMillis()): BluetoothConfigurationDto? {
        val cache = read()
        val cached = cache.configurations[doorId] ?: return null
        // The entry is already stale at exactly its expiry time. An expired entry is deleted and
        // the cache is re-persisted, so this lookup can write.
        if (cached.expiresAtMillis <= now) {
            write(cache.copy(configurations = cache.configurations - doorId))
            return null
        }
        return cached.value
    }

    @Synchronized
    fun clear() = preferences.edit().clear().apply()

    private fun read(): DoorCache {
        return runCatching {
            // A return here is non-local because runCatching is inline. A missing payload or IV
            // yields an empty cache without clearing anything.
            val encoded = preferences.getString("payload", null) ?: return DoorCache()
            val iv = preferences.getString("iv", null) ?: return DoorCache()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The 128-bit tag length must match what encryption produced. A tampered payload or
            // changed key makes doFinal throw, which reaches getOrElse.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
            gson.fromJson(
                cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)).toString(Charsets.UTF_8),
                DoorCache::class.java,
            )
        }.getOrElse {
            // Any failure, including bad JSON, wipes stored data so the next write starts fresh.
            clear()
            DoorCache()
        }
    }

    private fun write(cache: DoorCache) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied, so the cipher generates a new one for every write. That IV is saved
        // next to the payload for read.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        preferences.edit()
            .putString("payload", Base64.encodeToString(cipher.doFinal(gson.toJson(cache).toByteArray()), Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    private fun key(): SecretKey {
        // The existing key under the alias is reused; otherwise an AES-GCM key is created once, on
        // first use.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private data class DoorCache(
        val doors: List<DoorDto> = emptyList(),
        val configurations: Map<Long, CachedConfiguration> = emptyMap(),
    )

    private data class CachedConfiguration(
        val value: BluetoothConfigurationDto,
        val expiresAtMillis: Long,
    )

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        const val CREDENTIAL_TTL_MILLIS = 24L * 60L * 60L * 1000L
        private const val KEY_ALIAS = "meltara_door_cache_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
