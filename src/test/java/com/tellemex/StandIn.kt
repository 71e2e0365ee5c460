package com.tellemex

import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The other side of a test: another angler talking to the stand-in server (stubs/server.py). */
object StandIn {
    class Account(val id: Int, val username: String, val token: String, val password: String)

    private val http = OkHttpClient()

    /** Calls https://<host>/api/<path> as [who] (GET without a body, else POST of the JSON). */
    fun call(who: Account?, path: String, body: JSONObject? = null, host: String = "angler-hub.example"): JSONObject {
        val request = Request.Builder().url("https://$host/api/$path")
        /**
         * Without [who], no Authorization header is sent and the call is anonymous.
         */
        who?.let { request.header("Authorization", "Bearer ${it.token}") }
        /**
         * Attaching a body turns the request into a POST; pass JSONObject() for an empty POST.
         */
        body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
        /**
         * The answer is always parsed as a JSON object, so a non-JSON reply throws here.
         */
        http.newCall(request.build()).execute().use { return JSONObject(it.body!!.string()) }
    }

    /** How many requests to https://<host>/api/<path> the stand-in has had from any of [who]'s sessions (null: without one). */
    fun hits(who: Account?, path: String): Int =
        http.newCall(Request.Builder().url("https://angler-hub.example/__standin?path=/api/$path").apply { who?.let { header("Authorization", "Bearer ${it.token}") } }.build())
            .execute().use { JSONObject(it.body!!.string()).getInt("hits") }

    /** Registers a fresh angler with a unique name. */
    fun register(prefix: String = "angler", password: String = "secret-pw"): Account {
        // The first 8 hex characters of a random UUID, for example "settings_3f2a9c1b".
        val name = "${prefix}_${UUID.randomUUID().toString().take(8)}"
        val json = call(null, "auth.php?action=register",
            JSONObject().put("username", name).put("email", "$name@example.org").put("password", password))
        // The password is kept so tests can sign in through the UI.
        return Account(json.getJSONObject("user").getInt("id"), name, json.getString("token"), password)
    }

    /** Makes [a] and [b] follow each other (mutual followers may message and group). */
    fun befriend(a: Account, b: Account) {
        call(a, "users.php?action=follow&id=${b.id}", JSONObject())
        call(b, "users.php?action=follow&id=${a.id}", JSONObject())
    }

    /** Runs [block] with the stand-in paused (SIGSTOP): requests time out as when the server cannot be reached. */
    fun <T> unreachable(block: () -> T): T {
        val pid = http.newCall(Request.Builder().url("https://messenger.example/__standin").build()).execute()
            .use { JSONObject(it.body!!.string()).getLong("pid") }
        // Fails the test if kill exits with a non-zero status.
        fun signal(name: String) = check(ProcessBuilder("kill", "-$name", "$pid").start().waitFor() == 0)
        signal("STOP")
        try { return block() } finally { signal("CONT") }
    }
}
