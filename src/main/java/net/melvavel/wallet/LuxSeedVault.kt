package net.melvavel.wallet

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.solanamobile.seedvault.Bip32DerivationPath
import com.solanamobile.seedvault.BipLevel
import com.solanamobile.seedvault.PublicKeyResponse
import com.solanamobile.seedvault.SeedVault
import com.solanamobile.seedvault.SigningRequest
import com.solanamobile.seedvault.Wallet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Seed Vault for the web layer: sharing a seed with the wallet, listing the
 * shared seeds, reading public keys and signing.
 *
 * Only one request is out at a time; a second one arriving meanwhile is
 * turned away.
 */
@CapacitorPlugin(
    name = "LuxSeedVault",
    permissions = [Permission(
        alias = "seedvault",
        strings = ["com.solanamobile.seedvault.ACCESS_SEED_VAULT"]
    )]
)
class LuxSeedVault : Plugin() {

    companion object {
        // The auth purpose this wallet asks Seed Vault for.
        private const val PURPOSE = 0
        /**
         * Appended to failures where the user might wonder whether a signature went out.
         */
        private const val NOTHING_SIGNED = "Nothing was signed."
    }

    // Set while a request is out, cleared once it is answered.
    private val busy = AtomicBoolean(false)

    /**
     * Every answered request must end here or in fail. If busy stays set, every later request is
     * turned away as BUSY.
     */
    private fun done(call: PluginCall, result: JSObject) {
        busy.set(false)
        call.resolve(result)
    }

    private fun fail(call: PluginCall, message: String, code: String? = null) {
        busy.set(false)
        if (code != null) call.reject(message, code) else call.reject(message)
    }

    /**
     * The phone can refuse to open Seed Vault. Saying so beats leaving the
     * call hanging.
     */
    private fun launch(call: PluginCall, intent: Intent, callback: String) {
        try {
            // The callback name must match an @ActivityCallback method in this class.
            startActivityForResult(call, intent, callback)
        } catch (error: Exception) {
            // The launch never happened, so busy is released here.
            fail(call, "Seed Vault did not open. $NOTHING_SIGNED")
        }
    }

    // ---- readiness --------------------------------------------------------

    private val supportedSdk: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    // Asked on every call rather than remembered.
    private val production: Boolean
        get() = supportedSdk && SeedVault.isAvailable(context, false)

    // Debuggable builds may also use a simulated Seed Vault; the web layer is
    // told when that is the case.
    private val debuggable: Boolean
        get() = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Only when no real Seed Vault exists and the build is debuggable. A phone with both always
     * reports production.
     */
    private val simulated: Boolean
        get() = supportedSdk && !production && debuggable &&
            SeedVault.isAvailable(context, true)

    /**
     * Both are computed fresh on each read, so they always reflect the phone now.
     */
    private val available: Boolean get() = production || simulated

    // ---- request conversion ----------------------------------------------
    //
    // Everything here is validated in SeedVaultRequests. What stays down here
    // is only what needs the Seed Vault library: building a path out of
    // already-checked levels, and reading one back.

    private fun uriOf(index: Int) =
        Bip32DerivationPath.newBuilder()
            .appendLevels(
                SeedVaultRequests.levels(index)
                    .map { (number, hardened) -> BipLevel(number, hardened) }
            )
            .build()
            .toUri()

    /**
     * The path as text, for the web layer to match against its own accounts;
     * null when the path cannot be read.
     */
    private fun textOf(uri: Uri): String? {
        // Any failure to parse the path yields null, which drops that response.
        return try {
            SeedVaultRequests.textOf(
                Bip32DerivationPath.fromUri(uri).levels.map { it.index to it.hardened }
            )
        } catch (error: Exception) {
            null
        }
    }

    // ---- status -----------------------------------------------------------

    @PluginMethod
    fun status(call: PluginCall) {
        // A null state is reported as "prompt".
        val permission = getPermissionState("seedvault")
        call.resolve(
            JSObject()
                .put("available", available)
                .put("simulated", simulated)
                .put("permission", permission?.toString() ?: "prompt")
        )
    }

    // ---- plumbing ---------------------------------------------------------

    /**
     * Every request needs the permission first and there is no reason to
     * force the web layer to care about that; this is the one door they come
     * in.
     */
    private fun withAccess(call: PluginCall, go: (PluginCall) -> Unit) {
        // Checked before taking busy, so this rejection leaves the flag untouched.
        if (!available) {
            call.reject("This phone has no Seed Vault.", "UNAVAILABLE")
            return
        }
        // The losing call does not clear busy; it belongs to the request already out.
        if (!busy.compareAndSet(false, true)) {
            call.reject(
                "Seed Vault is already busy with a request. Finish it first.",
                "BUSY"
            )
            return
        }
        if (getPermissionState("seedvault") == PermissionState.GRANTED) {
            go(call)
        } else {
            // Busy stays set across the permission prompt; onPermission must release it on every
            // path.
            requestPermissionForAlias("seedvault", call, "onPermission")
        }
    }

