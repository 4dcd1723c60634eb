package net.melvavel.wallet

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import net.melvavel.wallet.standin.WebViewEngine
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity started as the app starts, with the wallet's web layer played by a page that
 * calls the plugins through androidBridge.postMessage, as Capacitor's JavaScript does.
 */
class Wallet {
    init { WebViewEngine.install() }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val page = WebViewEngine.Page(activity.bridge.webView, "https://app.wallet.example", true)
    private var next = 0

    init {
        // Capacitor keeps the page's reply channel only once its first message is handed on, so an
        // answer to that first message can race past it: this one is not waited for.
        send("WebView", "getServerBasePath")
    }

    /** Sends a call and returns its callback id, without waiting for the answer. */
    fun send(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "cb${++next}"
        val message = JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options)
        check(page.post("androidBridge", message.toString()))
        return id
    }

    /** Every answer sent back for a callback id (events for a listener), oldest first. */
    fun replies(id: String) = page.received.map(::JSONObject).filter { it.optString("callbackId") == id }

    fun answer(id: String): JSONObject {
        idleUntil { replies(id).isNotEmpty() }
        return replies(id).first()
    }

    fun call(plugin: String, method: String, options: JSONObject = JSONObject()) = answer(send(plugin, method, options))

    /** Listens to a plugin's event; the events are the replies to the returned id. */
    fun listen(plugin: String, event: String) = send(plugin, "addListener", JSONObject().put("eventName", event))

    /** Runs the main looper until [done] holds; plugin methods run on Capacitor's own thread. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }
}

val JSONObject.data: JSONObject get() = getJSONObject("data")
val JSONObject.message: String get() = getJSONObject("error").getString("message")

/** A main-frame GET of [url], as the WebView hands it to a client. */
fun request(url: String, gesture: Boolean) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
