/*
 * Waits for a token to appear through Config, then gets location permission and a last known
 * location before opening MainActivity with address extras. A CountDownTimer polls for the token;
 * once found it cancels itself and calls checkPermission, which either goes straight to
 * checkLocation or asks the user, whose answer arrives in onRequestPermissionsResult. Every path
 * that opens MainActivity also finishes this activity, and a refusal or missing location falls
 * back to semGPS with empty extras. If the timer runs out with no token, an error dialog is shown
 * whose OK finishes the activity.
 */
package br.com.rentator.lojascentral.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import br.com.rentator.lojascentral.R
import br.com.rentator.lojascentral.dialog.MyDialog
import br.com.rentator.lojascentral.tools.Config

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

class SplashScreen : AppCompatActivity(), MyDialog.NoticeDialogListener {
    private lateinit var requestQueue: RequestQueue
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var timer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        requestQueue = Volley.newRequestQueue(applicationContext)
        setContentView(R.layout.activity_splash_screen)
        // 30 s limit with a tick every 2 s; ticks come at about 30000, 28000, 26000 and 24000 ms
        // left, so the 25000 test skips the first three and the first token check is about six
        // seconds in, then every two seconds.
        timer = object : CountDownTimer(30000, 2000) {
            override fun onTick(millisUntilFinished: Long) {
                if (millisUntilFinished <= 25000) {
                    if (Config.readFile(this@SplashScreen, "fireBaseToken") != "") {
                        // Cancelling stops later ticks and onFinish, so checkPermission runs only
                        // once from this path.
                        cancel()
                        checkPermission()
                    }
                }
            }

            override fun onFinish() {
                // One last check at the end, covering the stretch after the final tick that onTick
                // never sees.
                if (Config.readFile(this@SplashScreen, "fireBaseToken") != "") {
                    checkPermission()
                } else {
                    val myDialog =
                        MyDialog(
                            "Erro",
                            "Token de autenticação não encontrado. Encerrando aplicativo!",
                            1
                        )
                    // The user may have left with Home, after the state was saved: the dialog
                    // waits for the return.
                    supportFragmentManager.beginTransaction().add(myDialog, "erro")
                        .commitAllowingStateLoss()
                }
            }
        }.start()
    }

    override fun onDestroy() {
        // A splash that is left or re-created stops waiting; a new one starts its own timer.
        timer.cancel()
        super.onDestroy()
    }

    override fun onDialogOkClick(callInterface: Int) {
        // Any dialog code finishes here, unlike MainActivity, which acts only on 1.
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1 is the request code passed in checkPermission; a denial, an empty result from a
        // cancelled request or any other code leads to semGPS.
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocation()
                } else {
                    semGPS()
                }
            }
            else -> semGPS()
        }
    }

    private fun checkPermission() {
        if (ActivityCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            checkLocation()
        } else {
            // The answer arrives later in onRequestPermissionsResult, not as a return value here.
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ), 1
            )
        }
    }

    private fun checkLocation() {
        // lastLocation can succeed with null when no recent fix is cached; that case and a failed
        // task both go to semGPS, and listeners bound to this activity are dropped when it stops.
        fusedLocationClient.lastLocation.addOnSuccessListener(this) { location ->
            if (location != null) {
                getCities(location.latitude, location.longitude)
            } else {
                semGPS()
            }
        }.addOnFailureListener(this) {
            semGPS()
        }
    }

    private fun getCities(latitude: Double, longitude: Double) {
        // latitude and longitude are not put in the intent; this path sends fixed MG and Varginha
        // with empty address parts.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("Estado", "MG")
        intent.putExtra("Cidade", "Varginha")
        intent.putExtra("Bairro", "")
        intent.putExtra("Logradouro", "")
        intent.putExtra("Numero", "")
        intent.putExtra("CEP", "")
        startActivity(intent)
        // finish removes the splash so Back from MainActivity does not return here.
        finish()
    }

    private fun semGPS() {
        // Same keys as getCities, but with every value empty.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("Estado", "")
        intent.putExtra("Cidade", "")
        intent.putExtra("Bairro", "")
        intent.putExtra("Logradouro", "")
        intent.putExtra("Numero", "")
        intent.putExtra("CEP", "")
        startActivity(intent)
        finish()
    }
}