    @PermissionCallback
    private fun onPermission(call: PluginCall) {
        // A refusal releases busy through fail.
        if (getPermissionState("seedvault") != PermissionState.GRANTED) {
            fail(
                call,
                "Without access to Seed Vault the wallet cannot use its seed. " +
                    "Allow it in the phone’s settings for LUX8 Wallet, then try again.",
                "DENIED"
            )
            return
        }
        // The method of the original call says which request to carry on with.
        when (call.methodName) {
            "authorize" -> authorizeNow(call)
            "seeds" -> seedsNow(call)
            "publicKeys" -> publicKeysNow(call)
            "sign" -> signNow(call)
            else -> fail(call, "That is not a request Seed Vault answers.")
        }
    }

    /**
     * The user can simply say no. That has to read differently from the phone
     * being unable to do what was asked.
     */
    private fun failure(resultCode: Int, cancelled: String): String = when (resultCode) {
        Activity.RESULT_CANCELED -> cancelled
        // The listed codes get their own message. Any other non-cancel code falls through to "did
        // not answer".
        1004 ->
            "Seed Vault could not confirm it was you. $NOTHING_SIGNED"
        1008 ->
            "That is more than Seed Vault signs at once. $NOTHING_SIGNED"
        1007 ->
            "Seed Vault does not know that account. $NOTHING_SIGNED"
        1002 ->
            "Seed Vault no longer lets this wallet use that seed. " +
                "In Accounts, open Seed Vault and share the seed again: " +
                "the account is reconnected."
        1005 ->
            "Seed Vault has no other seed to share: every seed on this phone is " +
                "already shared with this wallet, or there is none yet."
        1003 -> "Seed Vault refused to sign this. $NOTHING_SIGNED"
        else -> "Seed Vault did not answer. $NOTHING_SIGNED"
    }

    // ---- authorize --------------------------------------------------------

    @PluginMethod
    fun authorize(call: PluginCall) = withAccess(call) { authorizeNow(it) }

    private fun authorizeNow(call: PluginCall) {
        // Checked again here because the Wallet calls below need Android 11.
        if (!supportedSdk) return fail(call, "This phone has no Seed Vault.", "UNAVAILABLE")

        // Answer the call rather than leave it hanging when Seed Vault cannot
        // be asked.
        val intent = try {
            // Only IllegalStateException is turned into an answer here. launch covers a failure to
            // open the activity.
            Wallet.authorizeSeed(context, PURPOSE)
        } catch (error: IllegalStateException) {
            return fail(call, "Seed Vault did not answer.")
        }
        launch(call, intent, "onAuthorized")
    }

    @ActivityCallback
    private fun onAuthorized(call: PluginCall?, result: ActivityResult) {
        // Without the saved call there is no one to answer, but busy is still released so later
        // requests can go through.
        if (call == null) {
            busy.set(false)
            return
        }
        if (!supportedSdk) {
            return fail(call, "This phone has no Seed Vault.", "UNAVAILABLE")
        }
        try {
            val token = Wallet.onAuthorizeSeedResult(result.resultCode, result.data)
            // The name is what the user recognizes the seed by.
            done(
                call,
                JSObject()
                    .put("authToken", token.toString())
                    .put("name", seedName(token))
            )
        } catch (refusal: Wallet.ActionFailedException) {
            // The result code picks the message, so a cancel and a refusal read differently.
            fail(call, failure(result.resultCode, "Cancelled in Seed Vault. Nothing was added."))
        }
    }

    // ---- seeds ------------------------------------------------------------

    @PluginMethod
    fun seeds(call: PluginCall) = withAccess(call) { seedsNow(it) }

