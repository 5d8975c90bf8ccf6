package com.dormevik.dormevik.Notifications

import android.os.Handler
import android.os.Looper
import com.dormevik.dormevik.DormeVikServer.AnnouncementResponse
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the server's announcements by id. A new one is told, on the main thread, to the observers
 * present then; each observer that registers is told the ones not yet seen.
 */
class NotificationStore {
    private val announcements = LinkedHashMap<String, AnnouncementResponse>()
    private val observers = CopyOnWriteArrayList<Observer>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun set(received: List<AnnouncementResponse>?) {
        mainHandler.post {
            deliver(received.orEmpty().filter { it.id !in announcements }.onEach { announcements[it.id] = it }, observers)
        }
    }

    fun addObserver(o: Observer) {
        if (observers.addIfAbsent(o)) mainHandler.post { if (o in observers) deliver(announcements.values.toList(), listOf(o)) }
    }

    fun removeObserver(o: Observer) {
        observers.remove(o)
    }

    fun clear() {
        mainHandler.post { announcements.clear() }
    }

    private fun deliver(list: List<AnnouncementResponse>, to: List<Observer>) {
        for (a in list) if (!a.seen) for (o in to) o.onNewNotification(a)
    }

    interface Observer {
        fun onNewNotification(response: AnnouncementResponse)
    }
}
