/*
 * Stand-in for the phone's Seed Vault app, which no machine here has: its content provider of the
 * seeds shared with the wallet, and its answer to each request intent, computed from its seeds.
 * Keys are Ed25519, derived from a seed along hardened BIP-32 paths as SLIP-0010 does; signing
 * uses the JDK's Ed25519. A test plays the system: it hands [answer]'s result code and data back
 * to the activity that asked.
 */
package net.melvavel.wallet.standin

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.solanamobile.seedvault.Bip32DerivationPath
import com.solanamobile.seedvault.Wallet
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.NamedParameterSpec
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Robolectric

class SeedVaultStandIn : ContentProvider() {
    /** A seed on the phone, shared with the wallet under a token once authorized. */
    class Seed(val name: String, val bytes: ByteArray)

    private class Grant(val seed: Seed, val purpose: Int)

    /** The seeds on the phone, in the order authorize shares them. */
    val seeds = ArrayList<Seed>()
    private val grants = LinkedHashMap<Long, Grant>()
    private var nextToken = 1000L

    companion object {
        /** Puts a Seed Vault on the phone at [authority], the real one's unless given: its provider answers from now on. */
        fun install(authority: String = Wallet.AUTHORITY): SeedVaultStandIn =
            Robolectric.setupContentProvider(SeedVaultStandIn::class.java, authority)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf("_id", "AuthorizedSeeds_AuthPurpose", "AuthorizedSeeds_SeedName")
        val cursor = MatrixCursor(columns)
        val only = uri.pathSegments.getOrNull(1)?.toLongOrNull()
        for ((token, grant) in grants) {
            if (only != null && token != only) continue
            cursor.addRow(columns.map {
                when (it) {
                    "_id" -> token
                    "AuthorizedSeeds_AuthPurpose" -> grant.purpose
                    "AuthorizedSeeds_SeedName" -> grant.seed.name
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /** Seed Vault's answer to a request: its result code and data. */
    fun answer(request: Intent): Pair<Int, Intent?> {
        if (request.action == Wallet.ACTION_AUTHORIZE_SEED) {
            val seed = seeds.firstOrNull { s -> grants.values.none { it.seed === s } } ?: return 1005 to null
            val token = nextToken++
            grants[token] = Grant(seed, request.getIntExtra(Wallet.EXTRA_PURPOSE, -1))
            return Activity.RESULT_OK to Intent().putExtra(Wallet.EXTRA_AUTH_TOKEN, token)
        }
        val seed = grants[request.getLongExtra(Wallet.EXTRA_AUTH_TOKEN, -1)]?.seed ?: return 1002 to null
        val answers = ArrayList<Bundle>()
        if (request.action == Wallet.ACTION_GET_PUBLIC_KEYS) {
            for (path in request.getParcelableArrayListExtra(Wallet.EXTRA_PATHS, Uri::class.java)!!) {
                val key = try { publicKey(keys(seed, path)) } catch (e: IllegalArgumentException) { ByteArray(0) }
                answers.add(Bundle().apply {
                    putByteArray(Wallet.EXTRA_PAYLOAD, key)
                    putParcelable(Wallet.EXTRA_PATHS, Bip32DerivationPath.fromUri(path).toUri())
                })
            }
            return Activity.RESULT_OK to Intent().putParcelableArrayListExtra(Wallet.EXTRA_PUBLIC_KEYS, answers)
        }
        for (signing in request.getParcelableArrayListExtra(Wallet.EXTRA_REQUESTS, Bundle::class.java)!!) {
            val payload = signing.getByteArray(Wallet.EXTRA_PAYLOAD)!!
            val paths = signing.getParcelableArrayList(Wallet.EXTRA_PATHS, Uri::class.java)!!
            answers.add(Bundle().apply {
                paths.forEachIndexed { i, path ->
                    val signer = Signature.getInstance("Ed25519", "SunEC")
                    signer.initSign(keys(seed, path).private)
                    signer.update(payload)
                    putByteArray(i.toString(), signer.sign())
                }
            })
        }
        return Activity.RESULT_OK to Intent().putParcelableArrayListExtra(Wallet.EXTRA_SIGNATURES, answers)
    }

    /** The key pair of the seed shared under [token] at [path]. */
    fun keys(token: Long, path: Uri): KeyPair = keys(grants.getValue(token).seed, path)

    /** The raw 32 bytes of an Ed25519 public key. */
    fun publicKey(keys: KeyPair): ByteArray = keys.public.encoded.takeLast(32).toByteArray()

    private fun keys(seed: Seed, path: Uri): KeyPair {
        var node = hmac("ed25519 seed".toByteArray(), seed.bytes)
        for (level in Bip32DerivationPath.fromUri(path).levels) {
            require(level.hardened) { "Ed25519 keys derive along hardened levels only." }
            val data = ByteBuffer.allocate(37).put(0).put(node, 0, 32).putInt(level.index or Int.MIN_VALUE).array()
            node = hmac(node.copyOfRange(32, 64), data)
        }
        val generator = KeyPairGenerator.getInstance("Ed25519", "SunEC")
        // The generator draws the private key from its random source: here, the derived key.
        generator.initialize(NamedParameterSpec.ED25519, object : SecureRandom() {
            override fun nextBytes(bytes: ByteArray) { node.copyInto(bytes, 0, 0, bytes.size) }
        })
        return generator.generateKeyPair()
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(key, "HmacSHA512")) }.doFinal(data)
}
