/*
 * Pushes each sentence into the owner's commandChannel, waiting for room. With no channel, the
 * sentence is dropped.
 */
package com.lanlanix.device

import kotlinx.coroutines.channels.trySendBlocking

/**
 * description：用于NMEA转发
 */
class NmeaChannelForwarder(private val owner: NmeaHub) : (String) -> Unit {

    override fun invoke(sentence: String) {
        owner.commandChannel?.trySendBlocking(sentence)
    }
}
