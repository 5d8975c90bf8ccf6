package com.dormevik.dormevik.ValidationTracking

import android.content.Context

/** Remembers when each pass was last validated. */
class ValidationStore(context: Context) {
    private val prefs = context.getSharedPreferences("validation_store", Context.MODE_PRIVATE)

    fun recordValidation(passId: String, timeMillis: Long) {
        prefs.edit().putLong(passId, timeMillis).apply()
    }

    /** 0 when the pass was never validated on this device. */
    fun getLastValidation(passId: String): Long = prefs.getLong(passId, 0)
}
