/*
 * Stand-in for a Ledger plugged in over USB, and for the system's USB permission dialog. The
 * device has vendor id 0x2C97 and a HID interface with 64-byte interrupt IN and OUT endpoints; its
 * connection takes the app's HID reports (channel 0x0101, tag 05), reassembles each APDU, and
 * returns Ledger's answer as HID reports on the IN endpoint. The dialog keeps the app's request
 * until a test answers it as the user would.
 */
package net.melvavel.wallet.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

public final class LedgerUsb {
    public static final String NAME = "/dev/bus/usb/001/002";

    private static final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue<PendingIntent> asks = new LinkedBlockingQueue<>();
    private static Ledger.Framing framing;
    private static UsbDevice device;

    private LedgerUsb() {}

    /** Plugs a Ledger in; [permitted] when the app already has access to it. */
    public static UsbDevice plugIn(Context context, boolean permitted) {
        toApp.clear();
        asks.clear();
        framing = new Ledger.Framing(new byte[] {0x01, 0x01}, 64, true);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[] {
            new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
        });
        UsbConfiguration configuration = new UsbConfiguration(1, "Ledger", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {hid});
        device = new UsbDevice.Builder(NAME, 0x2C97, 0x4015, 0, 0, 0, "Ledger", "Nano X", "2.0",
            new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                @Override public String getSerial(String packageName) { return "0001"; }
            });
        shadowOf(usb(context)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Pulls the cable: the device is gone and the system says so. */
    public static void unplug(Context context) {
        shadowOf(usb(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The user answers the permission dialog; false when the app asked for nothing in time. */
    public static boolean answerDialog(Context context, boolean allow) throws Exception {
        PendingIntent ask = asks.poll(5, TimeUnit.SECONDS);
        if (ask == null) return false;
        if (allow) usb(context).grantPermission(device);
        ask.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        return true;
    }

    private static UsbManager usb(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Implements(UsbManager.class)
    public static class ShadowUsbPermissionDialog extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            asks.add(pi);
        }
    }

    /** The connection to the device: OUT reports go to the Ledger, IN reads take its answers. */
    @Implements(android.hardware.usb.UsbDeviceConnection.class)
    public static class ShadowLedgerConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] apdu = framing.take(Arrays.copyOfRange(buffer, offset, offset + length));
                if (apdu != null) toApp.addAll(framing.frames(Ledger.answer(apdu)));
                return length;
            }
            try {
                byte[] report = toApp.poll(timeout, TimeUnit.MILLISECONDS);
                if (report == null) return -1;
                int n = Math.min(length, report.length);
                System.arraycopy(report, 0, buffer, offset, n);
                return n;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }
}
