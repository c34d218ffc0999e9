package br.com.rentator.lojascentral

import android.Manifest
import android.location.Location
import android.location.LocationManager
import br.com.rentator.lojascentral.tools.MyFirebaseMessagingService
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Hands the token to the service as FCM does, after Firebase starts as at process start. */
fun giveToken(token: String) {
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken(token)
}

/** The user has granted the location permission and the device has this fix. */
fun giveFix(latitude: Double, longitude: Double) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val fix = Location(LocationManager.GPS_PROVIDER)
    fix.latitude = latitude
    fix.longitude = longitude
    fix.time = System.currentTimeMillis()
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
}
