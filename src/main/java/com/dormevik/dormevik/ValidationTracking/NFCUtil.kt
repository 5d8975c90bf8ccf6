/*
 * NFC checks through the default adapter: a null adapter means the device has no NFC, so both
 * checks return false there.
 */
package com.dormevik.dormevik.ValidationTracking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings

object NFCUtil {
    fun isNFCPossible(context: Context): Boolean = NfcAdapter.getDefaultAdapter(context) != null

    fun isNFCEnabled(context: Context): Boolean = NfcAdapter.getDefaultAdapter(context)?.isEnabled == true

    /** An app cannot turn NFC on, so this opens the NFC settings. */
    fun enableNFCifPossible(activity: Activity) {
        // On a device without NFC nothing is opened.
        if (isNFCPossible(activity)) {
            activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        }
    }
}
