/*
 * Represents one queued Bluetooth LE GATT operation for one device (a connect, or a characteristic
 * or descriptor read or write) and routes its results. A caller runs executeOperation, which
 * dispatches on operationType to a private method that finds the target by service, characteristic
 * and descriptor UUID and issues the request. When the GATT callback reports back, the matching
 * on* method checks that the event belongs to this operation's type, logs it and forwards it to
 * the optional BluetoothSerialOperationCallback. The UUID lookups only succeed after service
 * discovery has filled the BluetoothGatt.
 */
package com.dormevik.dormevik.PTBLE

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.util.Log
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.Utils.toHexString
import java.util.UUID

/**
 * Describes a single request: the UUIDs and payload matter only for the types that use them, such
 * as descriptorUUID for the descriptor operations and payload for the two writes.
 */
class BluetoothSerialOperation(
    val operationType: BluetoothOperationType,
    val device: BluetoothDevice,
    private val serviceUUID: UUID? = null,
    private val characteristicUUID: UUID? = null,
    private val descriptorUUID: UUID? = null,
    private val callbackTarget: BluetoothSerialOperationCallback? = null,
    private val payload: ByteArray? = null) {

    companion object {
        private const val CONNECT_OPERATION_TIMEOUT_MILLISECONDS = 20000
        private const val OTHER_OPERATIONS_TIMEOUT_MILLISECONDS = 5000
    }

    enum class BluetoothOperationType {
        SIMPLE_CONNECT, // Initiate a BluetoothGattCallback session.
        READ_CHARACTERISTIC, // Read from a characteristic.
        WRITE_CHARACTERISTIC, // Write to a characteristic.
        READ_DESCRIPTOR, // Read from a descriptor.
        WRITE_DESCRIPTOR // Write to a descriptor.
    }

    /**
     * The duration of the operation after which it will time out unless already executed.
     */
    var timeout: Int =
        if (isConnectOperation) {
            // isConnectOperation is read here although it is declared below, which works because
            // its getter only reads the constructor property operationType. SIMPLE_CONNECT gets
            // 20000 ms and every other type gets 5000 ms.
            CONNECT_OPERATION_TIMEOUT_MILLISECONDS
        } else {
            OTHER_OPERATIONS_TIMEOUT_MILLISECONDS
        }

    private val TAG = "BluetoothSerialOp"

    val isConnectOperation: Boolean
        get() = operationType == BluetoothOperationType.SIMPLE_CONNECT

    /**
     * Dispatches to one private method per type. SIMPLE_CONNECT ignores gatt and uses
     * bluetoothGattCallback, while every other type acts on gatt and ignores the callback. A new
     * enum value needs a new branch here.
     */
    fun executeOperation(gatt: BluetoothGatt, bluetoothGattCallback: BluetoothGattCallback) {
        when (operationType) {
            BluetoothOperationType.SIMPLE_CONNECT -> connectToDevice(
                bluetoothGattCallback
            )
            BluetoothOperationType.READ_CHARACTERISTIC -> readCharacteristic(
                gatt
            )
            BluetoothOperationType.WRITE_CHARACTERISTIC -> writeCharacteristic(
                gatt
            )
            BluetoothOperationType.READ_DESCRIPTOR -> readDescriptor(gatt)
            BluetoothOperationType.WRITE_DESCRIPTOR -> writeDescriptor(gatt)
        }
    }

    /**
     * Forwards only for SIMPLE_CONNECT, so a connection event that arrives while another operation
     * is current is dropped.
     */
    fun onConnect() {
        if (operationType != BluetoothOperationType.SIMPLE_CONNECT) {
            return
        }

        if (callbackTarget != null) {
            callbackTarget.onConnect(device)
        }
    }

    /**
     * Unlike the other handlers, this one does not filter on operationType: a disconnect is
     * forwarded from any operation, and status is passed through unchanged, possibly null.
     */
    fun onDisconnect(status:Int?) {
        Log.e(TAG, "Disconnected from device. Name: ${device.name}. MAC address: ${device.address}.")

        if (callbackTarget != null) {
            callbackTarget.onDisconnect(status)
        }
    }

    fun onServicesDiscovered(gatt:BluetoothGatt) {
        if (operationType != BluetoothOperationType.SIMPLE_CONNECT) {
            return
        }

        Log.e(TAG, "onServicesDiscovered: ${gatt.services.size} service(s) found.")

        if (callbackTarget != null) {
            callbackTarget.onServicesDiscovered(gatt, device)
        }
    }

    /**
     * Each read and write handler follows the same pattern: return unless the type matches, log
     * the UUID and the value as hex, then notify the callback target.
     */
    fun onDescriptorRead(descriptor:BluetoothGattDescriptor) {
        if (operationType != BluetoothOperationType.READ_DESCRIPTOR) {
            return
        }

        val descriptorUUID = descriptor.uuid
        val hexValue = descriptor.value.toHexString()

        Log.e(TAG, "onDescriptorRead: $descriptorUUID | $hexValue")

        if (callbackTarget != null) {
            callbackTarget.onDescriptorRead(descriptor)
        }
    }

    fun onDescriptorWrite(descriptor:BluetoothGattDescriptor) {
        if (operationType != BluetoothOperationType.WRITE_DESCRIPTOR) {
            return
        }

        val descriptorUUID = descriptor.uuid
        val hexValue = descriptor.value.toHexString()

        Log.e(TAG, "onDescriptorWrite: $descriptorUUID | $hexValue")

        if (callbackTarget != null) {
            callbackTarget.onDescriptorWrite(descriptor)
        }
    }

    fun onCharacteristicRead(characteristic:BluetoothGattCharacteristic) {
        if (operationType != BluetoothOperationType.READ_CHARACTERISTIC) {
            return
        }

        val characteristicUUID = characteristic.uuid
        val hexValue = characteristic.value.toHexString()

        Log.e(TAG, "onCharacteristicRead: $characteristicUUID | $hexValue")

        if (callbackTarget != null) {
            callbackTarget.onCharacteristicRead(characteristic)
        }
    }

    fun onCharacteristicWrite(characteristic:BluetoothGattCharacteristic) {
        if (operationType != BluetoothOperationType.WRITE_CHARACTERISTIC) {
            return
        }

        // Logs the bytes this operation sent when a payload exists, and falls back to the
        // characteristic's current value otherwise.
        val byteArray = payload ?: characteristic.value
        val characteristicUUID = characteristic.uuid
        val hexValue = byteArray.toHexString()

        Log.e(TAG, "onCharacteristicWrite: $characteristicUUID | $hexValue")

        if (callbackTarget != null) {
            callbackTarget.onCharacteristicWrite(characteristic)
        }
    }

    /**
     * Has no type filter, so change notifications are forwarded whatever kind of operation this
     * is.
     */
    fun onCharacteristicChange(characteristic:BluetoothGattCharacteristic) {
        val characteristicUUID = characteristic.uuid
        val hexValue = characteristic.value.toHexString()

        Log.e(TAG, "onCharacteristicChange: $characteristicUUID | $hexValue")

        if (callbackTarget != null) {
            callbackTarget.onCharacteristicChanged(characteristic)
        }
    }

    private fun connectToDevice(bluetoothGattCallback: BluetoothGattCallback) {
        Log.e(TAG, "Connecting to ${device.address} (Device name: ${device.name})")

        val dispatcher: BluetoothSerialDispatcher = BluetoothSerialDispatcher.getInstance(DormeVik.getInstance())
        // Skips connectGatt when the dispatcher already tracks the device as connected, so a
        // second connect only logs. The false argument requests a direct connection rather than
        // autoConnect, and results arrive on bluetoothGattCallback.
        if (!dispatcher.isDeviceConnected(device)) {
            device.connectGatt(DormeVik.getInstance(), false, bluetoothGattCallback)
        }
        else {
            Log.e(TAG, "Trying to connect via SIMPLE_CONNECT operation but ${device.name} is already connected to BluetoothSerialDispatcher!")
        }
    }

    private fun writeCharacteristic(gatt: BluetoothGatt) {
        val characteristic: BluetoothGattCharacteristic? =
            gatt.getService(serviceUUID)?.getCharacteristic(characteristicUUID)
        // getService or getCharacteristic returns null when discovery has not run or the UUID is
        // absent. In that case the operation logs and issues no request.
        if (characteristic == null) {
            Log.e(TAG, "Attempting to write to characteristic ${serviceUUID} "
                    + "but the BluetoothGatt object does not contain the BluetoothGattCharacteristic object. "
                    + "Perform service discovery first!")
            return
        }

        Log.e(TAG, "Writing ${payload?.size ?: 0} bytes to characteristic $characteristicUUID")

        payload?.let { byteArray ->
            if (byteArray.isNotEmpty()) {
                // Builds a spaced hex dump with two upper-case digits per byte; for example, bytes
                // 0x0A and -1 format as "0A FF ".
                val hex = StringBuilder(byteArray.size)
                for (b in byteArray)
                    hex.append(String.format("%02X ", b))
                Log.e(TAG, "Queuing characteristic write with data: $hex")
            }
        }

        // The bytes are stored on the characteristic first because writeCharacteristic sends the
        // characteristic's stored value.
        characteristic.value = payload
        gatt.writeCharacteristic(characteristic)
    }

    private fun readCharacteristic(gatt: BluetoothGatt) {
        val characteristic: BluetoothGattCharacteristic? =
            gatt.getService(serviceUUID)?.getCharacteristic(characteristicUUID)
        if (characteristic == null) {
            Log.e(TAG, "Attempting to read from characteristic ${serviceUUID} "
                    + "but the BluetoothGatt object does not contain the BluetoothGattCharacteristic object. "
                    + "Perform service discovery first!")
            return
        }

        Log.e(TAG, "Reading from characteristic $characteristicUUID.")

        gatt.readCharacteristic(characteristic)
    }

    private fun readDescriptor(gatt: BluetoothGatt) {
        // A missing service, characteristic or descriptor all end as null and take the same early
        // return.
        val descriptor: BluetoothGattDescriptor? =
            gatt.getService(serviceUUID)?.getCharacteristic(characteristicUUID)?.getDescriptor(
                descriptorUUID
            )
        if (descriptor == null) {
            Log.e(TAG, "Attempting to read from descriptor ${descriptorUUID} "
                    + "but the BluetoothGatt object does not contain the BluetoothGattDescriptor object. "
                    + "Perform service discovery first!")
            return
        }

        Log.e(TAG, "Reading from descriptor $descriptorUUID.")

        gatt.readDescriptor(descriptor)
    }

    private fun writeDescriptor(gatt: BluetoothGatt) {
        val descriptor: BluetoothGattDescriptor? =
            gatt.getService(serviceUUID)?.getCharacteristic(characteristicUUID)?.getDescriptor(
                descriptorUUID
            )
        if (descriptor == null) {
            Log.e(TAG, "Attempting to write to descriptor ${descriptorUUID} "
                    + "but the BluetoothGatt object does not contain the BluetoothGattDescriptor object. "
                    + "Perform service discovery first!")
            return
        }

        Log.e(TAG, "Writing ${payload?.size ?: 0} bytes to descriptor $descriptorUUID")

        // As with characteristic writes, the bytes are placed on the descriptor object before
        // writeDescriptor sends them.
        descriptor.value = payload
        gatt.writeDescriptor(descriptor)
    }
}
