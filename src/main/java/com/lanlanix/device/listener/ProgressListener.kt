/*
 * Receives progress values for an operation, or an error message if it fails.
 */
package com.lanlanix.device.listener

/**
 * 进度信息监听器
 */
interface ProgressListener {
    fun onProgress(progress: Int)
    fun onError(errMsg: String)
}
