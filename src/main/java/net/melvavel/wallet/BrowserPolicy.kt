package net.melvavel.wallet

import android.net.Uri
import org.json.JSONObject

/**
 * Pure decision logic for the in-app DApp browser, kept apart from the views so it can be
 * tested on the JVM.
 */
object BrowserPolicy {
    const val MAX_MESSAGE = 256 * 1024
    const val MAX_PENDING = 8
    const val REQUEST_TTL_MS = 5 * 60 * 1000L

    val METHODS =
        setOf("connect", "disconnect", "signTransaction", "signAndSendTransaction", "signMessage")

    /** A site url given by the wallet web, or null when it is blank, too long or not navigable. */
    fun siteUri(raw: String?): Uri? {
        if (raw == null || raw.isBlank() || raw.length > 2048) return null
        return Uri.parse(raw.trim()).takeIf(::navigable)
    }

    /**
     * A page the browser may show: https, no user info, no explicit port, and a dotted host
     * other than the wallet's own.
     */
    fun navigable(uri: Uri): Boolean {
        if (uri.scheme?.lowercase() != "https" || uri.userInfo != null || uri.port != -1) return false
        val host = uri.host?.lowercase()?.trimEnd(*charArrayOf()) ?: return false
        return '.' in host && host != "app.wallet.example"
    }

    /**
     * What the user typed, as a secure address: an https url is taken as typed, a schemeless
     * address gets https://. Other schemes and text containing whitespace are refused.
     */
    fun typedAddress(typed: String): Uri? {
        val input = typed.trim()
        if (input.isEmpty() || input.any { it.isWhitespace() }) return null
        val lower = input.lowercase()
        val url = when {
            lower.startsWith("https://") -> input
            "://" in lower || lower.startsWith("javascript:") || lower.startsWith("data:") -> return null
            else -> "https://$input"
        }
        return siteUri(url)
    }

    /**
     * The comparable identity of a site. Null means no dApp may ask from here:
     * the wallet's own host, or anything that is not an https origin.
     */
    fun origin(source: Uri?): String? {
        if (source == null || source.scheme != "https" || source.userInfo != null) return null
        val host = source.host ?: return null
        if (host.lowercase().trimEnd(*charArrayOf()) == "app.wallet.example") return null
        return if (source.port == -1) "https://$host" else "https://$host:${source.port}"
    }

    fun sameOrigin(url: String?, origin: String): Boolean {
        val current = origin(url?.let(Uri::parse)) ?: return false
        return current == origin
    }

    data class Request(val pageId: String, val method: String, val params: JSONObject)

    /**
     * Reads a bridge message: only from the main frame, within the size limit, with a bounded
     * id and a known method.
     */
    fun parse(data: String?, isMainFrame: Boolean): Request? {
        if (!isMainFrame || data == null || data.length > MAX_MESSAGE) return null
        val json = try { JSONObject(data) } catch (_: Exception) { return null }
        val pageId = json.optString("", "")
        val method = json.optString("method", "")
        if (pageId.isEmpty() || pageId.length > 64 || method !in METHODS) return null
        return Request(pageId, method, json.optJSONObject("params") ?: JSONObject())
    }

    /**
     * Whether a navigation may be handed to another app: only a main-frame navigation with a
     * user gesture, and only for a scheme outside the web and local ones listed here.
     */
    fun externalAllowed(uri: Uri, isMainFrame: Boolean, hasGesture: Boolean): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        if (!isMainFrame || !hasGesture) return false
        return scheme !in setOf(
            "http", "https", "intent", "javascript", "file",
            "content", "data", "blob", "about", "chrome",
        )
    }
}
