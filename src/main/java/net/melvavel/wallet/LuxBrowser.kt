package net.melvavel.wallet

import android.content.Intent
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/**
 * JS surface of [BrowserPanel].
 */
@CapacitorPlugin(name = "LuxBrowser")
class LuxBrowser : Plugin(), BrowserPanel.Host {
  private var panel: BrowserPanel? = null

  private fun ui(block: () -> Unit) {
    activity.runOnUiThread(block)
  }

  private fun panel(): BrowserPanel = panel ?: BrowserPanel(activity, this).also { panel = it }

  @PluginMethod
  fun available(call: PluginCall) =
    call.resolve(JSObject().put("supported", BrowserPanel.supported()))

  /**
   * @param dark starting page appearance.
   */
  @PluginMethod
  fun open(call: PluginCall) {
    val url = BrowserPolicy.siteUri(call.getString("url"))
    if (url == null) return call.reject("Only secure (https) sites open here.")
    if (!BrowserPanel.supported()) return call.reject("unsupported")
    val dark = call.getBoolean("dark", false) ?: false
    ui {
      try {
        panel().open(url, dark)
        call.resolve()
      } catch (e: RuntimeException) {
        call.reject("The site could not be opened.")
      }
    }
  }

  @PluginMethod
  fun openExternal(call: PluginCall) {
    val uri = BrowserPolicy.siteUri(call.getString("url"))
    if (uri == null) return call.reject("Only secure (https) sites open here.")
    ui {
      try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        call.resolve()
      } catch (e: RuntimeException) {
        call.reject("No browser could open this link.")
      }
    }
  }

  /** Return to the open page without touching its state. */
  @PluginMethod
  fun resume(call: PluginCall) = ui {
    val p = panel
    if (p?.hasTabs == true) { p.show(); call.resolve() } else call.reject("No page is open.")
  }

  /**
   * Whether a page is open, its current url (null when there is none) and the tab count.
   */
  @PluginMethod
  fun state(call: PluginCall) = ui {
    call.resolve(
      JSObject()
        .put("open", panel?.hasTabs == true)
        .put("url", panel?.url ?: JSONObject.NULL)
        .put("tabs", panel?.tabCount ?: 0),
    )
  }

  /** Hides the panel without closing anything. */
  @PluginMethod
  fun showWallet(call: PluginCall) = ui {
    panel?.hide()
    call.resolve()
  }

  /**
   * The wallet web's answer to a delivered request; an error replaces the result.
   */
  @PluginMethod
  fun respond(call: PluginCall) {
    val id = call.getString("") ?: return call.reject("Missing id")
    val error = call.getString("error")
    val result = call.data.opt("result")?.takeUnless { it == JSONObject.NULL }
    val show = call.getBoolean("show", false) ?: false
    ui {
      val delivered = panel?.deliver(id, if (error != null) null else result, error) ?: false
      // Bring the page back only when no other request is waiting.
      if (show && panel?.hasTabs == true && panel?.hasPending != true) panel?.show()
      call.resolve(JSObject().put("delivered", delivered))
    }
  }

  /**
   * accounts: the addresses to announce to pages of origin; connected is passed on only when
   * given as a boolean.
   */
  @PluginMethod
  fun emit(call: PluginCall) {
    val origin = call.getString("origin") ?: return call.reject("Missing origin")
    val accounts = call.getArray("accounts", JSArray()) ?: JSArray()
    val connected = if (call.data.opt("") is Boolean) call.getBoolean("") else null
    ui {
      panel?.emitAccounts(origin, accounts, connected)
      call.resolve()
    }
  }

  @PluginMethod
  fun close(call: PluginCall) {
    ui {
      panel?.close()
      panel = null
      call.resolve()
    }
  }

  // BrowserPanel.Host
  override fun onRequest(id: String, origin: String, method: String, params: JSONObject, title: String) =
    notifyListeners(
      "request",
      JSObject()
        .put("", id)
        .put("origin", origin)
        .put("method", method)
        .put("params", params)
        .put("title", title),
    )

  override fun onCancel(id: String) = notifyListeners("cancel", JSObject().put("", id))

  override fun onVisit(url: String) = notifyListeners("visit", JSObject().put("url", url))

  /** Passes a back press to the panel; true when it was consumed. */
  fun handleBack(): Boolean = panel?.back() ?: false

  override fun handleOnDestroy() {
    panel?.close()
    panel = null
  }
}
