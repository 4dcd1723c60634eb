package net.melvavel.wallet

/**
 * Versioned Android Keystore ciphertext envelope.
 *
 * Layout: [version:1][iv:12][ciphertext+gcm_tag:≥16]
 */
object BioEnvelope {
    const val VERSION: Byte = 1
    const val IV_SIZE = 12

    /**
     * Associated data for the GCM tag.
     */
    val AAD: ByteArray = "".toByteArray(Charsets.UTF_8)

    /**
     * Encodes an IV and ciphertext into the versioned envelope.
     *
     * @param iv   12-byte AES-GCM initialization vector.
     * @param ciphertext Ciphertext including the trailing 16-byte GCM auth tag.
     * @return Packed envelope bytes.
     */
    fun encode(iv: ByteArray, ciphertext: ByteArray): ByteArray {
        require(iv.size == IV_SIZE) { "Unsupported IV size" }
        require(ciphertext.size >= 16) { "Ciphertext too short" }
        return byteArrayOf(VERSION) + iv + ciphertext
    }

    /**
     * Decodes a versioned envelope into its IV and ciphertext components.
     *
     * @param bytes Raw envelope bytes.
     * @return Pair(iv, ciphertext) or null if the envelope is not a valid
     *         versioned format.
     */
    fun decode(bytes: ByteArray): Pair<ByteArray, ByteArray>? {
        if (bytes.size < 1 + IV_SIZE + 16) return null
        if (bytes[0] != VERSION) return null
        return Pair(bytes.copyOfRange(1, 1 + IV_SIZE), bytes.copyOfRange(1 + IV_SIZE, bytes.size))
    }
}
