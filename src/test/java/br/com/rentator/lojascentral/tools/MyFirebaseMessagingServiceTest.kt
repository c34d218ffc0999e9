/*
 * Tests the messaging service and Config.readFile. Tokens reach the service through giveToken and
 * are read back from the app's private file "fireBaseToken". Data messages are built with
 * RemoteMessage.Builder and passed to onMessageReceived. Posted notifications are then read from
 * NotificationManager's shadow.
 */
package br.com.rentator.lojascentral.tools

import android.app.Notification
import android.app.NotificationManager
import br.com.rentator.lojascentral.giveToken
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun newTokenReplacesTheSavedOne() {
        giveToken("old-token")
        giveToken("new-token")
        // The saved file holds only the latest token, not both.
        assertEquals("new-token", Config.readFile(app, "fireBaseToken"))
    }

    @Test
    fun readFileReadsUtf8WholeAndMissingAsEmpty() {
        // A fresh test app has no files, so a missing file must read as the empty string.
        assertEquals("", Config.readFile(app, "fireBaseToken"))
        // Mode 0 is MODE_PRIVATE; the accented text checks that readFile decodes UTF-8 and returns
        // the whole content.
        app.openFileOutput("texto", 0).use { it.write("Promoção: pão de queijo".toByteArray()) }
        assertEquals("Promoção: pão de queijo", Config.readFile(app, "texto"))
    }

    @Test
    fun dataMessageWithTitleAndTextIsNotifiedAndReplaced() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun receive(vararg data: Pair<String, String>) = service.onMessageReceived(
            RemoteMessage.Builder("to").apply { data.forEach { addData(it.first, it.second) } }.build()
        )

        receive("titulo" to "Promo")
        receive("mensagem" to "Pizza 2x1 hoje")
        // A message with only one of titulo and mensagem posts nothing.
        assertEquals(0, notifications.allNotifications.size)

        receive("titulo" to "Promo", "mensagem" to "Pizza 2x1 hoje")
        receive("titulo" to "Promo 2", "mensagem" to "Esfiha 3x2")
        // single() passes only if the second notification replaced the first.
        val shown = notifications.allNotifications.single()
        assertEquals("Promo 2", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Esfiha 3x2", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("1", shown.channelId)
        // A device refuses a notification without a small icon.
        assertNotNull(shown.smallIcon)
    }
}
