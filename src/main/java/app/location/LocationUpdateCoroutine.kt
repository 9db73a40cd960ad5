package app.location

import android.content.Context
import android.location.Location

import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

// Sends one fix as JSON to apiUrl (POST) and socketUrl (WebSocket).
class LocationUpdateCoroutine(
    private val id: String, private val data: String?, private val socketUrl: String?,
    context: Context, private val apiUrl: String?, private val location: Location
) {
    fun sendLocationUpdateToServer() {
        val json = JSONObject().put("id", id).put("latitude", location.latitude)
            .put("longitude", location.longitude).put("data", data ?: JSONObject.NULL).toString()
        sendTo(apiUrl) { client.newCall(it.post(json.toRequestBody("application/json".toMediaType())).build()).execute().close() }
        sendTo(socketUrl) { client.newWebSocket(it.build(), object : WebSocketListener() {}).run { send(json); close(1000, null) } }
    }

    // A null or empty URL skips that way; an exception is printed and tracking goes on.
    private fun sendTo(url: String?, way: (Request.Builder) -> Unit) {
        try {
            if (!url.isNullOrEmpty()) way(Request.Builder().url(url))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

private val client = OkHttpClient()
