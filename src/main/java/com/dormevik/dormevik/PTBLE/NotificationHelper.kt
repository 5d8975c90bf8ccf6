/*
 * Registers the app's one notification channel, low importance, named and described from string
 * resources through the application context; anything posted to CHANNEL_ID relies on this having
 * run first.
 */
package com.dormevik.dormevik.PTBLE

import android.app.NotificationChannel
import android.app.NotificationManager
import com.dormevik.dormevik.DormeVik
import com.dormevik.dormevik.R

class NotificationHelper {
    companion object {
        private const val CHANNEL_ID = "dormevik_validation"

        /** Creates the app's notification channel; needs Android O or later. */
        fun setupNotificationChannels() {
            val context = DormeVik.getContext()
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.persistent_notification_title),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = context.getString(R.string.persistent_notification_description)
            // Registering an ID that already exists adds no second channel, so calling this again
            // is harmless.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
