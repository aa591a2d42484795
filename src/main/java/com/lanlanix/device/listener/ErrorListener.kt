package com.lanlanix.device.listener

/**
 * Error listener.
 */
public interface ErrorListener {

    /**
     * Called when an error occurs.
     *
     * @param errCode Error code.
     * @param message Error message.
     */
    public fun onError(errCode: Int, message: String)
}
