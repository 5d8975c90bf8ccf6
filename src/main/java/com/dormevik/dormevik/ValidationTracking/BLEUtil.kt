/*
 * Bluetooth LE checks through the application context: BLE counts as possible only when the system
 * feature is declared and a BluetoothManager with an adapter exists. A missing adapter makes every
 * check here fail instead of throwing.
 */
package com.dormevik.dormevik.ValidationTracking

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import com.dormevik.dormevik.DormeVik

object BLEUtil {
    fun adapter(): BluetoothAdapter? =
        (DormeVik.getContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    fun isBLEPossible(): Boolean =
        DormeVik.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter() != null

    /**
     * The comparison with true turns a null adapter into false.
     */
    fun isBLEEnabled(): Boolean = adapter()?.isEnabled == true
}
