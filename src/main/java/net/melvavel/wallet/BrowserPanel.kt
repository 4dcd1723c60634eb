package net.melvavel.wallet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.JSArray
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The in-app browser: tabs of https sites shown over the wallet's web view, with their own
 * controls. A script given to each https page at document start lets the page ask the wallet
 * (the methods of [BrowserPolicy.METHODS]); each request goes to [Host] with an id of its own and
 * waits for [deliver]. Runs on the main thread only.
 */
class BrowserPanel(private val activity: Activity, private val host: Host) {

  /** What the panel tells the wallet. */
  interface Host {
    fun onRequest(id: String, origin: String, method: String, params: JSONObject, title: String)
    fun onCancel(id: String)
    fun onVisit(url: String)
  }

  companion object {
    /** The object that the web message listener puts into each page. */
    private const val BRIDGE = "luxBridge"

    /**
     * Gives the page window.luxWallet: one promise-returning function a method, and on(listener)
     * for account events. Answers are matched to their request by the page's own id, sent under
     * the empty key that [BrowserPolicy.parse] reads.
     */
    private val SCRIPT = """
      (function () {
        var bridge = window.$BRIDGE;
        if (location.protocol !== 'https:' || !bridge || window.luxWallet) return;
        var waiting = {}, listeners = [], next = 0, wallet = {};
        bridge.onmessage = function (event) {
          var m = JSON.parse(event.data);
          if (m.accounts) { listeners.forEach(function (f) { f(m); }); return; }
          var w = waiting[m['']];
          if (!w) return;
          delete waiting[m['']];
          if (m.error !== undefined) w.reject(new Error(m.error)); else w.resolve(m.result);
        };
        ${JSONArray(BrowserPolicy.METHODS)}.forEach(function (method) {
          wallet[method] = function (params) {
            return new Promise(function (resolve, reject) {
              var id = String(++next);
              waiting[id] = { resolve: resolve, reject: reject };
              bridge.postMessage(JSON.stringify({ '': id, method: method, params: params || {} }));
            });
          };
        });
        wallet.on = function (f) { listeners.push(f); };
        Object.defineProperty(window, 'luxWallet', { value: Object.freeze(wallet) });
      })();
    """.trimIndent()

    /** Whether this phone's WebView can carry the page's messages and the script. */
    fun supported(): Boolean =
      WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
  }

  /** A tab and the reply channel of its main frame's current page, once that page has spoken. */
  private class Tab(val web: WebView) {
    var page: JavaScriptReplyProxy? = null
  }

  /** A request that waits for the wallet's answer. */
  private class Pending(val tab: Tab, val page: JavaScriptReplyProxy, val pageId: String, val origin: String)

  private val tabs = ArrayList<Tab>()
  private var current: Tab? = null
  private val pending = LinkedHashMap<String, Pending>()
  private val expiry = Handler(Looper.getMainLooper())
  private var dark = false
  private val background get() = if (dark) Color.BLACK else Color.WHITE

  val hasTabs get() = tabs.isNotEmpty()
  val tabCount get() = tabs.size
  val url: String? get() = current?.web?.url
  val hasPending get() = pending.isNotEmpty()

  private val pages = FrameLayout(activity)

