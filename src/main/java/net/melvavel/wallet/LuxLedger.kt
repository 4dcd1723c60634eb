/*
 * Lets the web layer find, get access to, open and exchange APDUs with a Ledger over USB HID or
 * Bluetooth LE. USB access comes from a system permission broadcast matched to its request by a
 * random token. Bluetooth access comes from the companion-device picker, whose answer arrives
 * through a callback or an activity result and is matched by a generation number. open builds a
 * UsbSession or BleSession and acquires it on the single io thread, and exchanges and releases
 * also run there, so device I/O never overlaps. Shared fields are guarded by lock, and end
 * detaches sessions under it before closing them outside it.
 */
package net.melvavel.wallet

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.Parcelable
import android.os.SystemClock
import android.util.Base64

import androidx.core.content.ContextCompat

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pending USB permission request. The receiver resolves call only for a broadcast carrying this
 * token, and a detach event rejects it only if deviceName matches.
 */
private data class UsbAsk(val token: String, val deviceName: String, val call: PluginCall)

/**
 * Talks to a Ledger over USB HID or Bluetooth LE. Only one session is open at a time, numbered in
 * the order it was opened.
 *
 * Session ids only grow, so a stale id passed to exchange or close matches nothing once a newer
 * session has replaced the old one.
 */
@CapacitorPlugin(
    name = "LuxLedger",
    permissions = [Permission(alias = "bluetooth", strings = [Manifest.permission.BLUETOOTH_CONNECT])],
    requestCodes = [LuxLedger.REQUEST_ASSOCIATE],
)
class LuxLedger : Plugin() {

    companion object {
        /** USB vendor id of Ledger devices. */
        const val LEDGER_VENDOR_ID = 0x2C97

        /** Size of one HID report in bytes. */
        const val REPORT_SIZE = 64

        /**
         * Action of the broadcast that the USB permission PendingIntent delivers, addressed to
         * this app's package and received by the receiver registered in load.
         */
        private const val ACTION_PERMISSION = "net.melvavel.wallet.USB_PERMISSION"
        /**
         * Carries the UsbAsk token, so the receiver can ignore a broadcast left over from a
         * replaced request.
         */
        private const val EXTRA_TOKEN = "net.melvavel.wallet.USB_TOKEN"

        /** How long the system Bluetooth device list may stay open before the request gives up. */
        private const val PAIRING_WAIT_MS = 180_000L

        /** Identifies the system device list in [handleOnActivityResult]. */
        const val REQUEST_ASSOCIATE = 19512

        /** Monotonic clock used for all deadlines. */
        private fun now() = SystemClock.elapsedRealtime()

        /**
         * Client Characteristic Configuration descriptor. Writing the notification-enable value to
         * it on the input characteristic makes the device send its answers as notifications.
         */
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Reports go over the 13d63400 service, which comes in four flavours that only differ in
         * one digit. Discovery answers to whichever of them the Ledger offers.
         */
        val BLE_SERVICES = listOf("0004", "6004", "3004", "8004").map { n ->
            Triple(
                UUID.fromString("13d63400-2c97-$n-0000-4c6564676572"),
                UUID.fromString("13d63400-2c97-$n-0001-4c6564676572"),
                UUID.fromString("13d63400-2c97-$n-0002-4c6564676572"),
            )
        }
    }

