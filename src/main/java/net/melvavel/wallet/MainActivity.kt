package net.melvavel.wallet

import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.getcapacitor.BridgeActivity
import com.getcapacitor.BridgeWebViewClient

/**
 * The wallet's one window: Capacitor's bridge with the wallet's plugins, serving only the
 * bundled assets that [AssetPolicy] allows.
 */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before the bridge is built; BundledWebView takes the name "WebView" from
        // Capacitor's own plugin.
        registerPlugins(
            listOf(
                LuxScreen::class.java,
                LuxLedger::class.java,
                LuxSeedVault::class.java,
                LuxBrowser::class.java,
                BundledWebView::class.java,
            )
        )
        super.onCreate(savedInstanceState)
        val bridge = bridge ?: return
        bridge.webViewClient = object : BridgeWebViewClient(bridge) {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                if (AssetPolicy.allowedPath(request.url.path)) super.shouldInterceptRequest(view, request)
                else WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), null)
        }
    }

    /** Keeps the window out of screenshots and the recent-apps preview while a secret shows. */
    fun setSecretOnScreen(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /** The in-app browser takes the press first: its page goes back, or the panel hides. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val browser = bridge?.getPlugin("LuxBrowser")?.instance as? LuxBrowser
        @Suppress("DEPRECATION")
        if (browser?.handleBack() != true) super.onBackPressed()
    }
}
