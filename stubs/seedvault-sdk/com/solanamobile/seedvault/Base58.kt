/*
 * Stand-in for the Seed Vault SDK (com.solanamobile.seedvault): the Base58 form (Bitcoin's
 * alphabet) in which it hands out public keys.
 */
package com.solanamobile.seedvault

import java.math.BigInteger

object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun encode(bytes: ByteArray): String {
        val out = StringBuilder()
        var n = BigInteger(1, bytes)
        val base = BigInteger.valueOf(58)
        while (n.signum() > 0) {
            val (q, r) = n.divideAndRemainder(base)
            out.append(ALPHABET[r.toInt()])
            n = q
        }
        // Each leading zero byte is written as the alphabet's first character.
        for (b in bytes) if (b.toInt() == 0) out.append(ALPHABET[0]) else break
        return out.reverse().toString()
    }
}
