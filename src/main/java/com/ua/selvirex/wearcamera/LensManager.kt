package com.ua.selvirex.wearcamera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import kotlin.math.abs
import kotlin.math.floor

/** The phone's location for the GPS tags of photos, from the fused location provider. */
class LensManager(private val context: Context) {

    /** One location request: started once, cancelled by the owner. */
    interface LocationSource {
        fun startUpdates()
        fun cancelUpdates()
    }

    val locationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    val locationRequest: Lazy<LocationRequest> = lazy {
        LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(10000L)
    }

    val hasLocationFeature: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    /** Delivers one location; without a location permission only onFailure is called. */
    fun requestLocationUpdates(onLocation: (Location) -> Unit, onFailure: () -> Unit) {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            LocationUpdateTask(this, onLocation, onFailure).startUpdates()
        } else {
            onFailure()
        }
    }

    /** A coordinate as the EXIF rational "degrees/1,minutes/1,seconds/1000", e.g. 50.4501 -> "50/1,27/1,360/1000". */
    fun toDms(coordinate: Double): String {
        var value = abs(coordinate)
        val degrees = floor(value).toInt()
        value = (value - degrees) * 60
        val minutes = floor(value).toInt()
        val seconds = Math.round((value - minutes) * 60 * 1000)
        return "$degrees/1,$minutes/1,$seconds/1000"
    }
}
