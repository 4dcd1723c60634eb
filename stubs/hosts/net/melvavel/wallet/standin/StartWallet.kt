/*
 * The start: MainActivity launched under Robolectric, which hosts it here in place of a phone,
 * with the WebView engine's stand-ins. Prints the plugins the bridge loaded and fails when one of
 * the wallet's five is missing. Run: mvn test -Dtest=StartWallet -Dsurefire.failIfNoSpecifiedTests=false
 */
package net.melvavel.wallet.standin

import net.melvavel.wallet.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartWallet {
    @Test
    fun start() {
        WebViewEngine.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in listOf("LuxScreen", "LuxLedger", "LuxSeedVault", "LuxBrowser", "WebView")) {
            val plugin = activity.bridge.getPlugin(id)
            assertNotNull("$id is not loaded", plugin)
            println("MainActivity started: plugin $id loaded (${plugin.instance.javaClass.name})")
        }
    }
}
