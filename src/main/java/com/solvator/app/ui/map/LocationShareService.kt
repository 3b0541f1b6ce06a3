/*
 * Runs a foreground service that streams the device's position to a room over a socket client.
 * Each start command either honours the stop action or, given a stored room session and a location
 * permission, replaces any previous client, seeds the last known fix and re-registers the GPS and
 * network listeners. Every new fix updates latestLocation and is sent at once, and on connection
 * the client resends latestLocation. Each path where the service stops itself first clears
 * LocationShareStore, and onDestroy unregisters the listener and closes the socket.
 */
package com.solvator.app.ui.map

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.solvator.app.R

class LocationShareService : Service() {
    private lateinit var locationManager: LocationManager
    private var socketClient: RoomSocketClient? = null
    private var latestLocation: Location? = null

    private val locationListener = LocationListener { location -> publishLocation(location) }

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        createNotificationChannel()
        // Called in onCreate so the service is already in the foreground before any start command,
        // including the stop action, is handled.
        startForeground(NOTIFICATION_ID, notification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            LocationShareStore(this).stop()
            stopSelf()
            return START_NOT_STICKY
        }

        // Without a saved session there is no room to join, so sharing is marked inactive and the
        // service ends.
        val session = RoomSessionStore(this).read() ?: run {
            LocationShareStore(this).stop()
            stopSelf()
            return START_NOT_STICKY
        }

        if (!hasLocationPermission()) {
            LocationShareStore(this).stop()
            stopSelf()
            return START_NOT_STICKY
        }

        // Seeds latestLocation so the onConnected callback has a fix to send before the first
        // listener update arrives.
        latestLocation = mostRecentKnownLocation()
        // Closing the old client first keeps a repeated start command from leaving a second
        // connection open.
        socketClient?.close()
        socketClient = RoomSocketClient(
            baseUrl = ServerEndpointStore(this, "https://tracking.example").get(),
            // The server's hello or snapshot is answered with the latest fix.
            onConnected = { _ ->
                latestLocation?.let(::sendLocation)
            },
            onDisconnected = { },
            onParticipants = { },
        ).also { it.connect(session.roomCode, session.sessionToken, false) }

        // Resets registrations so that, after each start command, only the providers enabled at
        // that moment are attached.
        locationManager.removeUpdates(locationListener)
        requestLocationUpdates(LocationManager.GPS_PROVIDER)
        requestLocationUpdates(LocationManager.NETWORK_PROVIDER)

        // If the system recreates the service, onStartCommand runs again with a null intent, which
        // skips the stop check and reconnects from the stored session.
        return START_STICKY
    }

    override fun onDestroy() {
        locationManager.removeUpdates(locationListener)
        socketClient?.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun publishLocation(location: Location) {
        latestLocation = location
        sendLocation(location)
    }

    private fun sendLocation(location: Location) {
        socketClient?.publishPosition(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy,
        )
    }

    private fun requestLocationUpdates(provider: String) {
        // A disabled provider is skipped, and runCatching swallows any exception from
        // registration, so an unusable provider simply adds no updates.
        if (!locationManager.isProviderEnabled(provider)) return
        runCatching {
            locationManager.requestLocationUpdates(
                provider,
                BACKGROUND_INTERVAL_MILLIS,
                BACKGROUND_MIN_DISTANCE_METERS,
                locationListener,
                mainLooper,
            )
        }
    }

    /**
     * Permission is checked in onStartCommand before this is called. A provider that throws or has
     * no fix is dropped, the newest remaining fix by time wins, and the result is null when none
     * exists.
     */
    @SuppressLint("MissingPermission")
    private fun mostRecentKnownLocation(): Location? =
        listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
        )
            .mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "FollowMe 위치 공유",
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun notification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("FollowMe 위치 공유 중")
            .setContentText("백그라운드에서는 내 위치를 저주기로 공유해요")
            .setOngoing(true)
            .build()

    companion object {
        const val ACTION_STOP = "com.solvator.app.action.STOP_LOCATION_SHARE"
        private const val CHANNEL_ID = "location_share"
        private const val NOTIFICATION_ID = 1001
        // Passed to each provider as the minimum time and distance between updates: 15 seconds and
        // 20 meters.
        private const val BACKGROUND_INTERVAL_MILLIS = 15_000L
        private const val BACKGROUND_MIN_DISTANCE_METERS = 20f
    }
}
