package com.evrodex.feature_background_location

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification.*
import android.app.NotificationManager
import android.app.Service.START_NOT_STICKY
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.location.LocationManager.GPS_PROVIDER
import android.provider.Settings
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.*

@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {
    private val messages = LinkedBlockingQueue<String>()
    private val notificationManager get() = app.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    // The tracking server: a POST gets 200, a WebSocket upgrade a socket whose messages are kept.
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.getHeader("Upgrade") == null) MockResponse()
            else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    messages.add(text)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, null)
                }
            })
        }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun grant() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)

    private fun url(path: String) = server.url(path).toString()

    private fun fields(json: String?) = listOf("id", "latitude", "longitude", "data").map(JSONObject(json!!)::get)

    private fun posts(count: Int) = List(count) { server.takeRequest(5, SECONDS) }
        .filter { "${it?.method} ${it?.path}" == "POST /fix" }.map { fields(it!!.body.readUtf8()) }

    @Test
    fun startGoesForegroundWithStopAction() {
        val service = shadowOf(startTracking {}.get())
        val label = "Background Location"
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("location").importance)
        with(service.lastForegroundNotification) {
            assertEquals(
                listOf(1, "location", label, "$label is using location in the background", R.drawable.desc, "Stop", R.drawable.cancel),
                listOf(service.lastForegroundNotificationId, channelId, extras.getString(EXTRA_TITLE), extras.getString(EXTRA_TEXT),
                    smallIcon.resId, actions.single().title, actions[0].getIcon().resId))
            assertTrue(flags and FLAG_ONGOING_EVENT != 0)
        }
    }

    @Test
    fun gpsOffOpensLocationSettingsAndStillTracks() {
        grant()
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false)
        startTracking {}
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.action)
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(waitUntil { listenerCount() == 1 })
    }

    @Test
    fun fixesArePostedAndSentOverSocket() {
        grant()
        val controller = startTracking {
            putExtra("apiUrl", url("/fix")); putExtra("socketUrl", url("/socket")); putExtra("playerId", "p7"); putExtra("data", "team")
        }
        feed(52.5, 13.4)
        feed(48.8, 2.3)
        val expected = setOf(listOf("p7", 52.5, 13.4, "team"), listOf("p7", 48.8, 2.3, "team"))
        assertEquals(expected, posts(4).toSet())
        assertEquals(expected, List(2) { fields(messages.poll(5, SECONDS)) }.toSet())
        controller.destroy()
        waitUntil { listenerCount() == 0 }

        // Without a playerId the id is the device's ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        startTracking { putExtra("apiUrl", url("/fix")) }
        feed(1.5, 2.5)
        assertEquals(listOf(listOf("device-1", 1.5, 2.5, JSONObject.NULL)), posts(1))
    }

    @Test
    fun failuresDoNotStopTracking() {
        // Without location permission nothing is requested or sent, and the service stays in the foreground.
        val denied = startTracking { putExtra("apiUrl", url("/fix")) }.get()
        Thread.sleep(300)
        assertEquals(0, listenerCount() + server.requestCount)
        assertFalse(shadowOf(denied).isForegroundStopped)

        // With an apiUrl where nothing listens, both fixes still go over the socket.
        grant()
        val deadPort = ServerSocket(0).use { it.localPort }
        startTracking { putExtra("apiUrl", "http://localhost:$deadPort/fix"); putExtra("socketUrl", url("/socket")) }
        feed(10.5, 20.0)
        feed(30.5, 40.0)
        assertEquals(setOf(10.5, 30.5), List(2) { fields(messages.poll(5, SECONDS))[1] }.toSet())
    }

    @Test
    fun stopActionStopsServiceAndRemovesRequest() {
        grant()
        val controller = startTracking {}
        assertTrue(waitUntil { listenerCount() == 1 })
        stop(controller)
        val service = shadowOf(controller.get())
        assertTrue(service.isStoppedBySelf && service.notificationShouldRemoved)
        assertEquals(0, notificationManager.activeNotifications.size)
        controller.destroy()
        assertTrue(waitUntil { listenerCount() == 0 })
    }

    @Test
    fun otherIntentsDoNothing() {
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().get()
        assertEquals(START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertEquals(START_NOT_STICKY, service.onStartCommand(Intent("ACTION_UNKNOWN"), 0, 2))
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
