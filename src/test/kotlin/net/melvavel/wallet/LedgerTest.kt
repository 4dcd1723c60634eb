/*
 * Drives the LuxLedger plugin against simulated USB and Bluetooth Ledgers: listing, asking for
 * access, APDU sessions and disconnect events. It then checks LedgerFraming on its own. Plugin
 * calls go through app.call. Calls that wait for a user choice use app.send, then the test answers
 * the USB dialog or the Bluetooth picker, then collects the reply with app.answer.
 */
package net.melvavel.wallet

import android.Manifest
import android.bluetooth.BluetoothManager
import android.companion.CompanionDeviceManager
import android.util.Base64
import net.melvavel.wallet.standin.LedgerBle
import net.melvavel.wallet.standin.LedgerUsb
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LedgerTest {
    private val app = Wallet()
    private val activity get() = app.activity
    /**
     * The CompanionDeviceManager shadow, where Bluetooth associations are added and the picker's
     * callback is watched.
     */
    private val picker get() = shadowOf(activity.getSystemService(CompanionDeviceManager::class.java))

    private fun bleInReach() {
        // Takes the first BLE_SERVICES entry as a service, notify and write triple, and advertises
        // it.
        val (service, notify, write) = LuxLedger.BLE_SERVICES[0]
        LedgerBle.inReach(activity, arrayOf(service, notify, write), 100)
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun open(id: String, kind: String) =
        app.call("LuxLedger", "open", JSONObject().put("id", id).put("kind", kind)).data.getInt("session")

    /**
     * The APDU travels as Base64 without line breaks.
     */
    private fun exchange(session: Int, apdu: ByteArray) =
        app.call("LuxLedger", "exchange", JSONObject().put("session", session).put("apdu", Base64.encodeToString(apdu, Base64.NO_WRAP)))

    private fun answerOf(reply: JSONObject) = Base64.decode(reply.data.getString("response"), Base64.DEFAULT)

    /**
     * toByte keeps the low eight bits, so values such as 0xE0 can be written as plain ints.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun listShowsPermittedUsbAndAssociatedBluetoothLedgers() {
        LedgerUsb.plugIn(activity, true)
        // The association is stored lowercased, yet the list reports LedgerBle.MAC unchanged.
        picker.addAssociation(LedgerBle.MAC.lowercase())
        val devices = app.call("LuxLedger", "list").data.getJSONArray("devices")
        assertEquals(2, devices.length())
        assertEquals(LedgerUsb.NAME, devices.getJSONObject(0).getString("id"))
        assertEquals("usb", devices.getJSONObject(0).getString("kind"))
        assertEquals(LedgerBle.MAC, devices.getJSONObject(1).getString("id"))
        assertEquals("ble", devices.getJSONObject(1).getString("kind"))
    }

    @Test
    fun requestOverUsbAsksTheUser() {
        assertTrue(app.call("LuxLedger", "request").message.startsWith("No Ledger is plugged in."))
        LedgerUsb.plugIn(activity, false)
        // send returns before the dialog is answered. The reply is read after answering.
        val denied = app.send("LuxLedger", "request")
        assertTrue(LedgerUsb.answerDialog(activity, false))
        assertEquals("Access to the Ledger was not allowed.", app.answer(denied).message)
        val allowed = app.send("LuxLedger", "request", JSONObject().put("kind", "usb"))
        assertTrue(LedgerUsb.answerDialog(activity, true))
        assertEquals(LedgerUsb.NAME, app.answer(allowed).data.getString("id"))
    }

    @Test
    fun requestOverBluetoothGivesTheChosenDevice() {
        val ble = JSONObject().put("kind", "ble")
        shadowOf(activity.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        assertEquals("Bluetooth is off. Turn it on and try again.", app.call("LuxLedger", "request", ble).message)
        bleInReach()
        val id = app.send("LuxLedger", "request", ble)
        // The picker is only answered once the plugin has registered its association callback.
        app.idleUntil { picker.lastAssociationCallback != null }
        LedgerBle.pick(activity)
        val chosen = app.answer(id).data
        assertEquals(LedgerBle.MAC, chosen.getString("id"))
        assertEquals("ble", chosen.getString("kind"))
    }

    @Test
    fun usbSessionExchangesApdusUntilClosed() {
        LedgerUsb.plugIn(activity, true)
        val session = open(LedgerUsb.NAME, "usb")
        // The answers asserted here are the APDU's data after its five header bytes, followed by
        // 90 00.
        assertArrayEquals(bytes(0xAA, 0xBB, 0x90, 0), answerOf(exchange(session, bytes(0xE0, 1, 0, 0, 2, 0xAA, 0xBB))))
        // 200 bytes need several 64-byte frames each way.
        val long = ByteArray(200) { it.toByte() }.also { it[0] = 0xE0.toByte() }
        assertArrayEquals(long.copyOfRange(5, 200) + bytes(0x90, 0), answerOf(exchange(session, long)))
        assertArrayEquals(bytes(0x6E, 0), answerOf(exchange(session, bytes(0xB0, 1, 0, 0, 0))))
        // Four bytes are refused as not an APDU.
        assertEquals("Not an APDU.", exchange(session, bytes(0xE0, 1, 0, 0)).message)
        app.call("LuxLedger", "close", JSONObject().put("session", session))
        // After close, the session number is no longer known.
        assertEquals("The Ledger is not open.", exchange(session, bytes(0xE0, 1, 0, 0, 0)).message)
    }

    @Test
    fun bluetoothSessionExchangesApdusLongerThanAFrame() {
        bleInReach()
        picker.addAssociation(LedgerBle.MAC.lowercase())
        val session = open(LedgerBle.MAC, "ble")
        val long = ByteArray(150) { it.toByte() }.also { it[0] = 0xE0.toByte() }
        assertArrayEquals(long.copyOfRange(5, 150) + bytes(0x90, 0), answerOf(exchange(session, long)))
        assertArrayEquals(bytes(7, 0x90, 0), answerOf(exchange(session, bytes(0xE0, 2, 0, 0, 1, 7))))
    }

    @Test
    fun unplugAndLinkLossEndTheSessionWithADisconnectEvent() {
        val events = app.listen("LuxLedger", "disconnect")
        LedgerUsb.plugIn(activity, true)
        val usb = open(LedgerUsb.NAME, "usb")
        LedgerUsb.unplug(activity)
        // Unplugging reports the disconnect on the main looper, so the test waits for it.
        app.idleUntil { app.replies(events).size == 1 }
        assertEquals(usb, app.replies(events)[0].data.getInt("session"))
        assertEquals("The Ledger is not open.", exchange(usb, bytes(0xE0, 1, 0, 0, 0)).message)

        bleInReach()
        picker.addAssociation(LedgerBle.MAC.lowercase())
        val ble = open(LedgerBle.MAC, "ble")
        LedgerBle.loseLink()
        app.idleUntil { app.replies(events).size == 2 }
        assertEquals(ble, app.replies(events)[1].data.getInt("session"))
    }

    @Test
    fun framingRules() {
        val apdu = ByteArray(100) { it.toByte() }
        val hid = LedgerFraming.frames(apdu, 64, true)
        assertEquals(2, hid.size)
        assertTrue(hid.all { it.size == 64 })
        // The first HID frame has seven header bytes, ending with 0 and 100, the APDU's length.
        // That leaves 57 data bytes. The second frame has five header bytes, which leaves 59 for
        // the remaining 43 bytes, padded to 64.
        assertArrayEquals(bytes(1, 1, 5, 0, 0, 0, 100), hid[0].copyOf(7))
        assertArrayEquals(bytes(1, 1, 5, 0, 1), hid[1].copyOf(5))
        val ble = LedgerFraming.frames(apdu, 40, false)
        // Each BLE frame is only as long as it needs. The first frame has five header bytes and 35
        // data bytes, and the second has three and 37. That leaves 28 bytes, so the third frame is
        // 3 + 28 = 31 bytes.
        assertEquals(listOf(40, 40, 31), ble.map { it.size })
        assertArrayEquals(bytes(5, 0, 2), ble[2].copyOf(3))
        // A five-byte APDU fits in one frame.
        assertEquals(1, LedgerFraming.frames(ByteArray(5), 64, true).size)

        for ((frames, hidFraming) in listOf(hid to true, ble to false)) {
            val unframer = LedgerFraming.Unframer(hidFraming)
            // Every frame but the last returns null. The last one returns the whole APDU.
            frames.dropLast(1).forEach { assertNull(unframer.push(it)) }
            assertArrayEquals(apdu, unframer.push(frames.last()))
        }
        // Each packet differs from the valid headers above: a changed second byte, a cut-off
        // header, a changed first byte, a first packet with sequence 1, or a length cut short.
        val refused = listOf(
            true to bytes(1, 2, 5, 0, 0, 0, 2, 0x90, 0),
            true to bytes(1, 1, 5, 0),
            false to bytes(6, 0, 0, 0, 2, 0x90, 0),
            false to bytes(5, 0, 1, 0, 2, 0x90, 0),
            false to bytes(5, 0, 0, 0),
        )
        for ((hidFraming, packet) in refused) {
            assertThrows(LedgerFraming.FramingException::class.java) { LedgerFraming.Unframer(hidFraming).push(packet) }
        }
    }
}
