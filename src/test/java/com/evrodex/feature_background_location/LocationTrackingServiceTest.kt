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
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.ShadowLocationServices.callbacks
import stubs.ShadowLocationServices.feed

@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!

    // The stand-in tracking server on a free port; each line it prints is one thing it received.
    private val server = ProcessBuilder("node", "stubs/server.js", "0").start()
    private val lines = LinkedBlockingQueue<String>().also { thread { server.inputStream.bufferedReader().forEachLine(it::add) } }
    private val url = "//localhost:" + lines.poll(9, SECONDS)!!.substringAfterLast(" ")

    @After
    fun tearDown() {
        server.destroy()
        callbacks.clear()
    }

    private fun start(extras: Intent.() -> Unit = {}) = Robolectric.buildService(LocationTrackingService::class.java,
        Intent(app, LocationTrackingService::class.java).setAction("ACTION_START_TRACKING_LOCATION").apply(extras)).create().startCommand(0, 1)

    private fun grant() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)

    private fun requests(count: Int): Int {
        for (wait in 1..500) if (callbacks.size != count) Thread.sleep(10)
        return callbacks.size
    }

    private fun received(vararg fixes: String) = assertEquals(fixes.toSet(), List(fixes.size) { lines.poll(5, SECONDS) }.toSet())

    private fun fix(way: String, id: String, latitude: Double, data: String = "\"team\"") =
        """$way {"id":"$id","latitude":$latitude,"longitude":1.5,"data":$data}"""

    @Test
    fun startGoesForegroundAndStopActionStopsIt() {
        grant()
        val controller = start()
        val service = shadowOf(controller.get())
        assertNotNull(notificationManager.getNotificationChannel("location"))
        val label = "Background Location"
        with(service.lastForegroundNotification) {
            assertEquals(
                listOf(1, "location", label, "$label is using location in the background", R.drawable.desc, "Stop"),
                listOf(service.lastForegroundNotificationId, channelId, extras.getString(EXTRA_TITLE), extras.getString(EXTRA_TEXT),
                    smallIcon.resId, actions.single().title))
            assertEquals(1, requests(1))
            actions[0].actionIntent.send()
        }
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf)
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
        feed(52.5, 1.5)
        feed(48.5, 1.5)
        received(*listOf("POST /fix", "socket /live").flatMap { listOf(fix(it, "p7", 52.5), fix(it, "p7", 48.5)) }.toTypedArray())
        controller.destroy()
        requests(0)

        // No playerId: the id is the ANDROID_ID. Nothing listens at apiUrl: the fixes still go over the socket.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        start { putExtra("apiUrl", "http://localhost:${ServerSocket(0).use { it.localPort }}"); putExtra("socketUrl", "ws:$url/live") }
        requests(1)
        feed(3.5, 1.5)
        feed(4.5, 1.5)
        received(fix("socket /live", "device-1", 3.5, "null"), fix("socket /live", "device-1", 4.5, "null"))
    }

    @Test
    fun withoutPermissionNothingIsRequestedAndTheServiceStays() {
        val service = start().get()
        assertEquals(0, requests(0))
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun otherIntentsDoNothing() {
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().get()
        assertEquals(listOf(START_NOT_STICKY, START_NOT_STICKY), listOf(null, Intent("ACTION_UNKNOWN")).map { service.onStartCommand(it, 0, 1) })
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
