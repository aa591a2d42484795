/*
 * Empty defaults for coordinate-system changes, account reset and laser state.
 */
package com.lanlanix.device

abstract class DeviceRoot : Device {
    override fun setCoordinateSystem(coordinateSystem: CoordinateSystem) {
    }

    override fun resetAccount() {

    }

    override fun setLaserState(open: Boolean) {

    }
}
