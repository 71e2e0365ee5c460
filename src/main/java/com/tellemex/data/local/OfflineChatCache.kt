package com.tellemex.data.local

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * The offline copy of read-only Messenger responses, one file per endpoint and token in the app's
 * no-backup storage. File names are hashes, so neither the endpoint nor the token shows on disk.
 * Until initialize runs, nothing is read or written.
 */
object OfflineChatCache {
    /**
     * Volatile because initialize writes this without the lock that read, write and clear hold,
     * and those methods must still see the directory it set.
     */
    @Volatile
    private var dir: File? = null

    fun initialize(context: Context) {
        dir = File(context.applicationContext.noBackupFilesDir, "offline_chat").apply { mkdirs() }
    }

    @Synchronized
    fun read(endpoint: String, token: String): JSONObject? {
        val file = fileFor(endpoint, token) ?: return null
        if (!file.isFile) return null
        // A file that cannot be read or is not valid JSON counts as a miss, the same as no file.
        return runCatching { JSONObject(file.readText()) }.getOrNull()
    }

    /**
     * A failed write only loses the offline copy; the response it came from is still returned.
     */
    @Synchronized
    fun write(endpoint: String, token: String, json: JSONObject) {
        val file = fileFor(endpoint, token) ?: return
        runCatching { file.writeText(json.toString()) }
    }

    @Synchronized
    fun clear() {
        dir?.listFiles()?.forEach { it.delete() }
    }

    private fun fileFor(endpoint: String, token: String): File? {
        val base = dir ?: return null
        // The token comes first and a newline separates the two values, so "ab" + "c" and "a" +
        // "bc" hash apart unless a value holds a newline. The 32-byte digest becomes 64 lowercase
        // hex characters.
        val hash = MessageDigest.getInstance("SHA-256").digest("$token\n$endpoint".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(base, "$hash.json")
    }
}
