/*
 * Turns a fused location client into a cold Flow. Each collection registers its own callback,
 * built from the interval, minimum distance and priority. It forwards every fix and removes that
 * same callback when collection ends.
 */
package app.location

import android.Manifest.permission.*
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.os.Looper

import com.google.android.gms.location.*

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class ClientContext(private val context: Context, private val client: FusedLocationProviderClient) {
    // Requests fixes while collected; fails without location permission.
    fun getLocationUpdate(interval: Long, displacement: Float, priority: Int): Flow<Location> = callbackFlow {
        // Either fine or coarse permission is enough, and the exception surfaces to the collector.
        if (listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).none { context.checkSelfPermission(it) == PERMISSION_GRANTED }) {
            throw SecurityException("Missing location permission")
        }
        val request = LocationRequest.Builder(priority, interval).setMinUpdateDistanceMeters(displacement).build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // trySend drops a fix instead of suspending when the channel buffer is full.
                result.locations.forEach { trySend(it) }
            }
        }
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        awaitClose { client.removeLocationUpdates(callback) }
    }
}
