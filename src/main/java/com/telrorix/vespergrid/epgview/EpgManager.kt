/*
 * Keeps a clock value in a StateFlow, refreshed by a coroutine that startTick launches and
 * stopTick cancels, and a horizontal scroll offset that onScrolled changes by a delta and
 * resetScrollX sets outright. Each scroll change is pushed to every registered listener, in the
 * order the listeners were added.
 */
package com.telrorix.vespergrid.epgview

import java.util.ArrayList

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tracks EPG time (ticked every minute) and horizontal scroll offset, and broadcasts scroll events
 * to subscribers.
 */
class EpgManager {
    private val _currentTimeState = MutableStateFlow(System.currentTimeMillis())
    val currentTimeState: StateFlow<Long> = _currentTimeState
    val currentTime: Long get() = currentTimeState.value

    private var tickJob: Job? = null
    private var _scrollX = 0
    val scrollX: Int get() = _scrollX
    private val onScrollListeners = ArrayList<OnScrollListener>()

    interface OnScrollListener {
        fun onScrollByX(dx: Int)
        fun onScrollToX(x: Int)
    }

    /**
     * Publishes the current time at once and then every 60 seconds until the job is cancelled.
     * Each call starts a new job and stores it in tickJob.
     */
    fun startTick() {
        tickJob = GlobalScope.launch {
            while (isActive) {
                _currentTimeState.value = System.currentTimeMillis()
                delay(60_000)
            }
        }
    }

    fun stopTick() { tickJob?.cancel() }

    fun addScrollListener(listener: OnScrollListener) {
        // A listener that is already registered is ignored, so it receives each event only once.
        if (!onScrollListeners.contains(listener)) onScrollListeners.add(listener)
    }

    fun onScrolled(dx: Int) {
        // The offset is cumulative: with scrollX 100 and dx -30, scrollX becomes 70 and listeners
        // receive -30.
        _scrollX += dx
        onScrollListeners.forEach { it.onScrollByX(dx) }
    }

    fun resetScrollX(x: Int) {
        _scrollX = x
        onScrollListeners.forEach { it.onScrollToX(x) }
    }
}
