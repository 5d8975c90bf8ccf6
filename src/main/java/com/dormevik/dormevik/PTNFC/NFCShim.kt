package com.dormevik.dormevik.PTNFC

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.os.Build
import android.util.Log
import com.dormevik.dormevik.DormeVik

/** Reads validator tags while an activity is resumed; does nothing on devices without NFC. */
object NFCShim {
    private const val TAG = "NFCShim"

    /** Receives each validator payload read, on a binder thread. */
    @Volatile
    var payloadListener: ((IncomingNfcPayload) -> Unit)? = null

    /**
     * Logs at app start whether this device has NFC. The adapter itself is looked up only when an
     * activity resumes, since the first lookup is cached for the whole process.
     */
    @JvmStatic
    fun initNFCScanner() {
        val hasNfc = DormeVik.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
        Log.d(TAG, "NFC present: $hasNfc")
    }

    private fun adapter(context: Context): NfcAdapter? = NfcAdapter.getDefaultAdapter(context)

    fun enableForegroundDispatch(activity: Activity) {
        val nfc = adapter(activity) ?: return
        val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        nfc.enableForegroundDispatch(
            activity, PendingIntent.getActivity(activity, 0, intent, flags),
            arrayOf(IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)),
            arrayOf(arrayOf(IsoDep::class.java.name), arrayOf(NfcA::class.java.name))
        )
    }

    fun disableForegroundDispatch(activity: Activity) {
        adapter(activity)?.disableForegroundDispatch(activity)
    }

    fun enableReaderMode(activity: Activity) {
        adapter(activity)?.enableReaderMode(activity, NfcAdapter.ReaderCallback { tag ->
            val payload = IncomingNfcPayload.fromTag(tag)
            if (payload != null) {
                payloadListener?.invoke(payload)
            }
        }, NfcAdapter.FLAG_READER_NFC_A, null)
    }

    fun disableReaderMode(activity: Activity) {
        adapter(activity)?.disableReaderMode(activity)
    }
}
