/*
 * Stand-in for a Ledger over Bluetooth LE, and for the system's companion device picker. The
 * device offers the first of LuxLedger's services with its notify and write characteristics and
 * the CCCD; it connects, grants an MTU up to its own, answers the frame-size query
 * (08 00 00 00 00 -> 08 00 00 00 01 n, n its MTU less 3), and answers each APDU as
 * notifications in frames without a channel. The picker answers the app's association request as
 * the system does once the user chose a device: pending with an intent sender, then the device.
 */
package net.melvavel.wallet.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.companion.AssociationInfo;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.shadows.AssociationInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowCompanionDeviceManager;

public final class LedgerBle {
    public static final String MAC = "C4:7A:2B:11:22:33";

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BluetoothGatt gatt;
    private static BluetoothGattCallback app;

    private LedgerBle() {}

    /** Turns Bluetooth on and puts a Ledger in reach, offering [service] with an MTU of [mtu]. */
    public static void inReach(Context context, UUID[] service, int mtu) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(MAC)).setGattConnectionInterceptor(g -> {
            BluetoothGattService gattService = new BluetoothGattService(service[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(service[1],
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(service[2],
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            gattService.addCharacteristic(notify);
            gattService.addCharacteristic(write);
            ShadowBluetoothGatt shadow = shadowOf(g);
            shadow.addDiscoverableService(gattService);
            shadow.allowCharacteristicNotification(notify);
            Ledger.Framing framing = new Ledger.Framing(new byte[0], mtu - 3, false);
            gatt = g;
            app = shadow.getGattCallback();
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt gg, int status, int state) { app.onConnectionStateChange(gg, status, state); }
                @Override public void onMtuChanged(BluetoothGatt gg, int asked, int status) { app.onMtuChanged(gg, Math.min(asked, mtu), status); }
                @Override public void onServicesDiscovered(BluetoothGatt gg, int status) { app.onServicesDiscovered(gg, status); }
                @Override public void onDescriptorWrite(BluetoothGatt gg, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(gg, d, status); }

                @Override public void onCharacteristicWrite(BluetoothGatt gg, BluetoothGattCharacteristic c, int status) {
                    byte[] written = c.getValue().clone();
                    app.onCharacteristicWrite(gg, c, status);
                    if (Arrays.equals(written, new byte[] {8, 0, 0, 0, 0})) {
                        app.onCharacteristicChanged(gg, notify, new byte[] {8, 0, 0, 0, 1, (byte) (mtu - 3)});
                        return;
                    }
                    byte[] apdu = framing.take(written);
                    if (apdu == null) return;
                    for (byte[] frame : framing.frames(Ledger.answer(apdu))) app.onCharacteristicChanged(gg, notify, frame);
                }
            });
            app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** The Ledger walks out of reach. */
    public static void loseLink() {
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * The user picks the Ledger in the system's list that the app asked for: the picker is
     * offered as pending, the association is made, and the app is told which device it was.
     */
    public static void pick(Activity activity) {
        ShadowCompanionDeviceManager picker = shadowOf(activity.getSystemService(CompanionDeviceManager.class));
        CompanionDeviceManager.Callback asked = picker.getLastAssociationCallback();
        Intent list = new Intent("android.companion.CHOOSE_DEVICE");
        asked.onAssociationPending(PendingIntent.getActivity(activity, 0, list, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        AssociationInfo chosen = AssociationInfoBuilder.newBuilder().setId(1).setPackageName(activity.getPackageName())
            .setDeviceMacAddress(MAC).setDisplayName("Nano X").build();
        picker.addAssociation(chosen);
        asked.onAssociationCreated(chosen);
    }
}
