package com.evrodex.feature_background_location

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification.*
import android.app.NotificationManager
import android.app.Service.START_NOT_STICKY
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.*
import kotlin.concurrent.thread
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.ShadowLocationServices

@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!

    // The stand-in tracking server on a free port; each line that it prints is one thing it received.
    private val server = ProcessBuilder("node", "stubs/server.js").apply { environment()["PORT"] = "0" }.start()
    private val lines = LinkedBlockingQueue<String>().also { thread { server.inputStream.bufferedReader().forEachLine(it::add) } }
    private val url = "//localhost:" + lines.take().substringAfterLast(" ")

    @After
    fun tearDown() {
        server.destroy()
        ShadowLocationServices.callbacks.clear()
    }

    private fun start(extras: Intent.() -> Unit = {}) = Robolectric.buildService(LocationTrackingService::class.java,
        Intent(app, LocationTrackingService::class.java).setAction("ACTION_START_TRACKING_LOCATION").apply(extras)).create().startCommand(0, 1)

    private fun grant() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)

    // The location requests in force, once the flow has had time to register or remove its own.
    private fun requests(count: Int): Int {
        for (wait in 1..500) if (ShadowLocationServices.callbacks.size != count) Thread.sleep(10)
        return ShadowLocationServices.callbacks.size
    }

    private fun received(count: Int) = List(count) { lines.poll(5, SECONDS) }.toSet()

    private fun fix(way: String, id: String, latitude: Double, longitude: Double, data: String = "\"team\"") =
        """$way {"id":"$id","latitude":$latitude,"longitude":$longitude,"data":$data}"""

    @Test
    fun startGoesForegroundAndStopActionStopsIt() {
        grant()
        val controller = start()
        val service = shadowOf(controller.get())
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("location").importance)
        val label = "Background Location"
        with(service.lastForegroundNotification) {
            assertEquals(
                listOf(1, "location", label, "$label is using location in the background", R.drawable.desc, "Stop", R.drawable.cancel),
                listOf(service.lastForegroundNotificationId, channelId, extras.getString(EXTRA_TITLE), extras.getString(EXTRA_TEXT),
                    smallIcon.resId, actions.single().title, actions[0].getIcon().resId))
            assertTrue(flags and FLAG_ONGOING_EVENT != 0)
            assertEquals(1, requests(1))

            // The Stop action's PendingIntent starts the service with the intent that it holds.
            actions[0].actionIntent.send()
        }
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf && service.notificationShouldRemoved)
        assertEquals(0, notificationManager.activeNotifications.size)
        controller.destroy()
        assertEquals(0, requests(0))
    }

    @Test
    fun gpsOffOpensLocationSettingsAndStillTracks() {
        grant()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        start()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.action)
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(1, requests(1))
    }

    @Test
    fun fixesArePostedAndSentOverSocket() {
        grant()
        val controller = start {
            putExtra("apiUrl", "http:$url/fix"); putExtra("socketUrl", "ws:$url/live"); putExtra("playerId", "p7"); putExtra("data", "team")
        }
        requests(1)
        ShadowLocationServices.feed(52.5, 13.4)
        ShadowLocationServices.feed(48.8, 2.3)
        val ways = listOf("POST /fix", "socket /live")
        assertEquals(ways.flatMap { listOf(fix(it, "p7", 52.5, 13.4), fix(it, "p7", 48.8, 2.3)) }.toSet(), received(4))
        controller.destroy()
        requests(0)

        // Without a playerId the id is the device's ANDROID_ID; with an apiUrl where nothing listens,
        // both fixes still go over the socket.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val deadPort = ServerSocket(0).use { it.localPort }
        start { putExtra("apiUrl", "http://localhost:$deadPort/fix"); putExtra("socketUrl", "ws:$url/live") }
        requests(1)
        ShadowLocationServices.feed(1.5, 2.5)
        ShadowLocationServices.feed(3.5, 4.5)
        val expected = setOf(fix("socket /live", "device-1", 1.5, 2.5, "null"), fix("socket /live", "device-1", 3.5, 4.5, "null"))
        assertEquals(expected, received(2))
    }

    @Test
    fun withoutPermissionNothingIsRequestedAndTheServiceStays() {
        val service = start { putExtra("apiUrl", "http:$url/fix") }.get()
        assertEquals(0, requests(0))
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun otherIntentsDoNothing() {
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().get()
        assertEquals(START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertEquals(START_NOT_STICKY, service.onStartCommand(Intent("ACTION_UNKNOWN"), 0, 2))
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
