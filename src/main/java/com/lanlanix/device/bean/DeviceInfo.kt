/*
 * Immutable data class holding a device's model, identity, naming and version strings, plus one
 * flag derived from the model.
 */
package com.lanlanix.device.bean

import com.lanlanix.device.util.FileUtil

data class DeviceInfo(
    /**
     * 设备型号
     */
    val model: String,

    /**
     * 设备ID
     */
    val deviceID: String,

    /**
     * 中文品类名称
     */
    val productNameZH: String,

    /**
     * 英文品类名称
     */
    val productNameEN: String,

    /**
     * 序列号
     */
    val serialNumber: String,

    /**
     * 固件版本
     */
    val firmwareVersion: String,

    /**
     * 硬件版本
     */
    val hardwareVersion: String,

    ) {
    /**
     * Recomputed on every read by matching the entire model string against the pattern. Because it
     * is declared in the body, equals, hashCode and copy ignore it.
     */
    val isAttachmentEnable: Boolean
        get() = FileUtil.getAttachmentPattern().matcher(model).matches()
}
