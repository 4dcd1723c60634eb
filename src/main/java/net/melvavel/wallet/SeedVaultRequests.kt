package net.melvavel.wallet

import android.util.Base64

/**
 * Reads and checks what the web layer sends to Seed Vault, apart from the Seed Vault library so
 * it can be tested alone. Every reader returns null for input it refuses.
 */
object SeedVaultRequests {
    /** The most accounts one publicKeys request asks for. */
    const val MAX_BATCH = 20

    private val PATH = Regex("m/44'/501'/(\\d{1,10})'/0'")

    /** The wallet's path for an account, m/44'/501'/index'/0', as (number, hardened) levels. */
    fun levels(index: Int): List<Pair<Int, Boolean>> =
        listOf(44 to true, 501 to true, index to true, 0 to true)

    /** The levels as text, or null when they are not a path of the form [levels] gives. */
    fun textOf(levels: List<Pair<Int, Boolean>>): String? {
        val index = levels.getOrNull(2)?.first ?: return null
        return if (index >= 0 && levels == levels(index)) "m/44'/501'/$index'/0'" else null
    }

    /** The account index of a path given as text, or null when it is not the wallet's form. */
    fun indexOf(text: String?): Int? =
        text?.let { PATH.matchEntire(it) }?.groupValues?.get(1)?.toIntOrNull()

    fun token(text: String?): Long? = text?.toLongOrNull()

    /** The account indices from, from + 1, ... for count accounts. */
    fun batch(from: Int?, count: Int?): List<Int>? {
        if (from == null || count == null || from < 0 || count <= 0 || count > MAX_BATCH) return null
        if (from > Int.MAX_VALUE - count) return null
        return (from until from + count).toList()
    }

    /** The bytes to sign, or null when the Base64 is empty or broken. */
    fun payload(text: String?): ByteArray? = try {
        text?.let { Base64.decode(it, Base64.DEFAULT) }?.takeIf { it.isNotEmpty() }
    } catch (error: IllegalArgumentException) {
        null
    }

    fun kind(text: String?): String? = text?.takeIf { it == "message" || it == "transaction" }
}
