/*
 * Runs a foreground service that streams location updates and forwards each fix to a server. A
 * start action reads the tracking settings and identifiers from the intent extras, shows an
 * ongoing notification with a Stop button, and starts collecting a location flow in the service
 * scope. Each location it receives is passed to LocationUpdateCoroutine. The Stop button sends a
 * stop action back to this same service. Stopping the service ends the foreground state, and
 * onDestroy cancels the scope, which ends the collection.
 */
package com.evrodex.feature_background_location

import compat.ChannelCompat

import app.location.ClientContext
import app.location.LocationUpdateCoroutine

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class LocationTrackingService : Service() {
    /**
     * Set in onCreate, which runs before any onStartCommand, so the start branch can use it.
     */
    private lateinit var locationClient: ClientContext
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and the IO dispatcher
     * runs the collection off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the active collection so that a repeated start can cancel it first.
     */
    private var trackingJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        locationClient = ClientContext(
            applicationContext,
            LocationServices.getFusedLocationProviderClient(applicationContext)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope also cancels trackingJob, which stops location collection.
        serviceScope.cancel()
    }

    /**
     * Binding is not supported, so callers can only start this service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action matches no branch and falls through to the return.
        when(intent?.action){
            "ACTION_START_TRACKING_LOCATION" -> {
                // The interval extra is read as an Int, with a default of 10 * 1000 = 10000, then
                // widened to Long.
                val interval: Long = intent!!.getIntExtra("interval", 10 * 1000).toLong()
                val displacement: Float = intent.getDoubleExtra("displacement", 0.0).toFloat()
                val priority : Int=intent.getIntExtra("priority",Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                val callback=intent.getStringExtra("callback")
                val apiUrl=intent.getStringExtra("apiUrl")
                val data = intent.getStringExtra("data")
                val playerId = intent.getStringExtra("playerId")
                val socketUrl = intent.getStringExtra("socketUrl")

                // Targets this same service with the stop action, so tapping Stop comes back
                // through onStartCommand.
                val stopSelf = Intent(applicationContext, LocationTrackingService::class.java).apply {
                    setAction("ACTION_STOP_TRACKING_LOCATION")
                }
                //check gps is on or off
                val locationManager =
                    getSystemService(Context.LOCATION_SERVICE) as LocationManager

                // If GPS is off, location settings are opened. NEW_TASK is required to start an
                // activity from a Service, and tracking starts either way.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(myIntent)
                }


                val pendingIntent = PendingIntent.getService(
                    applicationContext,
                    0,
                    stopSelf,
                    PendingIntent.FLAG_IMMUTABLE
                )

                // If the lookup fails, the notification title falls back to "Unknown".
                val ai: ApplicationInfo? = try {
                    applicationContext.packageManager.getApplicationInfo(applicationContext.applicationInfo.packageName, 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                val appName: String = if (ai != null) {
                    applicationContext.packageManager.getApplicationLabel(ai).toString()
                } else {
                    "Unknown"
                }
                val builder = NotificationCompat.Builder(applicationContext, "location").apply {
                    setContentTitle(appName)
                    setContentText("$appName is using location in the background")
                    setSmallIcon(R.drawable.desc)
                    setOngoing(true)
                    addAction(R.drawable.cancel,"Stop", pendingIntent)
                }
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Notification channels exist only on API 26 and above; prepare is called before
                // the channel is fetched and registered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ChannelCompat.prepare()
                    val notificationChannel = ChannelCompat.locationChannel()
                    notificationManager.createNotificationChannel(notificationChannel)
                }
                val deviceId = Settings.Secure.getString(
                    this.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                // Cancelling the previous job stops repeated start commands from running parallel
                // collectors.
                trackingJob?.cancel()
                trackingJob = locationClient
                    .getLocationUpdate(interval, displacement, priority)
                    .catch { e -> e.printStackTrace() }
                    .onEach {location ->
                        val id = when {
                            !playerId.isNullOrEmpty() -> playerId
                            !deviceId.isNullOrEmpty() -> deviceId
                            else -> Random.nextInt().toString()
                        }
                        LocationUpdateCoroutine(id,data,socketUrl,this,apiUrl,location).sendLocationUpdateToServer()
                    }
                    .launchIn(serviceScope)
                // Notification id 1 is shown as the ongoing foreground notification.
                startForeground(1, builder.build())
            }
            "ACTION_STOP_TRACKING_LOCATION" -> {
                // Passing true removes the notification, and stopSelf leads to onDestroy.
                stopForeground(true)
                stopSelf()
            }
        }
        // NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY

    }


}
