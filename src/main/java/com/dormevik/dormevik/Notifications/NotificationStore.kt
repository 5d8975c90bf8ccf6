package com.dormevik.dormevik.Notifications

import android.os.Handler
import android.os.Looper
import com.dormevik.dormevik.DormeVikServer.AnnouncementResponse
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the server's announcements by id. Each new unseen one is told once, on the main thread,
 * to the observers present then, or to the first observer that registers later.
 */
class NotificationStore {
    private val known = HashSet<String>()
    private val pending = ArrayList<AnnouncementResponse>()
    private val observers = CopyOnWriteArrayList<Observer>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun set(received: List<AnnouncementResponse>?) {
        mainHandler.post {
            for (a in received ?: listOf()) if (known.add(a.id)) pending.add(a)
            deliver()
        }
    }

    fun addObserver(o: Observer) {
        if (observers.addIfAbsent(o)) mainHandler.post { deliver() }
    }

    fun removeObserver(o: Observer) {
        observers.remove(o)
    }

    fun clear() {
        mainHandler.post {
            known.clear()
            pending.clear()
        }
    }

    private fun deliver() {
        if (observers.isEmpty()) return
        val unseen = pending.filter { !it.seen }
        pending.clear()
        for (a in unseen) for (o in observers) o.onNewNotification(a)
    }

    interface Observer {
        fun onNewNotification(response: AnnouncementResponse)
    }
}
