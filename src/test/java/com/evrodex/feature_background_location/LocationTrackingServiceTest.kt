/*
 * Runs the tracking service under Robolectric, feeding fixes through ShadowLocationServices.
 * Uploads go to a node server whose stdout fills one queue. The queue's first line gives the port,
 * and later lines record the fixes the server got. Tests then check the foreground notification,
 * started activities and how many location callbacks are registered.
 */
package com.evrodex.feature_background_location

import android.app.Notification.*
import android.app.NotificationManager
import android.app.Service.START_NOT_STICKY
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.*
import stubs.ShadowLocationServices.feed

@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!

    private val server = ProcessBuilder("node", "stubs/server.js", "0").start()
    private val lines = LinkedBlockingQueue<String>().also { thread { server.inputStream.bufferedReader().forEachLine(it::add) } }
    /**
     * The server's first printed line must end with its port; if no line comes within 9 seconds,
     * the !! throws.
     */
    private val url = "//localhost:" + lines.poll(9, SECONDS)!!.substringAfterLast(" ")

    @After
    fun tearDown() {
        server.destroy()
        // ShadowLocationServices is a process-wide object, so callbacks left by one test would
        // distort the requests() counts in the next.
        ShadowLocationServices.callbacks.clear()
    }

    /**
     * Takes one line per expected fix, waiting up to 5 seconds each; the set comparison ignores
     * order, and a missing line adds null.
     */
    private fun received(fixes: List<String>) = assertEquals(fixes.toSet(), List(fixes.size) { lines.poll(5, SECONDS) }.toSet())

    private fun fix(way: String, latitude: Double) = """$way {"id":"p7","latitude":$latitude,"longitude":1.5,"data":"team"}"""

    @Test
    fun startGoesForegroundAndStopActionStopsIt() {
        val controller = start()
        val service = shadowOf(controller.get())
        assertNotNull(notificationManager.getNotificationChannel("location"))
        val label = "Background Location"
        with(service.lastForegroundNotification) {
            assertEquals(
                listOf(1, "location", label, "$label is using location in the background", R.drawable.desc, "Stop"),
                listOf(service.lastForegroundNotificationId, channelId, extras.getString(EXTRA_TITLE), extras.getString(EXTRA_TEXT),
                    smallIcon.resId, actions.single().title))
            // A second start command must not register a second location request.
            controller.startCommand(0, 2)
            assertEquals(1, requests(2))
        }
        pressStop(controller)
        assertTrue(service.isStoppedBySelf)
        assertEquals(0, notificationManager.activeNotifications.size)
        controller.destroy()
        // No callbacks remain after destroy, so the request was removed.
        assertEquals(0, requests(0))
    }

    @Test
    fun gpsOffOpensLocationSettingsAndStillTracks() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        start()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.action)
        // Starting an activity from a service context needs this flag.
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(1, requests(1))
    }

    @Test
    fun fixesArePostedAndSentOverSocket() {
        start {
            putExtra("apiUrl", "http:$url/fix"); putExtra("socketUrl", "ws:$url/live"); putExtra("playerId", "p7"); putExtra("data", "team")
        }
        requests(1)
        feed(52.5, 1.5)
        feed(48.5, 1.5)
        // Each fix reaches both the POST endpoint and the socket, giving four lines.
        received(listOf("POST /fix", "socket /live").flatMap { listOf(fix(it, 52.5), fix(it, 48.5)) })
    }

    @Test
    fun otherIntentsDoNothing() {
        // Built without start(), so no permission grant or start intent comes before these calls.
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().get()
        assertEquals(listOf(START_NOT_STICKY, START_NOT_STICKY), listOf(null, Intent("ACTION_UNKNOWN")).map { service.onStartCommand(it, 0, 1) })
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