    /** The one thread that runs every exchange and release. */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ledger-io").apply {
            // A daemon thread never keeps the process alive by itself.
            isDaemon = true
            // Recorded when the executor creates its thread, so end can tell whether it is already
            // running on the worker.
            ioThread = this
        }
    }
    private var ioThread: Thread? = null
    /**
     * Used only for the picker timeout that associate posts.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Guards the session, request and generation fields below. These are touched from the main
     * thread, the io thread, the broadcast receiver and GATT callbacks.
     */
    private val lock = Any()
    private var nextSession = 1
    /**
     * Session that has finished acquire and is the only one exchange will use.
     */
    private var current: Session? = null
    /**
     * Session still inside acquire. Close, detach or destroy can find it here and set closed,
     * which open then notices and releases it for.
     */
    private var opening: Session? = null
    private var usbAsk: UsbAsk? = null
    /**
     * Non-null while a picker is in progress. Further Bluetooth requests are rejected, unlike USB
     * requests, which replace the waiting one.
     */
    private var bleAsk: PluginCall? = null
    /**
     * Each associate increments it, and so does destroy, so finishBle and live ignore timeouts and
     * callbacks tied to an older value. Example: a picker started as gen 3 whose timeout fires
     * after destroy set bleGen to 4 returns without touching any call.
     */
    private var bleGen = 0
    /**
     * Used as the PendingIntent request code and bumped per request. A new request code gives a
     * distinct PendingIntent carrying the new token extra, instead of reusing an earlier matching
     * one.
     */
    private var askCounter = 0
    /**
     * Set once in handleOnDestroy. associate, live and open check it so nothing new starts during
     * shutdown.
     */
    private var destroyed = false
    /**
     * Lets destroy unregister only a receiver that load actually registered.
     */
    private var receiverOn = false

    private val usb: UsbManager by lazy { context.getSystemService(Context.USB_SERVICE) as UsbManager }
    /**
     * Null when there is no Bluetooth manager or adapter. Every Bluetooth path rejects with a
     * message in that case.
     */
    private val bluetooth: BluetoothAdapter? by lazy {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    /**
     * Receives permission answers and detach events for the plugin's whole lifetime.
     * RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
     */
    override fun load() {
        val filter = IntentFilter().apply {
            addAction(ACTION_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverOn = true
    }

    /**
     * Order matters here. Under lock it marks destroyed and bumps bleGen, so pending timeouts and
     * picker callbacks become no-ops, and takes both waiting calls out. It then rejects those
     * calls outside the lock, ends all sessions, and only then shuts down the worker.
     */
    override fun handleOnDestroy() {
        val ask: UsbAsk?
        val bleAsk: PluginCall?
        synchronized(lock) {
            destroyed = true
            bleGen++
            ask = usbAsk.also { usbAsk = null }
            bleAsk = this.bleAsk.also { this.bleAsk = null }
        }
        // Requests still waiting get an answer instead of hanging.
        ask?.call?.reject("The app is closing.")
        bleAsk?.reject("The app is closing.")
        // Runs before shutdown so end can still queue each release on the worker. shutdown lets
        // already queued tasks finish.
        end(all = true)
        io.shutdown()
        if (receiverOn) {
            try {
                // An exception here is swallowed so the rest of teardown still completes.
                context.unregisterReceiver(receiver)
            } catch (_: Exception) {}
            receiverOn = false
        }
    }

    /**
     * A registered receiver runs on the main thread and handles both the permission answer and
     * unplugging.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                ACTION_PERMISSION -> {
                    val ask = synchronized(lock) {
                        // With no waiting request or a mismatched token, the broadcast belongs to
                        // no live request and is ignored, leaving the current ask untouched.
                        val a = usbAsk ?: return@onReceive
                        if (intent.getStringExtra(EXTRA_TOKEN) != a.token) return@onReceive
                        // Cleared under lock before the call is answered, so a detach or a newer
                        // request cannot answer it a second time.
                        usbAsk = null
                        a
                    }
                    // The device is looked up again by name. If it was unplugged meanwhile, the
                    // call is rejected.
                    val device = ledgers().firstOrNull { it.deviceName == ask.deviceName }
                    if (device != null && usb.hasPermission(device)) {
                        ask.call.resolve(describeUsb(device))
                    } else {
                        ask.call.reject("Access to the Ledger was not allowed.")
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = usbDeviceOf(intent) ?: return
                    val ask = synchronized(lock) {
                        val a = usbAsk
                        // Only a waiting request for this exact device is rejected. A request for
                        // another device keeps waiting.
                        if (a != null && a.deviceName == device.deviceName) {
                            usbAsk = null
                            a
                        } else null
                    }
                    if (ask != null) ask.call.reject("The Ledger was unplugged.")
                    // Ends any current or opening session whose deviceId equals this name. That
                    // emits a disconnect event and releases the handle.
                    end(deviceId = device.deviceName)
                }
            }
        }
    }

    /**
     * Android 13 and later use the typed getter for the device extra; earlier versions use the
     * untyped one.
     */
    private fun usbDeviceOf(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        }

    /**
     * deviceName becomes the id that open later uses to find the device again. A null productName
     * falls back to a generic name.
     */
    private fun describeUsb(d: UsbDevice) = JSObject()
        .put("id", d.deviceName)
        .put("kind", "usb")
        .put("productId", d.productId)
        .put("name", d.productName ?: "Ledger")

    /**
     * Every attached device with the Ledger vendor id, whether or not permission has been granted.
     */
    private fun ledgers(): List<UsbDevice> = usb.deviceList.values.filter { it.vendorId == LEDGER_VENDOR_ID }

    /** Lists the USB Ledgers this app may use and the Bluetooth devices associated with it. */
    @PluginMethod
    fun list(call: PluginCall) {
        // Only USB devices that already have permission are listed, so opening them needs no
        // prompt. Bluetooth entries come straight from the associations.
        val out = JSArray()
        for (d in ledgers()) if (usb.hasPermission(d)) out.put(describeUsb(d))
        for (addr in bleAssociations()) {
            out.put(JSObject().put("id", addr).put("kind", "ble").put("name", "Ledger (Bluetooth)"))
        }
        call.resolve(JSObject().put("devices", out))
    }

    @PluginMethod
    fun request(call: PluginCall) {
        // Any kind other than "ble", including a missing one, takes the USB path.
        when (call.getString("kind", "usb")) {
            "ble" -> requestBle(call)
            else  -> requestUsb(call)
        }
    }

    /**
     * Resolves at once if permission already exists. Otherwise it asks the system and answers
     * later from the receiver.
     */
    private fun requestUsb(call: PluginCall) {
        val ledgers = ledgers()
        if (ledgers.isEmpty()) {
            call.reject("No Ledger is plugged in. Connect it with a USB cable, unlock it and open the Solana app.")
            return
        }
        // With several Ledgers attached, the request is refused rather than choosing one.
        if (ledgers.size > 1) {
            call.reject("More than one Ledger is plugged in. Leave only the one you want to use.")
            return
        }
        val device = ledgers[0]
        if (usb.hasPermission(device)) {
            call.resolve(describeUsb(device))
            return
        }
        // A newer request replaces one that is still waiting.
        val stale: UsbAsk?
        val ask = synchronized(lock) {
            // The previous ask is swapped out under lock and rejected only afterwards, so no call
            // is answered while the lock is held.
            stale = usbAsk
            UsbAsk(UUID.randomUUID().toString(), device.deviceName, call).also {
                usbAsk = it
                askCounter++
            }
        }
        stale?.call?.reject("Replaced by a newer request.")
        // From Android 12 a PendingIntent must declare its mutability. Mutable lets the system add
        // its permission result to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // setPackage makes the broadcast explicit to this app, so the non-exported receiver gets
        // it.
        val intent = Intent(ACTION_PERMISSION).setPackage(context.packageName).putExtra(EXTRA_TOKEN, ask.token)
        try {
            usb.requestPermission(device, PendingIntent.getBroadcast(context, askCounter, intent, flags))
        } catch (e: Exception) {
            // A request that never goes out must not hold up the next one.
            synchronized(lock) { if (usbAsk === ask) usbAsk = null }
            call.reject("The phone could not ask for access to the Ledger.")
        }
    }

    private fun cdm(): CompanionDeviceManager? = context.getSystemService(CompanionDeviceManager::class.java)

    /** Upper-cased MAC addresses of the Bluetooth devices the system has associated with this app. */
    private fun bleAssociations(): List<String> = try {
        // Any failure yields an empty list. Then list shows no Bluetooth devices and
        // BleSession.acquire refuses every id.
        val cdm = cdm() ?: return emptyList()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Entries whose MAC address is null are skipped. Upper-casing matches the upper-cased
            // id that open builds.
            cdm.myAssociations.mapNotNull { it.deviceMacAddress?.toString()?.uppercase(Locale.ROOT) }
        } else {
            @Suppress("DEPRECATION") cdm.associations.map { it.uppercase(Locale.ROOT) }
        }.distinct()
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Checks the adapter, whether Bluetooth is on, and on Android 12 and later the
     * BLUETOOTH_CONNECT grant, before the picker. A missing grant detours through
     * bluetoothGranted.
     */
    private fun requestBle(call: PluginCall) {
        val adapter = bluetooth
        if (adapter == null) {
            call.reject("This phone has no Bluetooth.")
            return
        }
        if (!adapter.isEnabled) {
            call.reject("Bluetooth is off. Turn it on and try again.")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetooth") != PermissionState.GRANTED) {
            // Capacitor keeps the call and hands it to bluetoothGranted once the user has
            // answered.
            requestPermissionForAlias("bluetooth", call, "bluetoothGranted")
            return
        }
        associate(call)
    }

    @PermissionCallback
    private fun bluetoothGranted(call: PluginCall) {
        // The state is checked again because the user may have refused.
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            call.reject("Bluetooth access was not allowed.")
            return
        }
        associate(call)
    }

    /** Shows the system list of nearby devices that advertise one of [BLE_SERVICES]. */
    private fun associate(call: PluginCall) {
        // Flow: claim the single bleAsk slot with a new generation, post the timeout, then ask
        // CompanionDeviceManager. Every outcome goes through finishBle with that generation, which
        // answers the call at most once.
        val cdm = cdm()
        if (cdm == null) {
            call.reject("This phone cannot pair Bluetooth devices for apps.")
            return
        }
        // One picker at a time.
        val gen: Int
        synchronized(lock) {
            // Checked under the same lock destroy takes, so no picker starts after teardown has
            // collected the waiting calls.
            if (destroyed) {
                call.reject("The app is closing.")
                return
            }
            if (bleAsk != null) {
                call.reject("The phone is already showing its Bluetooth list.")
                return
            }
            bleAsk = call
            gen = ++bleGen
        }
        // Gives up if nothing is chosen in time; a later request has another generation.
        main.postDelayed({ finishBle(gen, null, "No Ledger was chosen in time.") }, PAIRING_WAIT_MS)
        // setSingleDevice(false) lets the system list every nearby match. Having one filter per
        // service flavour lists a device that advertises any of them.
        val builder = AssociationRequest.Builder().setSingleDevice(false).apply {
            for ((service, _, _) in BLE_SERVICES) {
                addDeviceFilter(
                    BluetoothLeDeviceFilter.Builder()
                        .setScanFilter(ScanFilter.Builder().setServiceUuid(ParcelUuid(service)).build())
                        .build(),
                )
            }
        }
        // Shows the picker unless the request has already been answered.
        fun launch(sender: IntentSender) {
            // The callback may arrive after the timeout or after destroy. In that case no picker
            // is shown for a request nobody waits on.
            if (!live(gen)) return
            try {
                // The picker's result comes back through handleOnActivityResult under
                // REQUEST_ASSOCIATE.
                @Suppress("DEPRECATION")
                activity.startIntentSenderForResult(sender, REQUEST_ASSOCIATE, null, 0, 0, 0)
            } catch (e: Exception) {
                finishBle(gen, null, "The phone could not show its Bluetooth device list.")
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 and later deliver the callback on the main executor. The picker comes
                // through onAssociationPending, and the chosen device may also come through
                // onAssociationCreated.
                cdm.associate(builder.build(), context.mainExecutor, object : CompanionDeviceManager.Callback() {
                    override fun onAssociationPending(sender: IntentSender) = launch(sender)
                    override fun onAssociationCreated(info: AssociationInfo) {
                        // A null MAC makes finishBle reject with this message instead of
                        // resolving.
                        finishBle(gen, info.deviceMacAddress?.toString(), "The phone did not say which Ledger was chosen.")
                    }
                    override fun onFailure(error: CharSequence?) {
                        finishBle(gen, null, "No Ledger was found over Bluetooth. Unlock it, turn its Bluetooth on and keep it close.")
                    }
                })
            } else {
                // Before Android 13 the picker is offered through onDeviceFound, and the chosen
                // device returns only as an activity result.
                @Suppress("DEPRECATION")
                cdm.associate(builder.build(), object : CompanionDeviceManager.Callback() {
                    override fun onDeviceFound(sender: IntentSender) = launch(sender)
                    override fun onFailure(error: CharSequence?) {
                        finishBle(gen, null, "No Ledger was found over Bluetooth. Unlock it, turn its Bluetooth on and keep it close.")
                    }
                }, null)
            }
        } catch (e: Exception) {
            // An exception from associate ends the request at once, which also turns the posted
            // timeout into a no-op.
            finishBle(gen, null, "The phone could not look for Bluetooth devices.")
        }
    }

    /** Whether the request [gen] answers to is still open. */
    private fun live(gen: Int): Boolean = synchronized(lock) {
        // Both a newer request and destroy change bleGen, and bleAsk is null once finishBle has
        // answered.
        gen == bleGen && bleAsk != null && !destroyed
    }

    /**
     * The single exit for a Bluetooth request. It takes bleAsk out under lock, so the timeout, the
     * callback and the activity result cannot answer twice, then resolves with the upper-cased MAC
     * or rejects.
     */
    private fun finishBle(gen: Int, mac: String?, error: String?) {
        val call = synchronized(lock) {
            // An answer for an older request has no call left to resolve.
            if (gen != bleGen) return
            // Null if this generation was already answered, and the ?: return then does nothing.
            // Example: onAssociationCreated resolves gen 2, and the later activity result for gen
            // 2 finds bleAsk empty.
            bleAsk.also { bleAsk = null }
        } ?: return
        if (mac != null) {
            call.resolve(
                JSObject().put("id", mac.uppercase(Locale.ROOT)).put("kind", "ble")
                    .put("name", "Ledger (Bluetooth)"),
            )
        } else {
            call.reject(error ?: "No Ledger was chosen.")
        }
    }

    @Deprecated("Capacitor's route for activity results with a request code")
    override fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_ASSOCIATE) return
        // The result carries no generation, so the current one is read. If that request was
        // already answered, finishBle does nothing.
        val gen = synchronized(lock) { bleGen }
        @Suppress("DEPRECATION")
        if (resultCode == Activity.RESULT_OK && data != null) {
            // On Android 13 and later the chosen device comes as AssociationInfo. Otherwise, or
            // when it has no MAC, the device extra is read, which may be a scan result or a plain
            // Bluetooth device.
            val mac = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data.getParcelableExtra(CompanionDeviceManager.EXTRA_ASSOCIATION, AssociationInfo::class.java)
                    ?.deviceMacAddress?.toString()
            } else {
                null
            }) ?: when (val found = data.getParcelableExtra<Parcelable>(CompanionDeviceManager.EXTRA_DEVICE)) {
                is ScanResult -> found.device.address
                is BluetoothDevice -> found.address
                else -> null
            }
            finishBle(gen, mac, "The phone did not say which Ledger was chosen.")
        } else {
            finishBle(gen, null, "No Ledger was chosen.")
        }
    }

    /** Opening replaces whatever was open: one Ledger, one session. */
    @PluginMethod
    fun open(call: PluginCall) {
        // A missing id rejects before any work is queued.
        val deviceId = call.getString("id") ?: return call.reject("Missing id")
        val kind = call.getString("kind", "usb")
        // Runs on the io thread, so it waits behind any queued exchange, and no exchange starts
        // until opening finishes.
        run(call) {
            // Ends any earlier session, with a disconnect event, before the new device is reached.
            end(all = true)
            val s = synchronized(lock) {
                if (destroyed) throw LedgerException("The app is closing.")
                // The Bluetooth id is upper-cased to match bleAssociations. Ids taken under lock
                // rise in the order sessions are opened.
                val session = if (kind == "ble") BleSession(nextSession++, deviceId.uppercase(Locale.ROOT)) else UsbSession(nextSession++, deviceId)
                // Published as opening, so close, destroy or a detach during the slow acquire can
                // find it and set closed.
                opening = session
                session
            }
            try {
                s.acquire()
            } catch (e: Exception) {
                synchronized(lock) { if (opening === s) opening = null }
                // A failed acquire may have left a half-open handle, so it is released here.
                // release runs free at most once.
                s.closed = true
                s.release()
                throw e
            }
            synchronized(lock) {
                if (opening === s) opening = null
                if (destroyed || s.closed) {
                    // The device went away while it was being reached. It must not be reported as
                    // open, and a connected handle with no owner has to be let go.
                    s.release()
                    throw LedgerException("The Ledger disconnected.")
                }
                // Only from here can exchange find the session.
                current = s
            }
            JSObject().put("session", s.id)
        }
    }

    /** Sends one Base64 APDU to the open session and returns the Ledger's answer in Base64. */
    @PluginMethod
    fun exchange(call: PluginCall) {
        val sessionId = call.getInt("session") ?: return call.reject("Missing session")
        val apdu = try {
            // Bad Base64 or a missing apdu decodes to an empty array, which the size check
            // rejects.
            Base64.decode(call.getString("apdu") ?: "", Base64.NO_WRAP)
        } catch (e: Exception) {
            byteArrayOf()
        }
        // Bounds are inclusive: 5 and 260 bytes pass, while 4 or 261 bytes are refused.
        if (apdu.size < 5 || apdu.size > 260) return call.reject("Not an APDU.")
        // The deadline is fixed when the call arrives, so time spent queued behind other work
        // counts against it. Example: timeoutMs 500 becomes 1,000, a missing value gives 30,000,
        // and 900,000 is capped at 600,000.
        val deadline = now() + (call.getInt("timeoutMs") ?: 30_000).coerceIn(1_000, 600_000)
        run(call) {
            // An id other than the current session's, such as one already ended or replaced, is
            // refused.
            val s = synchronized(lock) { current }?.takeIf { it.id == sessionId }
                ?: throw LedgerException("The Ledger is not open.")
            try {
                val response = s.exchange(apdu, deadline)
                JSObject().put("response", Base64.encodeToString(response, Base64.NO_WRAP))
            } catch (e: Exception) {
                // Any failure, including a timeout, ends the session with a disconnect event. The
                // wallet must call open again before the next exchange.
                end(s)
                throw e
            }
        }
    }

    @PluginMethod
    fun close(call: PluginCall) {
        val sessionId = call.getInt("session")
        // Both slots are searched, so a session still opening can be cancelled. Without a session
        // id, current is taken before opening.
        val s = synchronized(lock) { listOfNotNull(current, opening) }
            .firstOrNull { sessionId == null || it.id == sessionId }
        // quiet because the wallet asked for this. The call resolves whether or not a session
        // matched.
        if (s != null) end(s, quiet = true)
        call.resolve()
    }

    /**
     * Turns the work's result or failure into the call's answer. LedgerException and framing
     * errors pass their message on, SecurityException is reported as missing Bluetooth access, and
     * anything else gets a generic message.
     */
    private fun run(call: PluginCall, work: () -> JSObject) {
        try {
            io.execute {
                try {
                    call.resolve(work())
                } catch (e: LedgerException) {
                    call.reject(e.message)
                } catch (e: LedgerFraming.FramingException) {
                    call.reject(e.message)
                } catch (e: SecurityException) {
                    call.reject("Bluetooth access was not allowed.")
                } catch (e: Exception) {
                    call.reject("The Ledger could not be reached.")
                }
            }
        } catch (e: Exception) {
            // The worker is gone, typically because the app is closing. Without this the call
            // would wait forever.
            call.reject("The app is closing.")
        }
    }

    /**
     * Detaches matching sessions under lock, then closes them outside it. A session matches when
     * all is set, when it is the given object, or when its deviceId equals deviceId. Setting
     * closed first makes a running exchange or acquire fail at its next check.
     */
    private fun end(session: Session? = null, deviceId: String? = null, all: Boolean = false, quiet: Boolean = false) {
        val ended = ArrayList<Session>()
        synchronized(lock) {
            for (s in listOfNotNull(current, opening)) {
                // With deviceId null, the last clause matches nothing, because a session's
                // deviceId is never null.
                if (all || s === session || s.deviceId == deviceId) {
                    ended.add(s)
                    if (current === s) current = null
                    if (opening === s) opening = null
                }
            }
        }
        for (s in ended) {
            s.closed = true
            // Only ends the wallet did not ask for are reported.
            if (!quiet) notifyListeners("disconnect", JSObject().put("session", s.id))
            val worker = ioThread
            // On the worker, release runs at once. From other threads, such as the receiver or
            // GATT callbacks, it is queued behind the running task, so free does not close a
            // handle while an exchange is using it.
            if (worker != null && Thread.currentThread() === worker) s.release()
            else try {
                io.execute { s.release() }
            } catch (e: Exception) {
                // The worker is gone, so release right here.
                s.release()
            }
        }
    }

    /**
     * Returns the first HID interface, ordered by id, that has both an interrupt IN and an
     * interrupt OUT endpoint of exactly REPORT_SIZE bytes. Returns null if none has.
     */
    private fun hidInterface(device: UsbDevice): Triple<UsbInterface, UsbEndpoint, UsbEndpoint>? {
        val hid = (0 until device.interfaceCount).map { device.getInterface(it) }
            .filter { it.interfaceClass == UsbConstants.USB_CLASS_HID }
            .sortedBy { it.id }
        for (iface in hid) {
            var input: UsbEndpoint? = null
            var output: UsbEndpoint? = null
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_INT || ep.maxPacketSize != REPORT_SIZE) continue
                // If one direction has several matching endpoints, the last one listed is used.
                if (ep.direction == UsbConstants.USB_DIR_IN) input = ep else output = ep
            }
            if (input != null && output != null) return Triple(iface, input, output)
        }
        return null
    }

    /**
     * Lifecycle: acquire once, exchange any number of times on the io thread, release once. closed
     * is volatile because end and GATT callbacks set it from other threads while the worker polls
     * check.
     */
    private sealed class Session(val id: Int, val deviceId: String) {
        @Volatile var closed = false
        /**
         * compareAndSet lets open, end and destroy all call release, while free runs only for the
         * first of them.
         */
        private val released = AtomicBoolean(false)

        fun release() {
            if (released.compareAndSet(false, true)) free()
        }

        /** Connects to the device; throws when it cannot be reached. */
        abstract fun acquire()
        /**
         * Blocks until the whole answer is reassembled or check throws. deadline is in
         * elapsedRealtime milliseconds.
         */
        abstract fun exchange(apdu: ByteArray, deadline: Long): ByteArray
        protected abstract fun free()

        /**
         * Called before each blocking step. closed is tested first, so an ended session reports a
         * disconnect even when its deadline has also passed.
         */
        fun check(deadline: Long) {
            if (closed) throw LedgerException("The Ledger disconnected.")
            if (now() > deadline) throw LedgerTimeout("The Ledger did not answer in time.")
        }
    }

    /**
     * The lateinit fields are assigned only after the interface is claimed. free returns early
     * while connection is null, so it never reads them unset.
     */
    private inner class UsbSession(id: Int, deviceId: String) : Session(id, deviceId) {
        private var connection: UsbDeviceConnection? = null
        private lateinit var iface: UsbInterface
        private lateinit var input: UsbEndpoint
        private lateinit var output: UsbEndpoint

        override fun acquire() {
            // Looked up again by its name.
            val device = ledgers().find { it.deviceName == deviceId }
                ?: throw LedgerException("The Ledger is not plugged in.")
            if (!usb.hasPermission(device)) throw LedgerException("Access to the Ledger was not allowed.")
            val (iface, input, output) = hidInterface(device)
                ?: throw LedgerException("This Ledger does not offer its USB interface.")
            val conn = usb.openDevice(device)
                ?: throw LedgerException("The Ledger could not be opened.")
            // Claiming with force=true takes the interface over from a kernel driver. On failure
            // the new connection is closed here, because free would find connection still null.
            if (!conn.claimInterface(iface, true)) {
                conn.close()
                throw LedgerException("The Ledger is in use by another app.")
            }
            this.iface = iface
            this.input = input
            this.output = output
            // Assigned last, so any failure above leaves nothing for free to undo.
            connection = conn
        }

        override fun free() {
            val conn = connection ?: return
            // Cleared before closing, so a second free returns early.
            connection = null
            try { conn.releaseInterface(iface) } catch (_: Exception) {}
            try { conn.close() } catch (_: Exception) {}
        }

        override fun exchange(apdu: ByteArray, deadline: Long): ByteArray {
            val conn = connection ?: throw LedgerException("The Ledger is not open.")
            // Each frame is one write. The write timeout is the time left, kept between 1 and
            // 2,000 ms. Example: 5,300 ms left gives 2,000, 400 gives 400, and exactly 0 gives 1.
            for (frame in LedgerFraming.frames(apdu, REPORT_SIZE, true)) {
                check(deadline)
                val timeout = (deadline - now()).coerceIn(1, 2_000).toInt()
                if (conn.bulkTransfer(output, frame, frame.size, timeout) != frame.size) {
                    throw LedgerException("The Ledger could not be reached.")
                }
            }
            // Reads reports until the unframer returns a complete answer. Each read waits at most
            // 250 ms, so closed and the deadline are checked in between.
            val unframer = LedgerFraming.Unframer(true)
            val buf = ByteArray(REPORT_SIZE)
            // Reads that fail at once instead of timing out, counted since the last packet.
            var quickFails = 0
            while (true) {
                check(deadline)
                val start = now()
                val n = conn.bulkTransfer(input, buf, buf.size, 250)
                if (n > 0) {
                    // copyOf(n) passes on only the bytes actually read, as a fresh array, so buf
                    // can be reused.
                    unframer.push(buf.copyOf(n))?.let { return it }
                    quickFails = 0
                    continue
                }
                // A read that fails at once may mean the cable was pulled: retry a few times while
                // the device is still listed.
                if (now() - start < 100) {
                    if (++quickFails < 20 && ledgers().any { it.deviceName == deviceId }) {
                        Thread.sleep(100)
                        continue
                    }
                    throw LedgerException("The Ledger stopped answering.")
                }
            }
        }
    }

    /**
     * Completions of the GATT operations that acquire and send wait for, each with its success
     * flag. Notifications travel separately through packets.
     */
    private sealed class GattEvent {
        data class State(val connected: Boolean) : GattEvent()
        data class Services(val ok: Boolean) : GattEvent()
        data class Descriptor(val ok: Boolean) : GattEvent()
        data class Written(val ok: Boolean) : GattEvent()
        data class Mtu(val mtu: Int) : GattEvent()
    }

    /** Everything the GATT callback delivers is queued for the session that waits on it. */
    private inner class BleSession(id: Int, deviceId: String) : Session(id, deviceId) {
        /**
         * Volatile because free may clear it from another thread while the worker reads it.
         */
        @Volatile var gatt: BluetoothGatt? = null
        var write: BluetoothGattCharacteristic? = null
        /**
         * Filled by the callback on Bluetooth threads and drained by the worker, with the blocking
         * queues carrying the handoff.
         */
        val events = LinkedBlockingQueue<GattEvent>()
        val packets = LinkedBlockingQueue<ByteArray>()
        /**
         * Outgoing frame payload. It starts at 20, the default MTU of 23 less 3, and may be raised
         * by the size query in acquire.
         */
        var frameSize = 20

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // Connected counts only together with a success status. Anything else is queued as
                // a disconnect, which makes every await throw.
                val up = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
                events.put(GattEvent.State(up))
                // A dropped link ends the session and tells the wallet.
                if (!up) { closed = true; end(this@BleSession) }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { events.put(GattEvent.Services(status == BluetoothGatt.GATT_SUCCESS)) }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) { events.put(GattEvent.Descriptor(status == BluetoothGatt.GATT_SUCCESS)) }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) { events.put(GattEvent.Written(status == BluetoothGatt.GATT_SUCCESS)) }
            // A failed MTU change reports 23, which keeps the frame size at 20.
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { events.put(GattEvent.Mtu(if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23)) }

            @Deprecated("Deprecated in API 33")
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
                // Before Android 13 notifications only arrive through this callback.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) c.value?.let { packets.put(it.copyOf()) }
            }

            // Android 13 and later pass the value as an argument. It is copied before queuing.
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
                packets.put(value.copyOf())
            }
        }

        /**
         * Returns the next event of type T, discarding other kinds that arrive first. A disconnect
         * event throws at once, and the 250 ms polls let check notice closed and the deadline.
         */
        inline fun <reified T : GattEvent> await(deadline: Long): T {
            while (true) {
                check(deadline)
                val ev = events.poll(250, TimeUnit.MILLISECONDS) ?: continue
                if (ev is GattEvent.State && !ev.connected) throw LedgerException("The Ledger disconnected.")
                if (ev is T) return ev
            }
        }

        fun packet(deadline: Long): ByteArray {
            while (true) {
                check(deadline)
                packets.poll(250, TimeUnit.MILLISECONDS)?.let { return it }
            }
        }

        /**
         * Writes one frame with acknowledgement and waits for its Written event, so frames go out
         * strictly one at a time.
         */
        fun send(bytes: ByteArray, deadline: Long) {
            check(deadline)
            val g = gatt ?: throw LedgerException("The Ledger disconnected.")
            val c = write ?: throw LedgerException("The Ledger disconnected.")
            // Older Written events are dropped first, so the await below matches this write.
            events.removeIf { it is GattEvent.Written }
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION") run {
                    c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    c.value = bytes
                    g.writeCharacteristic(c)
                }
            }
            if (!started) throw LedgerException("The Ledger could not be reached.")
            val ev = await<GattEvent.Written>(deadline)
            if (!ev.ok) throw LedgerException("The Ledger could not be reached.")
        }

        override fun exchange(apdu: ByteArray, deadline: Long): ByteArray {
            // Leftover notifications are discarded so they are not taken as part of this answer.
            packets.clear()
            for (frame in LedgerFraming.frames(apdu, frameSize, false)) send(frame, deadline)
            val unframer = LedgerFraming.Unframer(false)
            while (true) unframer.push(packet(deadline))?.let { return it }
        }

        /**
         * Each step waits for its own event with its own deadline: connect 20 s, MTU 5 s,
         * discovery 15 s, subscription 60 s, and the frame-size query 5 s.
         */
        override fun acquire() {
            // Only devices the user chose through the system list are connected to.
            if (deviceId !in bleAssociations()) throw LedgerException("This Ledger has not been chosen for the wallet yet.")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                getPermissionState("bluetooth") != PermissionState.GRANTED
            ) {
                throw LedgerException("Bluetooth access was not allowed.")
            }
            val adapter = bluetooth ?: throw LedgerException("This phone has no Bluetooth.")
            if (!adapter.isEnabled) throw LedgerException("Bluetooth is off. Turn it on and try again.")
            // With autoConnect false this is a direct connection attempt, and the State event
            // below reports its outcome.
            val g = adapter.getRemoteDevice(deviceId).connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
                ?: throw LedgerException("The Ledger could not be reached over Bluetooth.")
            // Stored before waiting, so after any later failure free has a handle to disconnect
            // and close.
            gatt = g
            await<GattEvent.State>(now() + 20_000).let { if (!it.connected) throw LedgerException("The Ledger disconnected.") }
            // A Ledger that does not grant a large MTU still speaks: 20 bytes a packet.
            var mtu = 23
            // 517 is the largest MTU. If the request does not start or no answer comes within 5 s,
            // mtu stays 23. Only LedgerTimeout is caught, so a disconnect still aborts.
            if (g.requestMtu(517)) try { mtu = await<GattEvent.Mtu>(now() + 5_000).mtu } catch (_: LedgerTimeout) { }
            if (!g.discoverServices()) throw LedgerException("The Ledger could not be reached over Bluetooth.")
            await<GattEvent.Services>(now() + 15_000).let { if (!it.ok) throw LedgerException("The Ledger could not be reached over Bluetooth.") }
            // Takes the first flavour, in BLE_SERVICES order, that the device offers, together
            // with its two characteristics.
            val (svc, inUuid, outUuid) = BLE_SERVICES.firstOrNull { g.getService(it.first) != null }
                ?: throw LedgerException("This Bluetooth device is not a Ledger.")
            val s = g.getService(svc)
            val input = s.getCharacteristic(inUuid) ?: throw LedgerException("This Ledger does not offer its Bluetooth interface.")
            write = s.getCharacteristic(outUuid) ?: throw LedgerException("This Ledger does not offer its Bluetooth interface.")
            // Enabling notifications locally is not enough; the descriptor write below asks the
            // device to send them.
            if (!g.setCharacteristicNotification(input, true)) throw LedgerException("The Ledger's answers could not be subscribed to.")
            val cccd = input.getDescriptor(CCCD) ?: throw LedgerException("This Ledger does not offer its Bluetooth interface.")
            val wrote = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION") run {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(cccd)
                }
            }
            if (!wrote) throw LedgerException("The Ledger's answers could not be subscribed to.")
            // This is where the pairing confirmation is shown, so it gets the time to be answered.
            try { await<GattEvent.Descriptor>(now() + 60_000).let { if (!it.ok) throw LedgerTimeout("") } }
            catch (_: LedgerTimeout) { throw LedgerException("The Ledger did not finish pairing. Confirm the code on both screens and try again.") }
            frameSize = 20
            // Drops notifications from pairing, so the reply read below belongs to the query.
            packets.clear()
            // Asks the Ledger for the frame size it accepts; without an answer 20 bytes are used.
            send(byteArrayOf(0x08, 0, 0, 0, 0), now() + 5_000)
            // Only a timeout is tolerated here. A disconnect or close still aborts acquire.
            val reply = try { packet(now() + 5_000) } catch (_: LedgerTimeout) { null }
            // The reply counts only if it is exactly six bytes with the expected first five. Its
            // last byte is read unsigned, capped at mtu less 3 and raised to at least 20. Example:
            // 153 with mtu 158 gives 153, with mtu 100 gives 97, and with mtu 23 gives 20.
            if (reply != null && reply.size == 6 && reply[0].toInt() == 8 && reply[1].toInt() == 0 &&
                reply[2].toInt() == 0 && reply[3].toInt() == 0 && reply[4].toInt() == 1
            ) {
                frameSize = (reply[5].toInt() and 0xFF).coerceAtMost(mtu - 3).coerceAtLeast(20)
            }
            // Fails if the link dropped meanwhile.
            check(now() + 1_000)
        }

        override fun free() {
            // gatt is cleared first, so a second call returns early. disconnect drops the link and
            // close frees the client.
            val g = gatt ?: return
            gatt = null
            try { g.disconnect() } catch (_: Exception) {}
            try { g.close() } catch (_: Exception) {}
        }
    }

    /**
     * Its message is passed to the wallet unchanged by run.
     */
    open class LedgerException(message: String) : Exception(message)
    /**
     * A separate type lets acquire skip optional waits that time out while still failing on
     * disconnects.
     */
    class LedgerTimeout(message: String) : LedgerException(message)
}
