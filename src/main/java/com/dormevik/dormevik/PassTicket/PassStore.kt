/*
 * Converts raw server passes and pass books into a PassStateSnapshot, replaces the whole snapshot
 * in one write, then calls each registered observer synchronously. Readers take passStateSnapshot
 * as a unit and never see a half-built state. clear resets it to the same empty snapshot the store
 * starts with.
 */
package com.dormevik.dormevik.PassTicket

import android.content.Context
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.FareOptionDefinition
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Fare
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassBook
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassStatus
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawPass
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.RawPassBook
import java.util.concurrent.CopyOnWriteArrayList

/** Holds the latest passes from the server. Observers are told on the thread that called set or clear. */
class PassStore(context: Context) {
    /**
     * Volatile so a snapshot published on one thread is seen by readers on another.
     */
    @Volatile
    var passStateSnapshot = PassStateSnapshot(listOf(), listOf(), "")
        private set
    private val observers = CopyOnWriteArrayList<Observer>()

    fun set(passes: List<RawPass>?, passBooks: List<RawPassBook>?,
            fareOptionsMap: Map<String, FareOptionDefinition>?, passesState: String?) {
        val options = fareOptionsMap ?: mapOf()
        // Books are indexed by id so each pass can find its own; a book with a null id or fare
        // throws at the !! and the previous snapshot is kept.
        val books = (passBooks ?: listOf()).associate { book ->
            book.passBookId!! to PassBook(book.passBookId!!, Fare.fromRaw(book.fare!!, options), book.unactivatedRemainingCount ?: 0)
        }
        val all = (passes ?: listOf()).map { Pass.fromRaw(it, books, options) }
        // Only UNACTIVATED passes become grouped rows; every other status, expired and refunded
        // included, goes to the activated list, which the snapshot filters itself.
        val (inactive, activated) = all.partition { it.status == PassStatus.UNACTIVATED }
        passStateSnapshot = PassStateSnapshot(activated, PassStateSnapshot.group(inactive), passesState ?: "")
        notifyObservers()
    }

    fun clear() {
        passStateSnapshot = PassStateSnapshot(listOf(), listOf(), "")
        notifyObservers()
    }

    fun addObserver(o: Observer) {
        // addIfAbsent keeps one observer from being called twice per change.
        observers.addIfAbsent(o)
    }

    fun removeObserver(o: Observer) {
        observers.remove(o)
    }

    private fun notifyObservers() {
        // Iterates a copy of the list, so an observer may remove itself during its callback.
        for (o in observers) o.onPassStoreChange()
    }

    interface Observer {
        fun onPassStoreChange()
    }
}
