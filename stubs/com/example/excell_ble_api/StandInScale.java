/*
 * StandInScale: a plain stand-in for the scale's BLE module, a device these machines lack. It runs
 * on Robolectric's Bluetooth shadows: it offers the scale's GATT service, advertises, keeps every
 * frame written to it, answers the version query and sends notification frames. It decodes nothing;
 * decoding is Excell_BLE's work.
 */
package com.example.excell_ble_api;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInScale {
    /** The firmware version this scale reports after the version query. */
    public static final String FIRMWARE = "V2.10";

    private static final byte[] VERSION_QUERY = {(byte) 0x98, 0x01, 0x01};

    /** Every frame written to the scale, in order, one char per byte. */
    public final List<String> received = new ArrayList<>();

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic input;
    private final BluetoothGattCharacteristic output;
    private BluetoothGatt gatt;
    private boolean notifying;
    private BluetoothGattCallback library;

    public StandInScale(String serviceUuid, BluetoothDevice device) {
        this.device = device;
        service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        input = new BluetoothGattCharacteristic(UUID.fromString("0000E813-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor notifySwitch = new BluetoothGattDescriptor(UUID.fromString(Excell_BLE.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        input.addDescriptor(notifySwitch);
        output = new BluetoothGattCharacteristic(UUID.fromString("0000E812-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(
                UUID.fromString("0000E814-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(input);
        service.addCharacteristic(output);
        service.addCharacteristic(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(input);
        library = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
    }

    /** Hands this scale's device to each scan callback registered with the adapter. */
    public void advertise() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    public void linkUp() {
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    public void linkDown() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends one notification frame on E813, once the library has written 01 00 to its 2902 descriptor. */
    public void send(byte[] frame) {
        if (notifying) {
            input.setValue(frame);
            library.onCharacteristicChanged(gatt, input, frame);
        }
    }

    public void send(String frame) {
        send(frame.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Stands between the GATT and the library's callback. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            library.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            library.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            library.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue();
            received.add(new String(frame, StandardCharsets.ISO_8859_1));
            if (c == output && Arrays.equals(frame, VERSION_QUERY)) {
                c.setValue(("\u0098\u0001" + FIRMWARE).getBytes(StandardCharsets.ISO_8859_1));
            }
            library.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            library.onCharacteristicRead(g, c, status);
        }
    }
}
