// Stand-in for the Android host's part around LocationTrackingService, under Robolectric: starts it,
// feeds GPS fixes and delivers its Stop action. The tests use it; HostRunner runs the service against
// a tracking server (by default the stand-in server.js), see the README.
package stubs

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification.*
import android.content.*
import android.location.*
import android.os.*
import com.evrodex.feature_background_location.LocationTrackingService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

val app get() = RuntimeEnvironment.getApplication()
val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

fun startTracking(extras: Intent.() -> Unit): ServiceController<LocationTrackingService> {
    val intent = Intent(app, LocationTrackingService::class.java).setAction("ACTION_START_TRACKING_LOCATION").apply(extras)
    return Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1)
}

fun waitUntil(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    return condition()
}

fun listenerCount() = shadowOf(locationManager).requestLocationUpdateListeners.size

// Waits until the flow has registered its request on an IO thread, feeds one fix and lets a minute pass.
fun feed(latitude: Double, longitude: Double) {
    waitUntil { listenerCount() > 0 }
    shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        it.time = System.currentTimeMillis()
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
}

// Sends the Stop action's PendingIntent and hands the intent that it starts to the service.
fun stop(controller: ServiceController<LocationTrackingService>) {
    shadowOf(controller.get()).lastForegroundNotification.actions[0].actionIntent.send()
    controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
}

@RunWith(RobolectricTestRunner::class)
class HostRunner {
    @Test
    fun run() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val property = { name: String, default: String? -> System.getProperty(name, default) }
        val controller = startTracking {
            putExtra("apiUrl", property("apiUrl", "http://localhost:8080/location"))
            putExtra("socketUrl", property("socketUrl", "ws://localhost:8080/socket"))
            putExtra("playerId", property("playerId", null))
            putExtra("data", property("data", null))
            putExtra("interval", property("interval", "10000").toInt())
            putExtra("displacement", property("displacement", "0").toDouble())
            putExtra("priority", property("priority", "102").toInt())
        }
        val notification = shadowOf(controller.get()).lastForegroundNotification
        println("Notification: ${notification.extras.getString(EXTRA_TITLE)} / ${notification.extras.getString(EXTRA_TEXT)}" +
            " / actions ${notification.actions.map { it.title }}")
        for (fix in property("fixes", "52.52,13.40").split(";")) {
            val (latitude, longitude) = fix.split(",").map(String::toDouble)
            feed(latitude, longitude)
        }
        Thread.sleep(1000)
        stop(controller)
        controller.destroy()
        println("Service stopped: ${shadowOf(controller.get()).isStoppedBySelf}")
    }
}
