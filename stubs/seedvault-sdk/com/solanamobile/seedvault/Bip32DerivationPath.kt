/*
 * Stand-in for the Seed Vault SDK (com.solanamobile.seedvault), which no registry this project
 * reaches serves: only the members the wallet calls, written from those calls.
 */
package com.solanamobile.seedvault

import android.net.Uri

/** One level of a BIP-32 path: its number and whether it is hardened. */
data class BipLevel(val index: Int, val hardened: Boolean)

/** A BIP-32 derivation path, carried between the wallet and Seed Vault as a bip32: uri. */
class Bip32DerivationPath private constructor(val levels: List<BipLevel>) {

    /** bip32:/m/44'/501'/0'/0' */
    fun toUri(): Uri = Uri.parse(
        "$SCHEME:/m" + levels.joinToString("") { "/" + it.index + if (it.hardened) "'" else "" }
    )

    class Builder {
        private val levels = ArrayList<BipLevel>()

        fun appendLevels(more: List<BipLevel>) = apply { levels.addAll(more) }

        fun build() = Bip32DerivationPath(levels.toList())
    }

    companion object {
        const val SCHEME = "bip32"

        fun newBuilder() = Builder()

        /** Reads a bip32: uri back; throws IllegalArgumentException for anything else. */
        fun fromUri(uri: Uri): Bip32DerivationPath {
            val parts = uri.schemeSpecificPart?.split('/')
            require(uri.scheme == SCHEME && parts != null && parts.size > 1 &&
                parts[0].isEmpty() && parts[1] == "m") { "Not a BIP-32 path: $uri" }
            return Bip32DerivationPath(parts.drop(2).map { part ->
                val hardened = part.endsWith("'")
                val index = part.removeSuffix("'").toIntOrNull()
                require(index != null && index >= 0) { "Not a BIP-32 level: $part" }
                BipLevel(index, hardened)
            })
        }
    }
}
