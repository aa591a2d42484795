/*
 * A single-method callback, so a lambda can serve as one.
 */
package com.lanlanix.device

/**
 * Receives the bytes a controller builds from the phone's location, to be passed to the receiver.
 */
fun interface LocationByteCallback {
    fun onBytes(bytes: ByteArray)
}
