/*
 * Holds app-wide constants and two helpers. One reads the device's Wi-Fi MAC address, with a fixed
 * fallback string. The other reads a private app file into a string.
 */
package br.com.rentator.lojascentral.tools

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale

@Suppress("DEPRECATION")
class Config {

    companion object {
        const val urlIndex: String = "https://store.example/cardapio"
        val deviceName: String = Build.MODEL

        fun getMacAddress(context: Context): String {
            return try {
                val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val info = manager.connectionInfo
                // Any failure, such as a missing Wi-Fi service or a null address, falls to the
                // catch and returns the fixed string below.
                info.macAddress.uppercase(Locale.ROOT)
            } catch (t: Exception) {
                "02:00:00:00:00:00"
            }
        }

        fun readFile(context: Context, file: String): String {
            var fIn: FileInputStream? = null
            var isr: BufferedReader? = null
            val data = StringBuilder("")
            // Errors are swallowed: a missing file gives an empty string, and a failure mid-read
            // returns what was read so far.
            try {
                fIn = context.openFileInput(file)
                isr = BufferedReader(InputStreamReader(fIn, "UTF-8"))
                var n: Int = isr.read() // n is the next character read, -1 at end of file
                while (n != -1) {
                    data.append(n.toChar())
                    n = isr.read()
                }
            } catch (ignored: Exception) {
            } finally {
                // Closing the reader closes the stream under it.
                (isr ?: fIn)?.close()
            }
            return data.toString()
        }
    }
}
