/*
 * Four kinds of device link: phone, USB, Bluetooth, BLE.
 */
package com.lanlanix.device.util

enum class DeviceType {

    PHONE,
    USB,
    BLUETOOTH,
    BLE
}
