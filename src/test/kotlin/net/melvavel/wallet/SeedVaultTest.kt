package net.melvavel.wallet

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Base64
import com.solanamobile.seedvault.Base58
import com.solanamobile.seedvault.Bip32DerivationPath
import com.solanamobile.seedvault.BipLevel
import net.melvavel.wallet.standin.SeedVaultStandIn
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class SeedVaultTest {
    private val app = Wallet()
    private val shadow get() = shadowOf(app.activity)
    /**
     * Not installed until first read, so a test that never reads it runs with no Seed Vault
     * present; the 64 seed bytes 0..63 are fixed, so every derived key is the same from run to
     * run.
     */
    private val vault by lazy {
        SeedVaultStandIn.install().apply { seeds.add(SeedVaultStandIn.Seed("Main", ByteArray(64) { it.toByte() })) }
    }

    /**
     * Granting up front lets the plugin skip the permission prompt; the refusal test first calls
     * authorize without it to get a prompt it can deny.
     */
    private fun grant() = shadowOf(app.activity.application).grantPermissions(PERMISSION)

    /** Sends a call; the request it opens is answered as Seed Vault and the system would. */
    private fun ask(
        method: String,
        options: JSONObject = JSONObject(),
        answer: (Intent) -> Pair<Int, Intent?> = vault::answer,
    ): JSONObject {
        val id = app.send("LuxSeedVault", method, options)
        // Stops on whichever comes first: a reply that needs no Seed Vault request, such as an
        // error, or a started activity waiting for its result.
        app.idleUntil { app.replies(id).isNotEmpty() || shadow.peekNextStartedActivityForResult() != null }
        // Taking the started activity consumes it; when none was started, the reply is already
        // there and no result is delivered.
        shadow.nextStartedActivityForResult?.intent?.let {
            val (code, data) = answer(it)
            shadow.receiveResult(it, code, data)
        }
        return app.answer(id)
    }

    private fun authorize(): String {
        grant()
        return ask("authorize").data.getString("authToken")
    }

    private fun path(index: Int) = Bip32DerivationPath.newBuilder()
        .appendLevels(SeedVaultRequests.levels(index).map { (n, h) -> BipLevel(n, h) }).build().toUri()

    @Test
    fun statusTellsWhetherSeedVaultIsThere() {
        // Read before vault is touched, so nothing is installed yet and available is false.
        assertFalse(app.call("LuxSeedVault", "status").data.getBoolean("available"))
        vault
        val status = app.call("LuxSeedVault", "status").data
        assertTrue(status.getBoolean("available"))
        assertFalse(status.getBoolean("simulated"))
        // The permission was never granted, so it is reported as "prompt".
        assertEquals("prompt", status.getString("permission"))
    }

    @Test
    fun aDebuggableBuildUsesTheSimulatedSeedVault() {
        // With the debuggable flag set, the plugin reports the simulated vault, which is installed
        // under the simulator authority below.
        app.activity.applicationInfo.flags = app.activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val simulator = SeedVaultStandIn.install(com.solanamobile.seedvault.Wallet.SIMULATOR_AUTHORITY)
            .apply { seeds.add(SeedVaultStandIn.Seed("Test seed", ByteArray(64))) }
        grant()
        assertTrue(app.call("LuxSeedVault", "status").data.getBoolean("simulated"))
        // The simulator's answer is passed in so the request is answered from the seeds the
        // simulator holds.
        val shared = ask("authorize", answer = simulator::answer).data
        assertEquals("Test seed", shared.getString("name"))
        val seeds = app.call("LuxSeedVault", "seeds").data.getJSONArray("seeds")
        assertEquals(shared.getString("authToken"), seeds.getJSONObject(0).getString("authToken"))
        assertEquals("Test seed", seeds.getJSONObject(0).getString("name"))
    }

    @Test
    fun authorizeSharesTheNextSeedUntilNoneIsLeft() {
        grant()
        val first = ask("authorize").data
        assertEquals("Main", first.getString("name"))
        assertTrue(first.getString("authToken").toLong() >= 0)
        // The only seed was shared by the first call, so a second authorize gets the no-other-seed
        // error.
        assertTrue(ask("authorize").message.startsWith("Seed Vault has no other seed to share"))
    }

    @Test
    fun seedsListsTheSharedSeed() {
        val token = authorize()
        val seeds = ask("seeds").data.getJSONArray("seeds")
        assertEquals(1, seeds.length())
        assertEquals(token, seeds.getJSONObject(0).getString("authToken"))
        assertEquals("Main", seeds.getJSONObject(0).getString("name"))
    }

    @Test
    fun publicKeysGivesAnAccountForEachIndex() {
        val token = authorize()
        // from 3 with count 2 covers indices 3 and 4, giving paths m/44'/501'/3'/0' and
        // m/44'/501'/4'/0'.
        val accounts = ask("publicKeys", JSONObject().put("authToken", token).put("from", 3).put("count", 2))
            .data.getJSONArray("accounts")
        assertEquals(2, accounts.length())
        for (i in 0..1) {
            val account = accounts.getJSONObject(i)
            assertEquals("m/44'/501'/${3 + i}'/0'", account.getString("path"))
            val key = vault.publicKey(vault.keys(token.toLong(), path(3 + i)))
            assertEquals(Base58.encode(key), account.getString("address"))
        }
    }

    @Test
    fun signSignsMessagesAndTransactionsWithTheAccountsKey() {
        val token = authorize()
        val address = ask("publicKeys", JSONObject().put("authToken", token).put("from", 1).put("count", 1))
            .data.getJSONArray("accounts").getJSONObject(0).getString("address")
        val keys = vault.keys(token.toLong(), path(1))
        assertEquals(address, Base58.encode(vault.publicKey(keys)))
        for (kind in listOf("message", "transaction")) {
            val payload = "pay 1 SOL as a $kind".toByteArray()
            val signed = ask("sign", JSONObject().put("authToken", token).put("path", "m/44'/501'/1'/0'")
                .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP)).put("kind", kind))
            val signature = Base64.decode(signed.data.getString("signature"), Base64.DEFAULT)
            // 64 bytes is the size of an Ed25519 signature.
            assertEquals(64, signature.size)
            // Verifies against the raw payload bytes, so for both kinds the signature must cover
            // exactly the bytes that were sent.
            val verifier = Signature.getInstance("Ed25519", "SunEC").apply { initVerify(keys.public); update(payload) }
            assertTrue(kind, verifier.verify(signature))
        }
    }

    @Test
    fun refusalsAreAnsweredAndReleaseTheVault() {
        vault
        val id = app.send("LuxSeedVault", "authorize")
        app.idleUntil { shadow.lastRequestedPermission != null }
        val asked = shadow.lastRequestedPermission
        // Answers the permission prompt as denied, which the plugin turns into a DENIED error
        // code.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("DENIED", app.answer(id).getJSONObject("error").getString("code"))

        grant()
        val waiting = app.send("LuxSeedVault", "authorize")
        app.idleUntil { shadow.peekNextStartedActivityForResult() != null }
        // While the authorize request is still open in Seed Vault, any other call is refused with
        // BUSY.
        assertEquals("BUSY", app.call("LuxSeedVault", "seeds").getJSONObject("error").getString("code"))
        val request = shadow.nextStartedActivityForResult.intent
        // A cancel with no data; after it, the calls below get real answers instead of BUSY.
        shadow.receiveResult(request, android.app.Activity.RESULT_CANCELED, null)
        assertEquals("Cancelled in Seed Vault. Nothing was added.", app.answer(waiting).message)

        // The coin-type level is 60' rather than 501', so the plugin refuses the path before it
        // reaches Seed Vault.
        val bad = JSONObject().put("authToken", "1").put("path", "m/44'/60'/0'/0'").put("payload", "AA==").put("kind", "message")
        assertEquals("That is not a request Seed Vault answers.", ask("sign", bad).message)
        // Token 77 was never issued.
        val unknown = ask("publicKeys", JSONObject().put("authToken", "77").put("from", 0).put("count", 1))
        assertTrue(unknown.message.startsWith("Seed Vault no longer lets this wallet use that seed."))
    }

    @Test
    fun requestRules() {
        // Each index maps to four hardened levels, and only this shape becomes text: an unhardened
        // level, a missing level or a negative index gives null.
        assertEquals(listOf(44 to true, 501 to true, 7 to true, 0 to true), SeedVaultRequests.levels(7))
        assertEquals("m/44'/501'/7'/0'", SeedVaultRequests.textOf(SeedVaultRequests.levels(7)))
        assertNull(SeedVaultRequests.textOf(listOf(44 to true, 501 to true, 7 to false, 0 to true)))
        assertNull(SeedVaultRequests.textOf(listOf(44 to true, 501 to true, 7 to true)))
        assertNull(SeedVaultRequests.textOf(listOf(44 to true, 501 to true, -1 to true, 0 to true)))
        assertEquals(7, SeedVaultRequests.indexOf("m/44'/501'/7'/0'"))
        // Rejected: null, a missing last level, an unhardened level, an index too large for an
        // Int, and leading whitespace.
        for (text in listOf(null, "m/44'/501'/7'", "m/44'/501'/7/0'", "m/44'/501'/99999999999'/0'", " m/44'/501'/7'/0'")) {
            assertNull(text, SeedVaultRequests.indexOf(text))
        }
        assertEquals(12L, SeedVaultRequests.token("12"))
        assertNull(SeedVaultRequests.token("twelve"))
        assertEquals(listOf(0, 1, 2), SeedVaultRequests.batch(0, 3))
        // Rejected: a missing from or count, a negative from, a count of zero, a negative count, a
        // count over MAX_BATCH, and a from that would overflow Int.MAX_VALUE.
        for ((from, count) in listOf(null to 1, 0 to null, -1 to 1, 0 to 0, 0 to -1, 0 to SeedVaultRequests.MAX_BATCH + 1, Int.MAX_VALUE to 2)) {
            assertNull("$from $count", SeedVaultRequests.batch(from, count))
        }
        assertArrayEquals(byteArrayOf(1, 2, 3), SeedVaultRequests.payload("AQID"))
        for (text in listOf(null, "", "*not base64*")) assertNull(text, SeedVaultRequests.payload(text))
        assertEquals("transaction", SeedVaultRequests.kind("transaction"))
        // Kind matching is case-sensitive.
        assertNull(SeedVaultRequests.kind("Message"))
    }

    private companion object {
        const val PERMISSION = "com.solanamobile.seedvault.ACCESS_SEED_VAULT"
    }
}
