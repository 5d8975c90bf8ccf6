/*
 * Lists the events a BluetoothSerialOperation forwards to its caller: connection, disconnection,
 * service discovery, and characteristic and descriptor reads, writes and changes. Every method has
 * an empty default body, so an implementer overrides only the events it needs.
 */
package com.dormevik.dormevik.PTBLE

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

public interface BluetoothSerialOperationCallback {
    fun onConnect(device: BluetoothDevice) {}
    fun onDisconnect(status: Int?) {}
    fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {}
    fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic) {}
    fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic) {}
    fun onDescriptorRead(descriptor: BluetoothGattDescriptor) {}
    fun onDescriptorWrite(descriptor: BluetoothGattDescriptor) {}
    fun onServicesDiscovered(gatt: BluetoothGatt, device: BluetoothDevice) {}
}
