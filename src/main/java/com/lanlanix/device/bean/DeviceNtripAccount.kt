/*
 * Immutable data class grouping a server address, port, credentials, mount point and mode.
 */
package com.lanlanix.device.bean

data class DeviceNtripAccount(
    val ip: String,
    val port: Int,
    val account: String,
    val password: String,
    val mountPoint: String,
    val mode: Int
)
