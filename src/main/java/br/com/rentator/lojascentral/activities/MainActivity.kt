/*
 * Shows the menu web page in a WebView, but only when the token read through Config is non-empty;
 * otherwise an error dialog is shown and confirming it finishes the activity through
 * onDialogOkClick. onCreate finds the views, reads the token and the address extras, then startWeb
 * sets up the WebView, writes device, token and address cookies for the menu URL and loads it.
 * Page-load callbacks drive the progress card and block touches until each page finishes. The page
 * can call back into native code through the JavaScript object named Android.
 */
package br.com.rentator.lojascentral.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import br.com.rentator.lojascentral.R
import br.com.rentator.lojascentral.dialog.MyDialog
import br.com.rentator.lojascentral.tools.Config

class MainActivity : AppCompatActivity(), MyDialog.NoticeDialogListener {

    class WebAppInterface(private val context: Context) {
        @JavascriptInterface
        fun openWhatsApp(number: String, message: String) {
            // number and message go into the query string as given, so number 5535999 and message
            // Oi yield send?phone=5535999&text=Oi.
            val url = "https://api.whatsapp.com/send?phone=$number&text=$message"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            // context is the activity passed in startWeb, so starting the view intent needs no
            // new-task flag.
            context.startActivity(intent)
        }
    }

    /**
     * These lateinit fields are set in onCreate; token must be assigned before startWeb builds the
     * token cookie.
     */
    private lateinit var web: WebView
    private lateinit var progressDialog: CardView
    private lateinit var barProgress: ProgressBar
    private lateinit var token: String

    private fun showAlert() {
        // Code 1 is the value onDialogOkClick matches to finish the activity, so confirming this
        // dialog closes the screen.
        val myDialog =
            MyDialog("Erro", "Token de autenticação não encontrado! Encerrando aplicativo!", 1)
        myDialog.show(supportFragmentManager, "erro")
    }

    private fun startWeb(
        estado: String,
        cidade: String,
        bairro: String,
        logradouro: String,
        numero: String,
        cep: String
    ) {
        // The card is shown up front so the screen is covered even before the first onPageStarted
        // arrives.
        progressDialog.visibility = View.VISIBLE
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                barProgress.progress = newProgress
                super.onProgressChanged(view, newProgress)
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Blocks every touch on the window while a page loads; onPageFinished clears the
                // same flag, so each page start is paired with a finish.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                // Reset so a new navigation does not start from the previous page's full bar.
                barProgress.progress = 0
                progressDialog.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressDialog.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                super.onPageFinished(view, url)
            }
        }

        web.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        web.addJavascriptInterface(WebAppInterface(this), "Android")

        //Define os cookies do servidor do cardápio.
        CookieManager.getInstance().let {
            // Cookies are written before loadUrl so the very first request to the menu URL already
            // carries them; each value goes in as is, for example app_estado=MG.
            it.setAcceptCookie(true)
            it.setCookie("https://shop.example/cardapio", "app_dispositivo=Android")
            it.setCookie("https://shop.example/cardapio", "app_franquia=central")
            it.setCookie("https://shop.example/cardapio", "app_nome=${Config.deviceName}")
            it.setCookie("https://shop.example/cardapio", "app_mac=${Config.getMacAddress(applicationContext)}")
            it.setCookie("https://shop.example/cardapio", "app_token=$token")
            it.setCookie("https://shop.example/cardapio", "app_estado=$estado")
            it.setCookie("https://shop.example/cardapio", "app_cidade=$cidade")
            it.setCookie("https://shop.example/cardapio", "app_bairro=$bairro")
            it.setCookie("https://shop.example/cardapio", "app_rua=$logradouro")
            it.setCookie("https://shop.example/cardapio", "app_numeroRua=$numero")
            it.setCookie("https://shop.example/cardapio", "app_cep=$cep")
        }

        web.loadUrl("https://shop.example/cardapio")
    }

    override fun onBackPressed() {
        // Both forms of the start URL count as the root; on any other page Back steps through the
        // WebView history, and only at the root does it close the activity.
        if (web.url != "https://shop.example/cardapio" && web.url != "https://shop.example/cardapio/") {
            web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        progressDialog = findViewById(R.id.progressDialog)
        barProgress = findViewById(R.id.progressBar)
        web = findViewById(R.id.main_web)
        // An empty result is treated as no token and leads to the error dialog.
        token = Config.readFile(this, "fireBaseToken")

        if (token.isEmpty()) {
            showAlert()
        } else {
            // Throws if the activity starts without extras; both launch paths in SplashScreen put
            // all six extras.
            val mBundle: Bundle = intent.extras!!
            // A missing key turns into the text null through the template, while the empty extras
            // from SplashScreen stay empty strings.
            val mBairro: String = "${mBundle.get("Bairro")}"
            val mRua: String = "${mBundle.get("Logradouro")}"
            val mNumero: String = "${mBundle.get("Numero")}"
            val mCEP: String = "${mBundle.get("CEP")}"

            val pullToRefresh: SwipeRefreshLayout = findViewById(R.id.pullToRefresh)
            // The spinner is stopped right away; the progress card shown by onPageStarted covers
            // the reload instead.
            pullToRefresh.setOnRefreshListener {
                web.reload()
                pullToRefresh.isRefreshing = false
            }

            // State and city are fixed here; the Estado and Cidade extras are not read.
            startWeb(
                "MG",
                "Varginha",
                mBairro,
                mRua,
                mNumero,
                mCEP,
            )
        }
    }

    /**
     * Only code 1 does anything; any other code leaves the activity open.
     */
    override fun onDialogOkClick(callInterface: Int) {
        when (callInterface) {
            1 -> {
                finish()
            }
        }
    }
}
