/*
 * Tests app start and the non–Seed Vault plugins through the Wallet harness: which plugins are
 * registered, the window's secure flag, clipboard copies that clear themselves later, the
 * WebView's asset limits, back navigation and the BioEnvelope format. The clipboard tests advance
 * the main looper's clock to fire the scheduled clear, and the WebView test calls the bridge's
 * client directly with a built request.
 */
package net.melvavel.wallet

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = Wallet()

    @Test
    fun startsTheBridgeWithTheFivePlugins() {
        for (id in listOf("LuxScreen", "LuxLedger", "LuxSeedVault", "LuxBrowser", "WebView")) {
            assertTrue(id, app.activity.bridge.getPlugin(id) != null)
        }
        // The WebView plugin's instance must be BundledWebView in place of the default one.
        assertEquals(BundledWebView::class.java, app.activity.bridge.getPlugin("WebView").instance.javaClass)
    }

    @Test
    fun setSecureTurnsFlagSecureOnAndOff() {
        // Masks to the FLAG_SECURE bit so that other window flags cannot affect the comparison.
        val flags = { app.activity.window.attributes.flags and FLAG_SECURE }
        assertTrue(app.call("LuxScreen", "setSecure", JSONObject().put("on", true)).getBoolean("success"))
        assertEquals(FLAG_SECURE, flags())
        app.call("LuxScreen", "setSecure", JSONObject().put("on", false))
        assertEquals(0, flags())
    }

    @Test
    fun copySecretFlagsTheClipAndClearsItLater() {
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        app.call("LuxScreen", "copySecret", JSONObject().put("text", "seed words").put("clearAfterMs", 5_000))
        val clip = clipboard.primaryClip!!
        assertEquals("seed words", clip.getItemAt(0).text)
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // At 4,999 ms the clip is still there; one more millisecond reaches clearAfterMs of 5,000,
        // and the clear runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_999))
        assertTrue(clipboard.hasPrimaryClip())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun copySecretLeavesWhatWasCopiedOverItAndNeedsText() {
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        app.call("LuxScreen", "copySecret", JSONObject().put("text", "seed words"))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "other"))
        // A different clip was copied over the secret, so when the clock passes 61 seconds that
        // clip is left in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("other", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Nothing to copy", app.call("LuxScreen", "copySecret").message)
    }

    @Test
    fun webViewPluginServesOnlyBundledAssets() {
        assertEquals("public", app.call("WebView", "getServerBasePath").data.getString("path"))
        for (method in listOf("setServerAssetPath", "setServerBasePath", "persistServerBasePath")) {
            val reply = app.call("WebView", method, JSONObject().put("path", "/data/x"))
            assertEquals("Only bundled assets are allowed", reply.message)
        }
    }

    @Test
    fun webViewClientRefusesPathsTheAssetPolicyRefuses() {
        val bridge = app.activity.bridge
        fun status(path: String) =
            bridge.webViewClient.shouldInterceptRequest(bridge.webView, request("https://app.wallet.example$path", false))?.statusCode
        // A _capacitor_file_ path into app data is answered with 403, while a bundled page is
        // served.
        assertEquals(403, status("/_capacitor_file_/data/user/0/secret"))
        assertTrue(status("/index.html") != 403)
    }

    @Test
    fun backGoesToTheBrowserFirst() {
        app.call("LuxBrowser", "open", JSONObject().put("url", "https://dapp.example.org/"))
        // The first back press, with the browser open, does not finish the activity, and the
        // browser still reports itself open; the second back press finishes the activity.
        @Suppress("DEPRECATION") app.activity.onBackPressed()
        assertFalse(app.activity.isFinishing)
        assertEquals(true, app.call("LuxBrowser", "state").data.getBoolean("open"))
        @Suppress("DEPRECATION") app.activity.onBackPressed()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun bioEnvelopeRoundTripsAndRefusesWhatIsNotOne() {
        val iv = ByteArray(12) { it.toByte() }
        val ciphertext = ByteArray(16) { (it + 100).toByte() }
        val envelope = BioEnvelope.encode(iv, ciphertext)
        assertEquals(BioEnvelope.VERSION, envelope[0])
        val (iv2, ciphertext2) = BioEnvelope.decode(envelope)!!
        assertArrayEquals(iv, iv2)
        assertArrayEquals(ciphertext, ciphertext2)
        // A 16-byte IV and a 15-byte ciphertext are both refused when encoding.
        assertThrows(IllegalArgumentException::class.java) { BioEnvelope.encode(ByteArray(16), ciphertext) }
        assertThrows(IllegalArgumentException::class.java) { BioEnvelope.encode(iv, ByteArray(15)) }
        // Cutting the envelope to 28 bytes, or putting 2 in place of the leading version byte,
        // makes decode return null.
        assertNull(BioEnvelope.decode(envelope.copyOf(28)))
        assertNull(BioEnvelope.decode(byteArrayOf(2) + envelope.copyOfRange(1, envelope.size)))
    }
}
