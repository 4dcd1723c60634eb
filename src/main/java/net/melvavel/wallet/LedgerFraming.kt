package net.melvavel.wallet

import java.io.ByteArrayOutputStream

/**
 * Ledger APDU framing: HID packets carry a channel prefix and are padded to the packet size;
 * other transports send unpadded packets.
 */
object LedgerFraming {
  private const val TAG = 0x05
  private const val CHANNEL = 0x0101

  /** Split one APDU into framed packets for the device. */
  fun frames(apdu: ByteArray, size: Int, hid: Boolean): List<ByteArray> {
    val out = mutableListOf<ByteArray>()
    var seq = 0
    var offset = 0
    do {
      val header = ByteArrayOutputStream()
      if (hid) {
        header.write(CHANNEL shr 8)
        header.write(CHANNEL and 0xff)
      }
      header.write(TAG)
      header.write(seq shr 8)
      header.write(seq and 0xff)
      if (seq == 0) {
        header.write(apdu.size shr 8)
        header.write(apdu.size and 0xff)
      }
      val headerBytes = header.toByteArray()
      val chunk = minOf(size - headerBytes.size, apdu.size - offset)
      val packet = ByteArray(if (hid) size else headerBytes.size + chunk)
      System.arraycopy(headerBytes, 0, packet, 0, headerBytes.size)
      System.arraycopy(apdu, offset, packet, headerBytes.size, chunk)
      out.add(packet)
      offset += chunk
      seq++
    } while (offset < apdu.size)
    return out
  }

  /** Collects reply packets until the APDU (and with it the trailing status word) is complete. */
  class Unframer(private val hid: Boolean) {
    private var seq = 0
    private var total = -1
    private val data = ByteArrayOutputStream()

    /** Returns the complete reply APDU, or null while more packets are expected. */
    @Throws(FramingException::class)
    fun push(packet: ByteArray): ByteArray? {
      var base = 0
      if (hid) {
        if (packet.size < 5 ||
            (((packet[0].toInt() and 0xff) shl 8) or (packet[1].toInt() and 0xff)) != CHANNEL) {
          throw FramingException("The Ledger returned an invalid response.")
        }
        base = 2
      }
      if (packet.size < base + 3 || packet[base] != TAG.toByte() ||
          ((((packet[base + 1].toInt() and 0xff) shl 8) or (packet[base + 2].toInt() and 0xff)) != seq)) {
        throw FramingException("The Ledger returned an invalid response.")
      }
      var header = base + 3
      if (seq == 0) {
        if (packet.size < header + 2) {
          throw FramingException("The Ledger returned an invalid response.")
        }
        total = ((packet[header].toInt() and 0xff) shl 8) or (packet[header + 1].toInt() and 0xff)
        header += 2
      }
      val take = minOf(packet.size - header, total - data.size())
      if (take > 0) data.write(packet, header, take)
      seq++
      return if (data.size() >= total) data.toByteArray() else null
    }
  }

  class FramingException(message: String) : Exception(message)
}
