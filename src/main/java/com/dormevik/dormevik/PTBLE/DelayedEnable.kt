/*
 * Debounces a boolean into LiveData: true is published only after the input has stayed true for
 * delayMillis, while false is published at once. A Timer fires at the rising edge plus the delay
 * and posts checkDebounce to the main looper, where LiveData's value may be set. lock guards
 * positiveEdge, which both threads share.
 */
package com.dormevik.dormevik.PTBLE

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class DelayedEnable(val delayMillis:Long) {

    private val mLiveData: MutableLiveData<Boolean> = MutableLiveData()
    private var lock: Any = Any()
    private var positiveEdge: Date? = null
    private val timer: Timer = Timer()
    private val handler: Handler = Handler(Looper.getMainLooper())

    fun getLiveData(): LiveData<Boolean> {
        return mLiveData
    }

    fun setCurrentValue(value: Boolean) {
        synchronized(lock) {
            // A repeated true while an edge is pending keeps the original edge, so the delay does
            // not restart.
            if (value && positiveEdge == null) {
                positiveEdge = Date()
                scheduleDebounceCheck(positiveEdge!!)
            } else if (!value && positiveEdge != null) {
                positiveEdge = null
                // Setting value directly requires the main thread, so calls to setCurrentValue
                // must come from it.
                mLiveData.value = false
            }
        }
    }

    fun scheduleDebounceCheck(edge: Date) {
        timer.schedule(object: TimerTask() {
            override fun run() {
                handler.post({ checkDebounce() })
            }
        }, Date(edge.time + delayMillis))
    }

    fun checkDebounce() {
        var edge: Date?
        synchronized(lock) {
            edge = positiveEdge
            if (edge == null) {
                return
            }
            // Take delayMillis 500 with true at t=0: the check at t=500 sees 0+500 <= 500 and
            // publishes true. A false at t=200 clears the edge, and the check returns early.
            if (edge!!.time + delayMillis <= Date().time) {
                mLiveData.value = true
            } else {
                scheduleDebounceCheck(edge!!)
            }
        }
    }

    fun cancel() {
        timer.cancel()
    }
}
