/*
 * Relays every Bluetooth GATT callback for one connection to GenericBleKernel by wrapping it in a
 * Runnable for postBle, instead of calling the kernel directly from the callback thread. Byte
 * values are cloned before posting, so the handler sees the value as it was when the callback
 * fired. Null values become an empty array. Both the older overloads, which read getValue(), and
 * the newer ones, which receive the array as a parameter, reach the same kernel handler with the
 * same kind of input.
 */
package com.cocos.game.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.json.JSONObject;

/** Routes android.bluetooth.BluetoothGattCallback into copied-value work for the single Gatt kernel. */
class GattCallbackRelay extends BluetoothGattCallback {
    /**
     * Connection this relay was created for. It is passed to every kernel handler, and
     * onServiceChanged checks it with isCurrent so that events for a connection that has been
     * replaced are dropped.
     */
    final GenericBleKernel.GattConnection connection;

    GattCallbackRelay(GenericBleKernel.GattConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        GenericBleKernel.postBle(() -> GenericBleKernel.onConnectionStateChange(connection, gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        GenericBleKernel.postBle(() -> GenericBleKernel.onServicesDiscovered(connection, gatt, status));
    }

    @Override
    public void onServiceChanged(final BluetoothGatt gatt) {
        GenericBleKernel.postBle(() -> {
            // The event is ignored unless this connection is still the current one and the
            // callback's gatt is the same object the connection holds.
            if (!GenericBleKernel.isCurrent(connection) || connection.gatt != gatt) return;
            JSONObject data = new JSONObject();
            GenericBleKernel.put(data, "reason", "serviceChanged");
            // Reports the invalidation before the connection is poisoned. The active operation, if
            // any, is attached, and the last flag is true only while an operation is in flight.
            GenericBleKernel.emitEvent(connection.request, "servicesInvalidated", connection, connection.activeOperation,
                    null, data, null, null, true, connection.activeOperation != null);
            // Poisoning follows the event, so listeners learn the reason before the connection is
            // marked unusable. The message is the user-facing text for a changed remote database.
            GenericBleKernel.poisonConnection(connection, "gattDatabaseChanged", "远端 GATT 数据库已变化，需要重连", null, connection.activeOperation != null);
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // The older overload carries no value argument, so the value is read from the
        // characteristic now and cloned. A null characteristic or a null value gives an empty
        // array.
        final byte[] value = characteristic == null || characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
        GenericBleKernel.postBle(() -> GenericBleKernel.onCharacteristicRead(connection, gatt, characteristic, value, status));
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
        // Same null-to-empty and clone rule as the older overload, so the kernel receives the same
        // input whichever overload Android calls.
        final byte[] copy = value == null ? new byte[0] : value.clone();
        GenericBleKernel.postBle(() -> GenericBleKernel.onCharacteristicRead(connection, gatt, characteristic, copy, status));
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // Write completions carry no payload and are forwarded unchanged.
        GenericBleKernel.postBle(() -> GenericBleKernel.onCharacteristicWrite(connection, gatt, characteristic, status));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Notification values are snapshotted here with clone, before the characteristic can
        // change again.
        final byte[] value = characteristic == null || characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
        GenericBleKernel.postBle(() -> GenericBleKernel.onCharacteristicChanged(connection, gatt, characteristic, value));
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        final byte[] copy = value == null ? new byte[0] : value.clone();
        GenericBleKernel.postBle(() -> GenericBleKernel.onCharacteristicChanged(connection, gatt, characteristic, copy));
    }

    @Override
    public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status, final byte[] value) {
        final byte[] copy = value == null ? new byte[0] : value.clone();
        GenericBleKernel.postBle(() -> GenericBleKernel.onDescriptorRead(connection, gatt, descriptor, copy, status));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        // The older descriptor overload reads getValue() itself, with the same empty-array
        // fallback.
        final byte[] value = descriptor == null || descriptor.getValue() == null ? new byte[0] : descriptor.getValue().clone();
        GenericBleKernel.postBle(() -> GenericBleKernel.onDescriptorRead(connection, gatt, descriptor, value, status));
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        GenericBleKernel.postBle(() -> GenericBleKernel.onDescriptorWrite(connection, gatt, descriptor, status));
    }

    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
        // The negotiated MTU and status are forwarded as is. Any check for a stale connection is
        // left to the kernel handler.
        GenericBleKernel.postBle(() -> GenericBleKernel.onMtuChanged(connection, gatt, mtu, status));
    }
}
