package com.lanlanix.device.listener

import com.lanlanix.device.util.AttachmentState

/**
 * 佩戴状态监听器
 */
interface AttachmentStateListener {
    /**
     * 佩戴状态变化回调
     */
    fun onAttachmentStateChanged(attachmentState: AttachmentState)
}
