/*
 * Handles Firebase Cloud Messaging events. Each new registration token subscribes the app to three
 * topics and is written to a private file. Each data message carrying titulo and mensagem fields
 * is shown as a high-priority notification on channel "1", which is created on Android 8.0 and
 * later just before posting.
 */
package br.com.rentator.lojascentral.tools

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.util.TypedValue
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import br.com.rentator.lojascentral.R
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import java.io.FileOutputStream
import java.nio.charset.Charset

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val topicGlobal = "globals"

    private fun saveFile(context: Context, data: String) {
        try {
            val fOut: FileOutputStream =
                context.openFileOutput("fireBaseToken", MODE_PRIVATE)
            // MODE_PRIVATE overwrites the file, so it holds only the latest token, readable with
            // Config.readFile(context, "fireBaseToken"). Write errors are dropped.
            fOut.write(data.toByteArray(Charset.forName("UTF-8")))
            fOut.close()
        } catch (e: Exception) {
        }
    }

    private fun sendMyNotification(context: Context, title: String, message: String) {
        val notificationManager = NotificationManagerCompat.from(this)
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val typedValue = TypedValue()
        // A service runs under the platform's default theme: colorPrimary is in the application's.
        setTheme(applicationInfo.theme)
        // resourceId is the color resource the attribute points to, which setColor below turns
        // into a color value.
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)

        val mBuilder = NotificationCompat.Builder(this, "1")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(Notification.DEFAULT_ALL)
            .setColor(ContextCompat.getColor(context, typedValue.resourceId))
            .setSound(alarmSound)

        // Channels exist only from API 26; on older devices the builder's priority, defaults and
        // sound take their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel("1", "Geral", NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = longArrayOf(100, 100)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // With the fixed id 1, a later message replaces this notification instead of adding
        // another.
        notificationManager.notify(1, mBuilder.build())

    }

    override fun onNewToken(token: String) {

        // This runs on every new token, so the three topics are joined again after any token
        // change.
        FirebaseMessaging.getInstance().subscribeToTopic(topicGlobal)
        FirebaseMessaging.getInstance().subscribeToTopic("robdelivery")
        FirebaseMessaging.getInstance().subscribeToTopic("lojascentral")

        Log.d("token", "new token received")
        saveFile(this, token)

        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        try {
            if (remoteMessage.data.isNotEmpty()) {
                // Both keys must be present: getString throws when one is missing, the catch below
                // only logs it, and no notification is shown. A message with no data payload is
                // ignored.
                val json = JSONObject(remoteMessage.data)
                val mTitulo = json.getString("titulo")
                val mMensagem = json.getString("mensagem")
                sendMyNotification(this, mTitulo, mMensagem)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
