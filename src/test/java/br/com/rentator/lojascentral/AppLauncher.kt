/*
 * Runs the app end to end under Robolectric and prints where it ends up. Firebase is started
 * first, then an FCM token and a location fix are handed over if their system properties are set.
 * Next it launches the splash from the package's launch intent and advances the main looper one
 * second at a time, denying the location prompt once it appears. At the end it prints either the
 * splash's dialog message or the main activity, its WebView's loaded URL and that URL's cookies.
 */
package br.com.rentator.lojascentral

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import br.com.rentator.lojascentral.activities.MainActivity
import br.com.rentator.lojascentral.activities.SplashScreen
import br.com.rentator.lojascentral.tools.MyFirebaseMessagingService
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.TimeUnit

/**
 * Starts the app under Robolectric as a device would, doing the host's part and no more:
 * mvn -q test -Dtest=AppLauncher [-Dtoken=TOKEN] [-Dlat=LATITUDE -Dlon=LONGITUDE]
 * Surefire's default patterns leave this class out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Firebase starts here on every run, whether or not a token is given.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        System.getProperty("token")?.let {
            Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken(it)
        }
        val lat = System.getProperty("lat")
        val lon = System.getProperty("lon")
        if (lat != null && lon != null) giveFix(lat.toDouble(), lon.toDouble())

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launch).setup().get()
        var answered = false
        // Thirty-one one-second steps carry the clock just past the 30-second no-token timeout
        // that SplashScreenTest checks.
        repeat(31) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            // The user answers the location prompt with denied.
            if (!answered && shadowOf(splash).lastRequestedPermission != null) {
                // The flag makes the denial happen only once, because lastRequestedPermission
                // stays set on every later step.
                answered = true
                splash.onRequestPermissionsResult(
                    1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    intArrayOf(PackageManager.PERMISSION_DENIED)
                )
            }
        }

        val started: Intent? = shadowOf(splash).nextStartedActivity
        // Null means the splash never started MainActivity, so the dialog it showed is printed
        // instead; if no dialog exists either, the cast of null throws.
        if (started == null) {
            println("Activity: SplashScreen")
            println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message)
            return
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        println("Activity: " + main.javaClass.simpleName)
        val url = shadowOf(main.findViewById<WebView>(R.id.main_web)).lastLoadedUrl
        println("URL: $url")
        // Prints null when no URL was loaded.
        println("Cookies: " + url?.let { CookieManager.getInstance().getCookie(it) })
    }
}