  private val address = EditText(activity).apply {
    hint = "Address"
    isSingleLine = true
    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
    imeOptions = EditorInfo.IME_ACTION_GO
    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_browser_lock, 0, 0, 0)
    setOnEditorActionListener { _, _, _ -> go(text.toString()); true }
  }

  private val root = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    visibility = View.GONE
    addView(address, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    addView(pages, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    addView(LinearLayout(activity).apply {
      control(R.drawable.ic_browser_back, "Back") { current?.web?.takeIf { it.canGoBack() }?.goBack() }
      control(R.drawable.ic_browser_forward, "Forward") { current?.web?.takeIf { it.canGoForward() }?.goForward() }
      control(R.drawable.ic_browser_reload, "Reload") { current?.web?.reload() }
      control(R.drawable.ic_browser_more, "Tabs") { showTabs(it) }
      control(R.drawable.ic_browser_wallet, "Wallet") { hide() }
      control(R.drawable.ic_browser_close, "Close") { current?.let(::closeTab) }
    })
    activity.addContentView(this, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
  }

  /** A control with its icon above its word. */
  private fun LinearLayout.control(icon: Int, word: String, action: (View) -> Unit) {
    val button = Button(activity).apply {
      text = word
      contentDescription = word
      isAllCaps = false
      setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
      setOnClickListener(action)
    }
    addView(button, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
  }

  private val client = object : WebViewClient() {
    /** Only navigable pages load; other schemes go to another app where the policy allows. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val uri = request.url
      if (BrowserPolicy.navigable(uri)) return false
      if (BrowserPolicy.externalAllowed(uri, request.isForMainFrame, request.hasGesture())) {
        try {
          activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: RuntimeException) {
          // No app takes this link; the page stays as it is.
        }
      }
      return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
      if (current?.web === view) address.setText(url)
      // A request belongs to the site that made it: once the tab leaves that site it is void.
      cancelWhere { it.tab.web === view && !BrowserPolicy.sameOrigin(url, it.origin) }
      host.onVisit(url)
    }
  }

  private val listener = WebViewCompat.WebMessageListener { view, message, sourceOrigin, isMainFrame, page ->
    val tab = tabs.firstOrNull { it.web === view } ?: return@WebMessageListener
    if (isMainFrame) tab.page = page
    val origin = BrowserPolicy.origin(sourceOrigin) ?: return@WebMessageListener
    val request = BrowserPolicy.parse(message.data, isMainFrame) ?: return@WebMessageListener
    if (pending.size >= BrowserPolicy.MAX_PENDING) {
      page.postMessage(answer(request.pageId, null, "Too many requests are waiting for the wallet. Try again later."))
      return@WebMessageListener
    }
    val id = UUID.randomUUID().toString()
    pending[id] = Pending(tab, page, request.pageId, origin)
    expiry.postDelayed({ cancel(id) }, BrowserPolicy.REQUEST_TTL_MS)
    host.onRequest(id, origin, request.method, request.params, view.title ?: "")
  }

  /** Opens the site in a new tab and shows the panel; [dark] is the page's starting appearance. */
  fun open(uri: Uri, dark: Boolean) {
    this.dark = dark
    root.setBackgroundColor(background)
    newTab().web.loadUrl(uri.toString())
    show()
  }

  fun show() {
    root.visibility = View.VISIBLE
    root.bringToFront()
  }

  fun hide() {
    root.visibility = View.GONE
  }

  /** True when the press was used: the page went back, or the panel was hidden. */
  fun back(): Boolean {
    if (root.visibility != View.VISIBLE) return false
    val web = current?.web
    if (web != null && web.canGoBack()) web.goBack() else hide()
    return true
  }

  /** Closes every tab and cancels every waiting request; the panel is gone for good. */
  fun close() {
    cancelWhere { true }
    expiry.removeCallbacksAndMessages(null)
    tabs.forEach { it.web.destroy() }
    tabs.clear()
    current = null
    (root.parent as? ViewGroup)?.removeView(root)
  }

  /** Answers the page that asked; false when the request is unknown, expired or its page left. */
  fun deliver(id: String, result: Any?, error: String?): Boolean {
    val p = pending[id] ?: return false
    if (!p.stillThere()) {
      cancel(id)
      return false
    }
    pending.remove(id)
    p.page.postMessage(answer(p.pageId, result, error))
    return true
  }

  /** Tells every tab showing a page of [origin] its accounts, and [connected] when given. */
  fun emitAccounts(origin: String, accounts: JSArray, connected: Boolean?) {
    val event = JSONObject().put("accounts", accounts)
    if (connected != null) event.put("connected", connected)
    for (tab in tabs) {
      if (BrowserPolicy.sameOrigin(tab.web.url, origin)) tab.page?.postMessage(event.toString())
    }
  }

  private fun answer(pageId: String, result: Any?, error: String?): String {
    val json = JSONObject().put("", pageId)
    if (error != null) json.put("error", error) else json.put("result", result ?: JSONObject.NULL)
    return json.toString()
  }

  /** Drops a waiting request; its page hears of it only where it is still there. */
  private fun cancel(id: String) {
    val p = pending.remove(id) ?: return
    host.onCancel(id)
    if (p.stillThere()) p.page.postMessage(answer(p.pageId, null, "The wallet did not answer this request."))
  }

  private fun cancelWhere(which: (Pending) -> Boolean) {
    for ((id, p) in pending.entries.toList()) if (which(p)) cancel(id)
  }

  /** Whether the page that asked is still open: its tab is, and still shows the same site. */
  private fun Pending.stillThere() = tab in tabs && BrowserPolicy.sameOrigin(tab.web.url, origin)

  private fun newTab(): Tab {
    val web = WebView(activity)
    web.setBackgroundColor(background)
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = true
    web.webViewClient = client
    WebViewCompat.addDocumentStartJavaScript(web, SCRIPT, setOf("*"))
    WebViewCompat.addWebMessageListener(web, BRIDGE, setOf("*"), listener)
    return Tab(web).also {
      tabs.add(it)
      select(it)
    }
  }

  private fun select(tab: Tab) {
    current = tab
    pages.removeAllViews()
    pages.addView(tab.web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    address.setText(tab.web.url ?: "")
  }

  /** Closing the last tab closes the panel. */
  private fun closeTab(tab: Tab) {
    tabs.remove(tab)
    cancelWhere { it.tab === tab }
    tab.web.destroy()
    val next = tabs.lastOrNull()
    if (next != null) return select(next)
    current = null
    pages.removeAllViews()
    hide()
  }

  /** What was typed, as a secure address, in the current tab or a new one. */
  private fun go(typed: String) {
    val uri = BrowserPolicy.typedAddress(typed)
      ?: return run { address.error = "Only secure (https) addresses open here." }
    val tab = current
    if (tab == null) open(uri, dark) else tab.web.loadUrl(uri.toString())
  }

  /** The open tabs, the current one checked, and a new tab. */
  private fun showTabs(anchor: View) {
    val popup = PopupMenu(activity, anchor)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) popup.setForceShowIcon(true)
    tabs.forEachIndexed { i, tab ->
      popup.menu.add(0, i, i, tab.web.title?.takeIf { it.isNotBlank() } ?: tab.web.url ?: "New tab").apply {
        isCheckable = true
        isChecked = tab === current
        if (tab === current) setIcon(R.drawable.ic_browser_check)
        setOnMenuItemClickListener { select(tab); true }
      }
    }
    popup.menu.add(0, tabs.size, tabs.size, "New tab").setIcon(R.drawable.ic_browser_plus)
      .setOnMenuItemClickListener {
        newTab()
        address.requestFocus()
        true
      }
    popup.show()
  }
}