    private fun seedsNow(call: PluginCall) {
        if (!supportedSdk) return fail(call, "This phone has no Seed Vault.", "UNAVAILABLE")
        val found = JSArray()
        try {
            // The reads below depend on this order: 0 is the id, 1 the purpose, 2 the name.
            val columns = arrayOf(
                "_id",
                "AuthorizedSeeds_AuthPurpose",
                "AuthorizedSeeds_SeedName"
            )
            // A null cursor yields an empty list rather than an error.
            Wallet.getAuthorizedSeeds(context, columns)?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Seeds shared for other purposes are skipped.
                    if (cursor.getInt(1) != PURPOSE) continue
                    found.put(
                        JSObject()
                            .put("authToken", cursor.getLong(0).toString())
                            .put("name", cursor.getString(2) ?: "")
                    )
                }
            }
        } catch (error: Exception) {
            // An answer beats a call left hanging.
            return fail(call, "Seed Vault did not answer.")
        }
        // Resolves even when no seed matched, with an empty list.
        done(call, JSObject().put("seeds", found))
    }

    private fun seedName(token: Long): String {
        return try {
            // On an unsupported SDK the name is empty rather than an error.
            if (!supportedSdk) return ""
            Wallet.getAuthorizedSeed(
                context, token, arrayOf("AuthorizedSeeds_SeedName")
            )?.use { if (it.moveToFirst()) it.getString(0) ?: "" else "" } ?: ""
        } catch (error: Exception) {
            // The seed is real without a name.
            ""
        }
    }

    // ---- public keys ------------------------------------------------------

    @PluginMethod
    fun publicKeys(call: PluginCall) = withAccess(call) { publicKeysNow(it) }

    private fun publicKeysNow(call: PluginCall) {
        if (!supportedSdk) return fail(call, "This phone has no Seed Vault.", "UNAVAILABLE")
        // Each helper returns null on input it rejects, and any null stops the request below.
        val token = SeedVaultRequests.token(call.getString("authToken"))
        val batch = SeedVaultRequests.batch(
            call.getInt("from"),
            call.getInt("count")
        )
        if (token == null || batch == null) {
            return fail(call, "That is not a request Seed Vault answers.")
        }
        val intent = try {
            // One path per index in the batch, in batch order.
            Wallet.requestPublicKeys(context, token, ArrayList(batch.map(::uriOf)))
        } catch (error: Exception) {
            return fail(call, "Seed Vault did not answer.")
        }
        launch(call, intent, "onPublicKeys")
    }

    @ActivityCallback
    private fun onPublicKeys(call: PluginCall?, result: ActivityResult) {
        // Like onAuthorized, busy is released even when the call is gone.
        if (call == null) {
            busy.set(false)
            return
        }
        if (!supportedSdk) return fail(call, "This phone has no Seed Vault.", "UNAVAILABLE")
        val responses = try {
            Wallet.onRequestPublicKeysResult(result.resultCode, result.data)
        } catch (error: Exception) {
            return fail(call, failure(result.resultCode, "Cancelled in Seed Vault. Nothing was added."))
        }
        val accounts = JSArray()
        for (response in responses) {
            // A response that cannot produce a key is left out rather than
            // guessed at.
            val account = try {
                // A null key is skipped like an invalid one.
                response.publicKeyEncoded ?: continue
            } catch (error: PublicKeyResponse.KeyNotValidException) {
                continue
            }
            // A key whose path cannot be read back is dropped, since the web layer could not match
            // it.
            val path = textOf(response.resolvedDerivationPath) ?: continue
            accounts.put(JSObject().put("address", account).put("path", path))
        }
        // May resolve with fewer accounts than were asked for, or none.
        done(call, JSObject().put("accounts", accounts))
    }

    // ---- sign -------------------------------------------------------------

    @PluginMethod
    fun sign(call: PluginCall) = withAccess(call) { signNow(it) }

    private fun signNow(call: PluginCall) {
        if (!supportedSdk) return fail(call, "This phone has no Seed Vault.", "UNAVAILABLE")
        val token = SeedVaultRequests.token(call.getString("authToken"))
        val index = SeedVaultRequests.indexOf(call.getString("path"))
        val payload = SeedVaultRequests.payload(call.getString("payload"))
        val kind = SeedVaultRequests.kind(call.getString("kind"))
        // Any one unreadable field rejects the whole request before Seed Vault is asked.
        if (token == null || index == null || payload == null || kind == null) {
            return fail(call, "That is not a request Seed Vault answers.")
        }
        // One payload against one account, for messages and transactions alike.
        val request = arrayListOf(SigningRequest(payload, arrayListOf(uriOf(index))))
        val intent = try {
            // Any kind other than "message" that passed validation is signed as a transaction.
            if (kind == "message") Wallet.signMessages(context, token, request)
            else Wallet.signTransactions(context, token, request)
        } catch (error: Exception) {
            return fail(call, "Seed Vault did not answer. $NOTHING_SIGNED")
        }
        // The callback must match the call used above, or the result would be read with the wrong
        // decoder.
        launch(call, intent, if (kind == "message") "onSignedMessage" else "onSignedTransaction")
    }

    @ActivityCallback
    private fun onSignedTransaction(call: PluginCall?, result: ActivityResult) =
        finishSigning(call, result, message = false)

    @ActivityCallback
    private fun onSignedMessage(call: PluginCall?, result: ActivityResult) =
        finishSigning(call, result, message = true)

    private fun finishSigning(
        call: PluginCall?,
        result: ActivityResult,
        message: Boolean
    ) {
        if (call == null) {
            busy.set(false)
            return
        }
        if (!supportedSdk) return fail(call, "This phone has no Seed Vault.", "UNAVAILABLE")
        val responses = try {
            if (message) Wallet.onSignMessagesResult(result.resultCode, result.data)
            else Wallet.onSignTransactionsResult(result.resultCode, result.data)
        } catch (error: Exception) {
            // The result code picks the message, so a cancel and a refusal read differently.
            return fail(call, failure(result.resultCode, "Cancelled in Seed Vault. $NOTHING_SIGNED"))
        }
        // One payload went in, so one signature of 64 bytes comes out, against one account.
        val signature = responses.singleOrNull()?.signatures?.singleOrNull()
        // Anything but exactly one 64-byte signature is refused rather than passed on.
        if (signature == null || signature.size != 64) {
            return fail(
                call,
                "Seed Vault returned something that is not a signature. $NOTHING_SIGNED"
            )
        }
        // NO_WRAP keeps the Base64 on one line with no trailing newline.
        done(call, JSObject().put("signature", Base64.encodeToString(signature, Base64.NO_WRAP)))
    }
}
