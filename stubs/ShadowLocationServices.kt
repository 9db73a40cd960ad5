// Stand-in for Google Play services, which serves the fused location client on a device: a Robolectric
// shadow (robolectric.properties) whose client serves requestLocationUpdates(request, callback, looper)
// and removeLocationUpdates(callback) from Android's LocationManager. Compiled for the tests only.
package stubs

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.*
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.*

@Implements(LocationServices::class, isInAndroidSdk = false)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listeners = ConcurrentHashMap<LocationCallback, LocationListener>()
            val type = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                val callback = args.getOrNull(1) as? LocationCallback
                when {
                    method.name == "requestLocationUpdates" && callback != null -> {
                        val request = args[0] as LocationRequest
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = listener
                        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis,
                            request.minUpdateDistanceMeters, listener, args[2] as Looper)
                    }
                    method.name == "removeLocationUpdates" && args[0] is LocationCallback ->
                        listeners.remove(args[0])?.let(manager::removeUpdates)
                    else -> throw UnsupportedOperationException(method.toString())
                }
                Tasks.forResult(null)
            } as FusedLocationProviderClient
        }
    }
}
