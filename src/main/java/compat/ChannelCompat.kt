/*
 * Builds one low-importance channel with id "location"; call prepare() before locationChannel(),
 * since reading the unset lateinit throws.
 */
package compat

import android.app.NotificationChannel
import android.app.NotificationManager

// The tracking notification's channel (API 26+).
object ChannelCompat {
    private lateinit var channel: NotificationChannel

    fun prepare() {
        channel = NotificationChannel("location", "Location tracking", NotificationManager.IMPORTANCE_LOW)
    }

    fun locationChannel() = channel
}
