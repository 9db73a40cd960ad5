// Android host's part under Robolectric: ShadowLocationServices stands in for Play services' location
// client, feed() hands its requests a fix; Host runs the service.
package stubs

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification.*
import android.content.*
import android.location.Location
import com.evrodex.feature_background_location.LocationTrackingService
import com.google.android.gms.location.*
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.*

@Implements(LocationServices::class)
object ShadowLocationServices {
    val callbacks: MutableSet<LocationCallback> = ConcurrentHashMap.newKeySet()

    @Implementation
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
        val type = FusedLocationProviderClient::class.java
        // The real client applies the request's interval, distance and priority. This proxy
        // ignores them, only adds or removes the callback, and answers every call with a completed
        // task holding null.
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "requestLocationUpdates" -> callbacks += args[1] as LocationCallback
                "removeLocationUpdates" -> callbacks -= args[0] as LocationCallback
            }
            Tasks.forResult(null)
        } as FusedLocationProviderClient
    }

    // Invokes callbacks directly on the caller's thread, while the real client delivers them on
    // the Looper given to requestLocationUpdates.
    fun feed(latitude: Double, longitude: Double) = callbacks.forEach {
        it.onLocationResult(LocationResult.create(listOf(Location("fused").also { fix -> fix.latitude = latitude; fix.longitude = longitude })))
    }
}

val app get() = RuntimeEnvironment.getApplication()

fun start(extras: Intent.() -> Unit = {}) = Robolectric.buildService(LocationTrackingService::class.java,
    Intent(app, LocationTrackingService::class.java).setAction("ACTION_START_TRACKING_LOCATION").apply(extras))
    .also { shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION) }.create().startCommand(0, 1)

fun requests(count: Int) = with(ShadowLocationServices.callbacks) {
    for (wait in 1..500) if (size != count) Thread.sleep(10)
    size
}

fun pressStop(controller: ServiceController<LocationTrackingService>) {
    shadowOf(controller.get()).lastForegroundNotification.actions[0].actionIntent.send()
    controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
}

@RunWith(RobolectricTestRunner::class)
class Host {
    @Test
    fun run() {
        val controller = start { listOf("apiUrl", "socketUrl", "playerId", "data").forEach { putExtra(it, System.getProperty(it)) } }
        requests(1)
        for (fix in System.getProperty("fixes").split(";")) fix.split(",").map(String::toDouble).let { ShadowLocationServices.feed(it[0], it[1]) }
        Thread.sleep(2000)
        with(shadowOf(controller.get()).lastForegroundNotification) {
            println("${extras.getString(EXTRA_TITLE)} | ${extras.getString(EXTRA_TEXT)} | ${actions[0].title}")
        }
        pressStop(controller)
        println("stopped itself: ${shadowOf(controller.get()).isStoppedBySelf}")
    }
}
