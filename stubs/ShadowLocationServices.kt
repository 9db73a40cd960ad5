// Stand-in for Google Play services' fused location client, for Robolectric: the client keeps the
// callbacks of the requests in force, and feed() hands them a fix.
package stubs

import android.content.Context
import android.location.Location
import com.google.android.gms.location.*
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.*

@Implements(LocationServices::class)
object ShadowLocationServices {
    val callbacks: MutableSet<LocationCallback> = ConcurrentHashMap.newKeySet()

    @Implementation
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
        val type = FusedLocationProviderClient::class.java
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "requestLocationUpdates" -> callbacks += args[1] as LocationCallback
                "removeLocationUpdates" -> callbacks -= args[0] as LocationCallback
                else -> error(method)
            }
            Tasks.forResult(null)
        } as FusedLocationProviderClient
    }

    fun feed(latitude: Double, longitude: Double) = callbacks.forEach {
        it.onLocationResult(LocationResult.create(listOf(Location("fused").also { fix -> fix.latitude = latitude; fix.longitude = longitude })))
    }
}
