/*
 * Capacitor plugin registered under the name WebView whose three path-changing methods reject
 * every call, while the getter always answers with one fixed path.
 */
package net.melvavel.wallet

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "WebView")
class BundledWebView : Plugin() {
  @PluginMethod
  fun setServerAssetPath(call: PluginCall) = call.reject("Only bundled assets are allowed")

  @PluginMethod
  fun setServerBasePath(call: PluginCall) = call.reject("Only bundled assets are allowed")

  @PluginMethod
  fun persistServerBasePath(call: PluginCall) = call.reject("Only bundled assets are allowed")

  /**
   * The answer is fixed because no method here can change the path.
   */
  @PluginMethod
  fun getServerBasePath(call: PluginCall) = call.resolve(JSObject().put("path", "public"))
}
