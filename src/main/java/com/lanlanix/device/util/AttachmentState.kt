/*
 * Defines the five attachment states that AttachmentStateListener.onAttachmentStateChanged
 * reports; the enum carries no data or logic.
 */
package com.lanlanix.device.util

// 佩戴状态
enum class AttachmentState {

    TooEarly,
    Separated,
    Attached,
    DataLost,
    ExcessiveMovement
}
