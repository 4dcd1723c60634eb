/*
 * Drives the in-app browser through the LuxBrowser plugin calls and through the panel's own views,
 * then checks BrowserPolicy's rules directly. Pages are simulated with WebViewEngine.Page: a test
 * posts to the luxBridge object the way the injected script does, and reads back what the panel
 * sent in received. Events to the wallet, such as request, cancel and visit, are caught with
 * app.listen before the action that fires them, and are awaited with app.idleUntil because they
 * arrive on the main looper.
 */
package net.melvavel.wallet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import net.melvavel.wallet.standin.WebViewEngine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * wallet and no open tabs.
     */
    private val app = Wallet()
    private val dapp = "https://dapp.example.org"

    /**
     * Collects the whole tree depth-first from the decor view, groups included, so tests can find
     * the address field, buttons and tab web view by type.
     */
    private fun views(): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(app.activity.window.decorView)
        return out
    }

    /** The page the current tab shows. */
    private fun tab() = views().filterIsInstance<WebView>().single { it !== app.activity.bridge.webView }

    /**
     * Fails when no button, or more than one, carries the word. The panel gives each control a
     * different word.
     */
    private fun button(word: String) = views().filterIsInstance<Button>().single { it.text == word }

    private fun open(url: String) = app.call("LuxBrowser", "open", JSONObject().put("url", url))

    /**
     * Tests read tabs, url and open from this data.
     */
    private fun state() = app.call("LuxBrowser", "state").data

    /** The page in the current tab asks the wallet, as the injected script posts it. */
    private fun ask(page: WebViewEngine.Page, pageId: String, method: String = "signMessage") =
        page.post("luxBridge", JSONObject().put("", pageId).put("method", method).put("params", JSONObject().put("message", "aGk=")).toString())

    @Test
    fun availableWhenTheWebViewCarriesPageMessages() {
        assertTrue(app.call("LuxBrowser", "available").data.getBoolean("supported"))
    }

    @Test
    fun openShowsAnHttpsSiteInANewTab() {
        // Open always makes a new tab, so one open gives exactly one tab.
        assertTrue(open("$dapp/swap").getBoolean("success"))
        val state = state()
        assertEquals(1, state.getInt("tabs"))
        assertEquals("$dapp/swap", state.getString("url"))
        // Only true while the panel's root is visible, which open makes so through show().
        assertTrue(tab().isShown)
        // The tab gets exactly one document-start script, and it names luxBridge because the
        // script reads window.luxBridge.
        assertTrue(WebViewEngine.scripts(tab()).single().contains("luxBridge"))
        assertEquals("Only secure (https) sites open here.", open("http://dapp.example.org/").message)
    }

    @Test
    fun openExternalHandsTheSiteToABrowser() {
        app.call("LuxBrowser", "openExternal", JSONObject().put("url", "$dapp/"))
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("$dapp/", started.dataString)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun showWalletResumeStateAndClose() {
        assertEquals("No page is open.", app.call("LuxBrowser", "resume").message)
        open("$dapp/")
        // Hiding keeps the tabs: the page is no longer shown, yet the state still reports the
        // browser as open.
        app.call("LuxBrowser", "showWallet")
        assertFalse(tab().isShown)
        assertTrue(state().getBoolean("open"))
        app.call("LuxBrowser", "resume")
        assertTrue(tab().isShown)
        // Close destroys every tab, so the url becomes null and the count drops to 0.
        app.call("LuxBrowser", "close")
        val state = state()
        assertFalse(state.getBoolean("open"))
        assertTrue(state.isNull("url"))
        assertEquals(0, state.getInt("tabs"))
    }

    @Test
    fun aPagesRequestReachesTheWalletAndItsAnswerThePage() {
        // Listening starts before open so the request event cannot be missed.
        val requests = app.listen("LuxBrowser", "request")
        open("$dapp/")
        val page = WebViewEngine.Page(tab(), dapp, true)
        ask(page, "7")
        app.idleUntil { app.replies(requests).isNotEmpty() }
        val request = app.replies(requests)[0].data
        assertEquals(dapp, request.getString("origin"))
        assertEquals("signMessage", request.getString("method"))
        assertEquals("aGk=", request.getJSONObject("params").getString("message"))
        // The answer carries the wallet's own id for the request, taken from the event, not the
        // page's "7". The panel maps it back to "7" when delivering.
        val answer = JSONObject().put("", request.getString("")).put("result", JSONObject().put("signature", "c2ln"))
        assertTrue(app.call("LuxBrowser", "respond", answer).data.getBoolean("delivered"))
        val delivered = JSONObject(page.received.single())
        assertEquals("7", delivered.getString(""))
        assertEquals("c2ln", delivered.getJSONObject("result").getString("signature"))
        // The first delivery removed the waiting entry, so the same answer is refused.
        assertFalse(app.call("LuxBrowser", "respond", answer).data.getBoolean("delivered"))
        // After the first request was answered nothing waits. These MAX_PENDING requests fill the
        // table, so "over" meets the size check. It gets an error at once and never reaches the
        // wallet.
        repeat(BrowserPolicy.MAX_PENDING) { ask(page, "w$it") }
        ask(page, "over")
        val refused = JSONObject(page.received.last())
        assertEquals("over", refused.getString(""))
        assertTrue(refused.has("error"))
    }

    @Test
    fun emitReachesPagesOfThatOriginOnly() {
        open("$dapp/")
        val page = WebViewEngine.Page(tab(), dapp, true)
        // Any main-frame message stores the page's reply channel before the message is parsed.
        // Without this, emitAccounts has no channel and posts nothing. "{}" draws no answer, so
        // received later holds only the event.
        page.post("luxBridge", "{}")
        // A second open makes a second tab with a different origin.
        open("https://other.example.com/")
        val other = WebViewEngine.Page(tab(), "https://other.example.com", true)
        other.post("luxBridge", "{}")
        app.call("LuxBrowser", "emit", JSONObject().put("origin", dapp).put("accounts", JSONArray().put("Acc1")).put("", true))
        val event = JSONObject(page.received.single())
        assertEquals("Acc1", event.getJSONArray("accounts").getString(0))
        assertTrue(event.getBoolean("connected"))
        // emitAccounts posts only to tabs whose url has the same origin as the one given.
        assertTrue(other.received.isEmpty())
    }

    @Test
    fun waitingRequestsAreCancelledWhenTheyExpireOrThePageLeaves() {
        val cancels = app.listen("LuxBrowser", "cancel")
        val visits = app.listen("LuxBrowser", "visit")
        val requests = app.listen("LuxBrowser", "request")
        open("$dapp/")
        val web = tab()
        val page = WebViewEngine.Page(web, dapp, true)
        ask(page, "1")
        // Moving the looper clock by REQUEST_TTL_MS runs the expiry posted for the request. The
        // page is still on the same site, so it hears an error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BrowserPolicy.REQUEST_TTL_MS))
        app.idleUntil { app.replies(cancels).size == 1 }
        assertTrue(JSONObject(page.received.single()).has("error"))

        ask(page, "2")
        app.idleUntil { app.replies(requests).size == 2 }
        web.loadUrl("https://elsewhere.example.net/")
        // The test calls the client's onPageStarted itself after loadUrl. The new origin differs,
        // so the second request is cancelled.
        shadowOf(web).webViewClient.onPageStarted(web, "https://elsewhere.example.net/", null)
        app.idleUntil { app.replies(cancels).size == 2 && app.replies(visits).isNotEmpty() }
        assertEquals(app.replies(requests)[1].data.getString(""), app.replies(cancels)[1].data.getString(""))
        assertEquals("https://elsewhere.example.net/", app.replies(visits)[0].data.getString("url"))
        // Still only the expiry error arrived: the cancel found the tab on another site, so
        // stillThere was false and nothing was posted.
        assertEquals(1, page.received.size)
    }

    @Test
    fun panelControlsTypeOpenAndCloseTabs() {
        open("$dapp/")
        val address = views().filterIsInstance<EditText>().single()
        address.setText("example.org/app")
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.org/app", tab().url)
        // A javascript: address is refused, so the tab keeps its page.
        address.setText("javascript:alert(1)")
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.org/app", tab().url)

        val client = shadowOf(tab()).webViewClient
        // The override returns true, so the tab does not load the link. intent: is never handed to
        // another app, so nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(tab(), request("intent://x#Intent;end", true)))
        assertTrue(client.shouldOverrideUrlLoading(tab(), request("wc:abc", false)))
        assertNull(shadowOf(app.activity).nextStartedActivity)
        // The same wc: link with the flag set passes externalAllowed and starts an activity. The
        // override still returns true.
        assertTrue(client.shouldOverrideUrlLoading(tab(), request("wc:abc", true)))
        assertEquals("wc:abc", shadowOf(app.activity).nextStartedActivity.dataString)
        // An https link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(tab(), request("https://example.org/next", true)))

        button("Tabs").performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertTrue(menu.getItem(0).isChecked)
        // Item 1 is "New tab", added after the one open tab with id tabs.size.
        menu.performIdentifierAction(menu.getItem(1).itemId, 0)
        // tab() still finds a single WebView: select keeps only the current tab inside the pages
        // frame.
        assertEquals(2, state().getInt("tabs"))
        button("Close").performClick()
        assertEquals(1, state().getInt("tabs"))
        // Closing the last tab hides the panel. The bridge's own web view is left in place.
        button("Close").performClick()
        assertEquals(0, state().getInt("tabs"))
        assertNotNull(app.activity.bridge.webView)
    }

    @Test
    fun policyRules() {
        assertNotNull(BrowserPolicy.siteUri(" https://dapp.example.org/x "))
        for (raw in listOf(null, " ", "http://dapp.example.org", "https://u@dapp.example.org", "https://dapp.example.org:8443",
            "https://localhost", "https://app.wallet.example/", "https://dapp.example.org/" + "a".repeat(2048))) {
            // The raw input is the failure message, so a failing case names itself.
            assertNull(raw, BrowserPolicy.siteUri(raw))
        }
        assertEquals("https://example.org", BrowserPolicy.typedAddress(" example.org ").toString())
        // An uppercase scheme is accepted and kept as typed.
        assertEquals("HTTPS://example.org", BrowserPolicy.typedAddress("HTTPS://example.org").toString())
        for (typed in listOf("", "http://example.org", "javascript:alert(1)", "data:text/html,x", "example.org/a b")) {
            assertNull(typed, BrowserPolicy.typedAddress(typed))
        }
        // origin keeps a non-default port, though siteUri refuses one.
        assertEquals("https://dapp.example.org:8443", BrowserPolicy.origin(Uri.parse("https://dapp.example.org:8443/x")))
        for (source in listOf(null, "http://dapp.example.org", "https://u@dapp.example.org", "https://APP.wallet.example")) {
            assertNull(source, BrowserPolicy.origin(source?.let(Uri::parse)))
        }
        assertTrue(BrowserPolicy.sameOrigin("https://dapp.example.org/a?b", "https://dapp.example.org"))
        // A different port makes a different origin.
        assertFalse(BrowserPolicy.sameOrigin("https://dapp.example.org:444/", "https://dapp.example.org"))
        assertFalse(BrowserPolicy.sameOrigin(null, "https://dapp.example.org"))

        val message = JSONObject().put("", "1").put("method", "connect")
        assertEquals("connect", BrowserPolicy.parse(message.toString(), true)!!.method)
        // A message without params still parses, with an empty params object.
        assertEquals(0, BrowserPolicy.parse(message.toString(), true)!!.params.length())
        for ((data, main) in listOf(
            message.toString() to false, null to true, "not json" to true,
            JSONObject(message.toString()).put("", "").toString() to true,
            JSONObject(message.toString()).put("", "x".repeat(65)).toString() to true,
            JSONObject(message.toString()).put("method", "exportKey").toString() to true,
            JSONObject(message.toString()).put("pad", "x".repeat(BrowserPolicy.MAX_MESSAGE)).toString() to true,
        )) {
            // Only the first 80 characters go into the failure message, keeping the padded case
            // readable.
            assertNull(data?.take(80), BrowserPolicy.parse(data, main))
        }
        // mailto: goes out only when both flags are true: main frame and user gesture.
        assertTrue(BrowserPolicy.externalAllowed(Uri.parse("mailto:a@b.example"), true, true))
        assertFalse(BrowserPolicy.externalAllowed(Uri.parse("mailto:a@b.example"), false, true))
        assertFalse(BrowserPolicy.externalAllowed(Uri.parse("mailto:a@b.example"), true, false))
        // These are refused even with both flags set, the uppercase HTTP form included.
        for (uri in listOf("HTTP://x.example", "intent://x", "file:///x", "content://x/y", "about:blank", "no-scheme")) {
            assertFalse(uri, BrowserPolicy.externalAllowed(Uri.parse(uri), true, true))
        }
    }
}
