/*
 * Fetches door photos as bitmaps through a disk cache, uploads gallery images as downscaled JPEGs,
 * and removes photos, all on the IO dispatcher except removal. A download is read with a 5 MB cap,
 * checked for sane dimensions, decoded with power-of-two sampling, and cached only if the session
 * is unchanged. Cache file names combine the door id with a hash of the access token and photo
 * version, so each account gets its own entries. The generation counter, bumped by clear, and a
 * token recheck let ensureAccount abort work begun under an earlier session. Saving, invalidation
 * and clearing are synchronized on the repository.
 */
package com.meltara.app.data.doors

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import com.meltara.app.data.api.DoorApi
import com.meltara.app.data.api.DoorDto
import com.meltara.app.data.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException

class DoorPhotoRepository(
    private val context: Context,
    private val api: DoorApi,
    private val session: SessionStore,
) {
    /**
     * Snapshotted at the start of load and upload; a clear in between changes it and fails
     * ensureAccount.
     */
    @Volatile private var generation = 0L
    private val directory = File(context.cacheDir, "door-photos")

    suspend fun load(door: DoorDto): Bitmap? = withContext(Dispatchers.IO) {
        // A door without photoVersion, or a missing or blank token, yields null rather than an
        // error.
        val version = door.photoVersion ?: return@withContext null
        val token = session.accessToken()?.takeIf { it.isNotBlank() } ?: return@withContext null
        val started = generation
        val file = File(directory, doorPhotoCacheKey(door.id, version, token))
        // A cached file over MAX_BYTES is ignored and refetched; the download aborts as soon as
        // the running total would pass 5 MB.
        val bytes = if (file.isFile && file.length() <= MAX_BYTES) file.readBytes() else try {
            api.photo(door.id, version).use { body ->
                body.byteStream().use { stream ->
                    ByteArrayOutputStream().also { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = stream.read(buffer)
                            if (read < 0) break
                            if (output.size() + read > MAX_BYTES) throw IOException("Photo exceeds size limit")
                            output.write(buffer, 0, read)
                        }
                    }.toByteArray()
                }
            }
        } catch (exception: HttpException) {
            // Rejected or missing photos drop every cached file for the door before the error
            // propagates.
            if (exception.code() in listOf(401, 403, 404)) invalidate(door.id)
            throw exception
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A failed bounds decode leaves the sizes at -1, so undecodable bytes also fail here.
        if (bounds.outWidth !in 1..4096 || bounds.outHeight !in 1..4096) throw IOException("Invalid photo dimensions")
        val options = bounds.apply {
            inJustDecodeBounds = false
            inSampleSize = 1
            // Halves until the longest side fits 1600 with integer division, e.g. 4000 gives 2000
            // at 2 and 1000 at 4, so inSampleSize is 4.
            while (maxOf(outWidth, outHeight) / inSampleSize > 1_600) inSampleSize *= 2
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IOException("Invalid photo")
        // Checked before saving so bytes fetched for a previous account are never cached.
        ensureAccount(token, started)
        save(file, bytes, token, started)
        bitmap
    }

    suspend fun upload(doorId: Long, uri: Uri): DoorDto = withContext(Dispatchers.IO) {
        val token = session.accessToken() ?: throw IOException("No session")
        val started = generation
        val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
            val scale = minOf(1.0, 1_600.0 / maxOf(info.size.width, info.size.height))
            decoder.setTargetSize(maxOf(1, (info.size.width * scale).toInt()), maxOf(1, (info.size.height * scale).toInt()))
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // The bitmap is recycled whether or not compression succeeds.
        val bytes = try {
            ByteArrayOutputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output))
                output.toByteArray()
            }
        } finally {
            bitmap.recycle()
        }
        // The limit applies to the compressed JPEG, not the source image.
        require(bytes.size <= MAX_BYTES) { "La foto supera los 5 MB." }
        ensureAccount(token, started)
        val body = bytes.toRequestBody("image/jpeg".toMediaType())
        // Cached copies are dropped only after the server accepts the upload.
        api.uploadPhoto(doorId, MultipartBody.Part.createFormData("photo", "door.jpg", body)).data
            .also { invalidate(doorId) }
    }

    /**
     * Runs on the caller's dispatcher, unlike load and upload.
     */
    suspend fun remove(doorId: Long): DoorDto = api.removePhoto(doorId).data.also { invalidate(doorId) }

    private fun ensureAccount(token: String, started: Long) {
        // On the JVM this is the same class as the coroutine CancellationException, so callers see
        // it as cancellation.
        if (generation != started || session.accessToken() != token) throw CancellationException("Account changed")
    }

    @Synchronized
    private fun save(file: File, bytes: ByteArray, token: String, started: Long) {
        // Rechecked under the lock, so a synchronized clear cannot slip between the check and the
        // write.
        ensureAccount(token, started)
        try {
            directory.mkdirs()
            // An existing file is kept, since the same key means the same door, version and
            // account.
            if (!file.exists()) file.writeBytes(bytes)
            var size = directory.listFiles()?.sumOf(File::length) ?: 0L
            // Oldest files go first until the total is at most 50 MB; the file just written is
            // never evicted.
            directory.listFiles()?.sortedBy(File::lastModified)?.forEach { cached ->
                if (size > MAX_CACHE_BYTES && cached != file && cached.isFile) {
                    val length = cached.length()
                    if (cached.delete()) size -= length
                }
            }
        } catch (e: IOException) {
            // The already decoded image remains usable.
        }
    }

    @Synchronized
    fun invalidate(doorId: Long) {
        // The trailing dash keeps door 1 from matching door 12's files.
        directory.listFiles()
            ?.filter { it.isFile && it.name.startsWith("$doorId-") }
            ?.forEach(File::delete)
    }

    @Synchronized
    fun clear() {
        // Incremented before deleting so in-flight calls fail their account check.
        generation++
        directory.listFiles()?.filter(File::isFile)?.forEach(File::delete)
    }

    companion object {
        private const val MAX_BYTES = 5 * 1024 * 1024
        private const val MAX_CACHE_BYTES = 50L * 1024 * 1024
    }
}

fun doorPhotoCacheKey(doorId: Long, version: String, account: String): String {
    // The version must be exactly 64 lowercase hex characters and the id positive, otherwise
    // IllegalArgumentException.
    require(doorId > 0 && version.matches(Regex("[a-f0-9]{64}")))
    val scopedHash = MessageDigest.getInstance("SHA-256")
        .digest("$account:$version".toByteArray())
        .joinToString("") { "%02x".format(it) }
    return "$doorId-$scopedHash.photo"
}
