/*
 * Tests MainActivity as the splash leaves it: a token saved through giveToken and address extras
 * in the intent. Robolectric's WebView loads no pages, so the tests read its shadow for loaded
 * URLs, reload and back calls. Page events are driven by calling the registered WebView clients
 * and the refresh listener directly. The resulting state is then read from views, window flags,
 * cookies and started intents.
 */
package br.com.rentator.lojascentral.activities

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.rentator.lojascentral.R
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The first URL the activity is expected to load; subpage URLs in the back test are built from
     * it.
     */
    private val menu = "https://shop.example/cardapio"

    /** MainActivity as the splash starts it, with a saved token. */
    private fun startMain(): MainActivity {
        giveToken("token-123")
        // These extras yield the app_estado through app_cep cookies checked below.
        val intent = Intent().putExtra("Estado", "MG").putExtra("Cidade", "Varginha")
            .putExtra("Bairro", "Centro").putExtra("Logradouro", "Rua A")
            .putExtra("Numero", "10").putExtra("CEP", "37000-000")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun web(main: MainActivity) = main.findViewById<WebView>(R.id.main_web)

    @Test
    fun loadsTheMenuWithTheAppCookies() {
        val main = startMain()
        assertEquals(menu, shadowOf(web(main)).lastLoadedUrl)
        // getCookie joins every cookie for the URL with "; ", so splitting gives exact name=value
        // entries, and any change in encoding or spacing fails the match.
        val cookies = CookieManager.getInstance().getCookie(menu).split("; ")
        for (cookie in listOf(
            "app_dispositivo=Android", "app_franquia=central", "app_token=token-123",
            "app_estado=MG", "app_cidade=Varginha", "app_bairro=Centro", "app_rua=Rua A",
            "app_numeroRua=10", "app_cep=37000-000"
        )) assertTrue(cookie, cookie in cookies)
        // Only the presence of app_nome and app_mac is checked, because the test does not fix
        // their values.
        assertTrue(cookies.any { it.startsWith("app_nome=") })
        assertTrue(cookies.any { it.startsWith("app_mac=") })
    }

    @Test
    fun noTokenShowsTheErrorAndOkFinishes() {
        // With no giveToken nothing is saved, so no URL may be loaded.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(web(main)).lastLoadedUrl)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // This text differs by one punctuation mark from the splash's no-token text, so each test
        // keeps its own copy.
        assertEquals("Token de autenticação não encontrado! Encerrando aplicativo!", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the click's queued work, so the finish has happened before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun pageLoadShowsProgressAndBlocksTouches() {
        val main = startMain()
        val web = shadowOf(web(main))
        val card = main.findViewById<View>(R.id.progressDialog)
        val bar = main.findViewById<ProgressBar>(R.id.progressBar)
        // Infix and binds tighter than !=, so this reads as (flags and FLAG_NOT_TOUCHABLE) != 0.
        fun touchBlocked() = main.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0

        // The clients are called in the order a real load uses: started, then progress, then
        // finished.
        web.webViewClient.onPageStarted(web(main), menu, null)
        assertEquals(View.VISIBLE, card.visibility)
        assertTrue(touchBlocked())
        web.webChromeClient.onProgressChanged(web(main), 60)
        assertEquals(60, bar.progress)
        web.webViewClient.onPageFinished(web(main), menu)
        assertEquals(View.GONE, card.visibility)
        assertFalse(touchBlocked())
    }

    @Test
    fun pullToRefreshReloadsAndClearsTheSpinner() {
        val main = startMain()
        val pull = main.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        // The spinner is set first, so the assertion after the refresh shows that the listener
        // cleared it.
        pull.isRefreshing = true
        // SwipeRefreshLayout calls its listener when its spinner animation ends, which Robolectric
        // never runs: call the listener that the activity registered.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(web(main)).reloadInvocations)
        assertFalse(pull.isRefreshing)
    }

    @Test
    fun backStepsThroughTheMenuAndLeavesFromItsStart() {
        val main = startMain()
        // A fresh shadow WebView reports no back history, so back leaves at once.
        main.onBackPressed()
        assertTrue(main.isFinishing)

        val other = startMain()
        web(other).loadUrl("$menu/pizzas")
        // With history reported, back must go back inside the WebView and keep the activity open.
        shadowOf(web(other)).setCanGoBack(true)
        other.onBackPressed()
        assertEquals(1, shadowOf(web(other)).goBackInvocations)
        assertFalse(other.isFinishing)
        web(other).loadUrl("$menu/")
        // At the menu root with a trailing slash, back leaves even though canGoBack is still true.
        other.onBackPressed()
        assertTrue(other.isFinishing)
    }

    @Test
    fun pageScriptOpensWhatsApp() {
        val main = startMain()
        // The page's scripts reach this object under the name "Android".
        val android = shadowOf(web(main)).getJavascriptInterface("Android") as MainActivity.WebAppInterface
        android.openWhatsApp("5535999990000", "Quero pedir")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Uri equality compares the whole string, so the space in the text must appear exactly as
        // the activity builds it.
        assertEquals(
            Uri.parse("https://api.whatsapp.com/send?phone=5535999990000&text=Quero pedir"), intent.data
        )
    }
}
