/*
 * Stand-in for the Seed Vault SDK (com.solanamobile.seedvault), which no registry this project
 * reaches serves: only the members the wallet calls, written from those calls. Requests go to
 * Seed Vault as intents, its answers come back as activity results, and the seeds shared with
 * the wallet are read from its content provider.
 */
package com.solanamobile.seedvault

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/** A payload to sign with the key of each requested path. */
class SigningRequest(val payload: ByteArray, val requestedSignatures: ArrayList<Uri>)

/** The signatures Seed Vault made for one [SigningRequest], in the order of its paths. */
class SigningResponse(val signatures: List<ByteArray>)

/** A public key Seed Vault derived, with the path it resolved. */
class PublicKeyResponse(private val publicKey: ByteArray, val resolvedDerivationPath: Uri) {
    class KeyNotValidException(message: String) : Exception(message)

    /** The key in Base58; null when Seed Vault had no key for the path. */
    val publicKeyEncoded: String?
        get() = when (publicKey.size) {
            0 -> null
            32 -> Base58.encode(publicKey)
            else -> throw KeyNotValidException("An Ed25519 public key has 32 bytes, not ${publicKey.size}.")
        }
}

object Wallet {
    const val AUTHORITY = "com.solanamobile.seedvault.provider"
    const val SIMULATOR_AUTHORITY = "com.solanamobile.seedvault.simulator.provider"
    val AUTHORIZED_SEEDS: Uri = Uri.parse("content://$AUTHORITY/authorizedseeds")

    const val ACTION_AUTHORIZE_SEED = "com.solanamobile.seedvault.AUTHORIZE_SEED"
    const val ACTION_GET_PUBLIC_KEYS = "com.solanamobile.seedvault.GET_PUBLIC_KEYS"
    const val ACTION_SIGN_MESSAGES = "com.solanamobile.seedvault.SIGN_MESSAGES"
    const val ACTION_SIGN_TRANSACTIONS = "com.solanamobile.seedvault.SIGN_TRANSACTIONS"
    const val EXTRA_PURPOSE = "purpose"
    const val EXTRA_AUTH_TOKEN = "authToken"
    const val EXTRA_PATHS = "paths"
    const val EXTRA_PUBLIC_KEYS = "publicKeys"
    const val EXTRA_REQUESTS = "requests"
    const val EXTRA_PAYLOAD = "payload"
    const val EXTRA_SIGNATURES = "signatures"

    /** A refused or cancelled request, or an answer that cannot be read. */
    class ActionFailedException(message: String) : Exception(message)

    fun authorizeSeed(context: Context, purpose: Int): Intent =
        Intent(ACTION_AUTHORIZE_SEED).putExtra(EXTRA_PURPOSE, purpose)

    fun onAuthorizeSeedResult(resultCode: Int, data: Intent?): Long {
        val token = answer(resultCode, data).getLongExtra(EXTRA_AUTH_TOKEN, -1)
        if (token < 0) throw ActionFailedException("Seed Vault gave no auth token.")
        return token
    }

    fun getAuthorizedSeeds(context: Context, projection: Array<String>): Cursor? =
        context.contentResolver.query(authorizedSeeds(context), projection, null, null, null)

    fun getAuthorizedSeed(context: Context, authToken: Long, projection: Array<String>): Cursor? =
        context.contentResolver.query(ContentUris.withAppendedId(authorizedSeeds(context), authToken), projection, null, null, null)

    /** The seeds shared by the Seed Vault on the phone: the real one when it answers, else its simulator. */
    private fun authorizedSeeds(context: Context): Uri =
        if (SeedVault.isAvailable(context, false)) AUTHORIZED_SEEDS else Uri.parse("content://$SIMULATOR_AUTHORITY/authorizedseeds")

    fun requestPublicKeys(context: Context, authToken: Long, paths: ArrayList<Uri>): Intent =
        Intent(ACTION_GET_PUBLIC_KEYS).putExtra(EXTRA_AUTH_TOKEN, authToken).putParcelableArrayListExtra(EXTRA_PATHS, paths)

    /** One response a path, each a bundle with the key's bytes and the resolved path. */
    fun onRequestPublicKeysResult(resultCode: Int, data: Intent?): List<PublicKeyResponse> =
        bundles(answer(resultCode, data), EXTRA_PUBLIC_KEYS).map {
            PublicKeyResponse(it.getByteArray(EXTRA_PAYLOAD) ?: ByteArray(0), path(it))
        }

    fun signMessages(context: Context, authToken: Long, requests: ArrayList<SigningRequest>) =
        signing(ACTION_SIGN_MESSAGES, authToken, requests)

    fun signTransactions(context: Context, authToken: Long, requests: ArrayList<SigningRequest>) =
        signing(ACTION_SIGN_TRANSACTIONS, authToken, requests)

    fun onSignMessagesResult(resultCode: Int, data: Intent?) = signed(resultCode, data)

    fun onSignTransactionsResult(resultCode: Int, data: Intent?) = signed(resultCode, data)

    private fun signing(action: String, authToken: Long, requests: ArrayList<SigningRequest>): Intent {
        val bundles = requests.mapTo(ArrayList()) {
            Bundle().apply {
                putByteArray(EXTRA_PAYLOAD, it.payload)
                putParcelableArrayList(EXTRA_PATHS, it.requestedSignatures)
            }
        }
        return Intent(action).putExtra(EXTRA_AUTH_TOKEN, authToken).putParcelableArrayListExtra(EXTRA_REQUESTS, bundles)
    }

    /** One response a request, each a bundle with one signature a path under "0", "1", ... */
    private fun signed(resultCode: Int, data: Intent?): List<SigningResponse> =
        bundles(answer(resultCode, data), EXTRA_SIGNATURES).map { response ->
            SigningResponse((0 until response.size()).mapNotNull { response.getByteArray(it.toString()) })
        }

    private fun answer(resultCode: Int, data: Intent?): Intent {
        if (resultCode != Activity.RESULT_OK) throw ActionFailedException("Seed Vault answered $resultCode.")
        return data ?: throw ActionFailedException("Seed Vault answered without data.")
    }

    private fun bundles(data: Intent, name: String): List<Bundle> =
        data.getParcelableArrayListExtra(name, Bundle::class.java)
            ?: throw ActionFailedException("Seed Vault's answer has no $name.")

    private fun path(bundle: Bundle): Uri =
        bundle.getParcelable(EXTRA_PATHS, Uri::class.java) ?: throw ActionFailedException("Seed Vault's answer has no path.")
}
