/*
 * Runs a native attachment detector on one daemon thread and turns its readings into
 * AttachmentState changes for a single listener. start resets the state and calls updateNative in
 * a loop until stop clears running. onAttachmentStateUpdate maps a state code and score to a
 * state, holds Attached for five seconds after the last attached reading, and notifies only on
 * change.
 */
package com.lanlanix.device.util

import com.lanlanix.device.listener.AttachmentStateListener

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

object AttachmentNative {

    init {
        System.loadLibrary("device")
    }

    private const val attachTimeoutMs = 5000L

    private var state: AttachmentState = AttachmentState.ExcessiveMovement

    private var lastAttachedTime: Long = 0L

    @Volatile
    private var running: Boolean = false

    private var listener: AttachmentStateListener? = null

    /**
     * With a single thread, the stopNative call queued by stop runs only after the update loop has
     * exited and freed that thread.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
        val thread = Thread(runnable, "attachmentThread")
        thread.isDaemon = true
        thread
    }.asCoroutineDispatcher()

    private external fun startNative()

    private external fun updateNative()

    private external fun stopNative()

    fun start(listener: AttachmentStateListener) {
        this.listener = listener
        // A new run starts from the initial state, so its first change is reported.
        this.state = AttachmentState.ExcessiveMovement
        this.running = true
        CoroutineScope(Dispatchers.IO).launch(dispatcher) {
            startNative()
            while (running) {
                updateNative()
            }
        }
    }

    fun stop() {
        running = false
        lastAttachedTime = 0L
        listener = null
        CoroutineScope(Dispatchers.IO).launch(dispatcher) {
            stopNative()
        }
    }

    /**
     * The listener is notified before stop clears it, so swapping these calls would drop this
     * final report.
     */
    fun disconnect() {
        listener?.onAttachmentStateChanged(AttachmentState.ExcessiveMovement)
        stop()
    }

    fun onAttachmentStateUpdate(state: Int, score: Double) {
        // An attached reading at time t keeps the result Attached for every reading before t+5000
        // ms, after which the state code alone decides. lastAttachedTime starts at 0 and stop
        // resets it, so that window has already passed at the start of a run.
        val newState: AttachmentState = if (state == 100 && score >= 99) {
            lastAttachedTime = System.currentTimeMillis()
            AttachmentState.Attached
        } else if (System.currentTimeMillis() - lastAttachedTime < attachTimeoutMs) {
            // 5s内曾经佩戴上
            AttachmentState.Attached
        } else {
            when (state) {
                0 -> {
                    AttachmentState.TooEarly
                }
                3 -> {
                    AttachmentState.DataLost
                }
                100 -> {
                    AttachmentState.Separated
                }
                else -> {
                    AttachmentState.ExcessiveMovement
                }
            }
        }
        if (newState != this.state) {
            this.state = newState
            listener?.onAttachmentStateChanged(newState)
        }
    }
}
