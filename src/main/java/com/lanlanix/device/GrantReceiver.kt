/*
 * Wraps a one-shot callback in a BroadcastReceiver that ignores every intent except the given
 * action.
 */
package com.lanlanix.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hears the USB permission result broadcast once: on its action it unregisters itself and calls
 * granted.
 */
class GrantReceiver(private val action: String, private val granted: () -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == action) {
            // Unregistering before calling granted means a repeated broadcast cannot run granted
            // twice.
            context.unregisterReceiver(this)
            granted()
        }
    }
}
