// Stand-in for Google Play services, which serves the fused location client on a device: a Robolectric
// shadow whose client keeps the callbacks of the requests in force, and feed() hands them a fix.
package stubs

import android.content.Context
import android.location.Location
import com.google.android.gms.location.*
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.*

@Implements(LocationServices::class, isInAndroidSdk = false)
object ShadowLocationServices {
    val callbacks: MutableSet<LocationCallback> = ConcurrentHashMap.newKeySet()

    @Resetter
    @JvmStatic
    fun reset() = callbacks.clear()

    @Implementation
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
        val type = FusedLocationProviderClient::class.java
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "requestLocationUpdates" -> callbacks += args[1] as LocationCallback
                "removeLocationUpdates" -> callbacks -= args[0] as LocationCallback
                else -> throw UnsupportedOperationException(method.toString())
            }
            Tasks.forResult(null)
        } as FusedLocationProviderClient
    }

    fun feed(latitude: Double, longitude: Double) = callbacks.forEach {
        it.onLocationResult(LocationResult.create(listOf(Location("fused").also { fix -> fix.latitude = latitude; fix.longitude = longitude })))
    }
}
