/*
 * Tests how the splash decides where to go next. Tokens and location fixes are set up through the
 * Host helpers, then the main looper's clock is advanced to reach the splash's timed steps. A
 * saved token leads to MainActivity, whose six address extras hold the resolved place or empty
 * strings. Without a token, a dialog appears at thirty seconds and survives re-creation and
 * backgrounding. Destroying the splash stops the wait.
 */
package br.com.rentator.lojascentral.activities

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import br.com.rentator.lojascentral.dialog.MyDialog
import br.com.rentator.lojascentral.giveFix
import br.com.rentator.lojascentral.giveToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    private val location = Manifest.permission.ACCESS_FINE_LOCATION

    /**
     * idleFor moves the clock forward and runs everything due in that span, so timed steps fire
     * without real waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    private fun startSplash() = Robolectric.buildActivity(SplashScreen::class.java).setup().get()

    private val noToken = "Token de autenticação não encontrado. Encerrando aplicativo!"

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** The address extras that the splash hands MainActivity, in the order Estado..CEP. */
    private fun startedExtras(splash: SplashScreen): List<String?> {
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(splash.isFinishing)
        // The order here fixes the order of the expected lists in the tests.
        return listOf("Estado", "Cidade", "Bairro", "Logradouro", "Numero", "CEP").map {
            intent.getStringExtra(it)
        }
    }

    @Test
    fun deviceFixStartsMainActivityInTheCity() {
        giveToken("token")
        giveFix(-21.55, -45.43)
        val splash = startSplash()

        idle(6)
        // The fix must resolve to state and city only, with the street fields empty.
        assertEquals(listOf("MG", "Varginha", "", "", "", ""), startedExtras(splash))
    }

    @Test
    fun deniedPromptOrNoFixStartsMainActivityWithoutAddress() {
        giveToken("token")
        val denied = startSplash()
        idle(6)
        // With no giveFix the permission is not granted, so the splash asks for exactly fine
        // location.
        assertEquals(location, shadowOf(denied).lastRequestedPermission.requestedPermissions.single())
        denied.onRequestPermissionsResult(1, arrayOf(location), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(List(6) { "" }, startedExtras(denied))

        val noFix = startSplash()
        idle(6)
        // The permission is granted but no fix was simulated, so there is no location; the extra
        // second lets that path finish.
        noFix.onRequestPermissionsResult(1, arrayOf(location), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle(1)
        assertEquals(List(6) { "" }, startedExtras(noFix))
    }

    @Test
    fun noTokenShowsTheErrorAtThirtySecondsAndOkCloses() {
        val controller = Robolectric.buildActivity(SplashScreen::class.java).setup()
        idle(29)
        // At 29 seconds there is no dialog yet; the next two seconds cross the 30-second mark.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        idle(2)
        assertEquals(noToken, shadowOf(latestDialog()).message)
        // A rotation re-creates the splash and its dialog.
        val splash = controller.recreate().get()
        // idle(0) runs queued work without advancing the clock, which lets the re-created dialog
        // show.
        idle(0)
        val dialog = latestDialog()
        assertEquals(noToken, shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(splash.isFinishing)
        // Closing through OK must not start MainActivity.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun homeKeepsTheErrorAndLeavingEndsTheWait() {
        // Pausing and stopping stands in for the home key; the dialog shown during the stop must
        // still be there after returning.
        val home = Robolectric.buildActivity(SplashScreen::class.java).setup().pause().stop()
        idle(31)
        home.restart().start().resume()
        idle(0)
        assertEquals(noToken, shadowOf(latestDialog()).message)

        val back = Robolectric.buildActivity(SplashScreen::class.java).setup().pause().stop().destroy().get()
        giveToken("token")
        idle(31)
        // A token saved after the splash is destroyed must not lead to the location prompt.
        assertNull(shadowOf(back).lastRequestedPermission)
    }

    @Test
    fun dialogCodeZeroOnlyDismisses() {
        val splash = startSplash()
        // Code 0 is the case where OK must only close the dialog and leave the activity running.
        MyDialog("Aviso", "Mensagem", 0).show(splash.supportFragmentManager, "aviso")
        idle(0)
        val dialog = latestDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertFalse(dialog.isShowing)
        assertFalse(splash.isFinishing)
    }
}
