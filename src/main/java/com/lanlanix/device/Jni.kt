/*
 * Wraps the native JniImp calls so that all but one are queued on a single daemon thread,
 * LanlanixThread, and run there in the order they were submitted while the caller returns at once.
 * Results produced by native code in getFixData, getFixDataList and getStationData come back
 * through callbacks invoked on that thread, and those callbacks are skipped when native returns
 * null. getRTCMType is the one call made directly on the caller's thread. Three entry points drop
 * inputs of 1500 bytes or more before queuing, and the mutable fixDataSize is read by
 * getFixDataList.
 */
package com.lanlanix.device

import com.lanlanix.device.listener.DeviceListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

object Jni {

    // All native calls run one after another on a single daemon thread
    private val ioDispatcher =
        Executors.newSingleThreadExecutor { r -> Thread(r, "LanlanixThread").apply { isDaemon = true } }
            .asCoroutineDispatcher()

    /**
     * Every block runs on LanlanixThread in submission order, and callers return before the
     * native call happens.
     */
    private fun launchOnIo(block: () -> Unit) {
        // A fresh scope is made for each call and not kept, so queued blocks cannot be cancelled
        // as a group.
        CoroutineScope(ioDispatcher).launch {
            block()
        }
    }

    /**
     * Queued like the rest, so the listener is installed only after earlier queued calls finish.
     */
    fun setDeviceCallback(listener: DeviceListener) = launchOnIo {
        JniImp.setDeviceCallback(listener)
    }

    fun injectData(byteArray: ByteArray) {
        // For example, a 1499-byte array is queued, while a 1500-byte one returns without any
        // native call or notice.
        if (byteArray.size >= 1500) return
        launchOnIo {
            JniImp.injectData(byteArray)
        }
    }

    /**
     * No size cutoff here, unlike injectData.
     */
    fun injectFixData(byteArray: ByteArray) {
        launchOnIo {
            JniImp.injectFixData(byteArray)
        }
    }

    fun setRate(rate: Int, flag: Boolean) {
        launchOnIo {
            JniImp.setRate(rate, flag)
        }
    }

    fun setCommand(str: String) {
        launchOnIo {
            // toByteArray with no charset encodes the string as UTF-8.
            JniImp.setCommand(str.toByteArray())
        }
    }

    fun setMxRate(rate: Int) {
        launchOnIo {
            JniImp.setMXRate(rate)
        }
    }

    fun setLaserStatus(isOpen: Boolean) {
        launchOnIo {
            JniImp.setLaserStatus(isOpen)
        }
    }

    fun setRTCMStatus(type: Int, isOpen: Boolean) {
        launchOnIo {
            JniImp.setRTCMStatus(type, isOpen)
        }
    }

    fun setRTCMWhitelist(type: Int, isOpen: Boolean) {
        launchOnIo {
            JniImp.setRTCMWhitelist(type, isOpen)
        }
    }

    fun setNtripConfig(ip: String, port: Int, mountPoint: String, account: String, mode: Int) {
        launchOnIo {
            JniImp.setNtripConfig(ip, port, mountPoint, account, mode)
        }
    }

    fun closeDeviceNtrip() {
        launchOnIo {
            JniImp.closeDeviceNtrip()
        }
    }

    fun setIMURate(rate: Int) {
        launchOnIo {
            JniImp.setIMURate(rate)
        }
    }

    fun injectNmea(data: String, length: Int) {
        launchOnIo {
            JniImp.injectNmea(data, length)
        }
    }

    fun setSFRRate(rate: Int) {
        launchOnIo {
            JniImp.setSFRRate(rate)
        }
    }

    fun setDeviceId(sn: String, id: String) {
        launchOnIo {
            JniImp.setDeviceId(sn, id)
        }
    }

    fun injectEphemeris(
        data: ByteArray,
        baseTime: Long,
        lat: Double,
        lng: Double,
        alt: Double,
        type: String
    ) {
        launchOnIo {
            JniImp.injectEphemeris(data, baseTime, lat, lng, alt, type)
        }
    }

    /**
     * Runs synchronously and is not queued, so it may execute before native calls that were
     * submitted earlier and are still waiting on LanlanixThread.
     */
    fun getRTCMType(data: ByteArray): IntArray {
        return JniImp.getRTCMType(data)
    }

    fun startBDPA(
        appKey: String,
        appSecret: String,
        deviceId: String,
        deviceType: String,
        rootDir: String,
        logFlag: Int,
        logDir: String,
        socketDir: String,
        isWGS: Boolean
    ) {
        launchOnIo {
            JniImp.startBDPA(
                appKey,
                appSecret,
                deviceId,
                deviceType,
                rootDir,
                logFlag,
                logDir,
                socketDir,
                isWGS
            )
        }
    }

    fun removeListener() = launchOnIo {
        JniImp.removeListener()
    }

    fun refreshDeviceInfo() = launchOnIo {
        JniImp.refreshDeviceInfo()
    }

    fun setNMEAEnable(nmeaStr: String, enable: Boolean) {
        launchOnIo {
            JniImp.setNMEAEnable(nmeaStr, enable)
        }
    }

    /**
     * Read when the queued getFixDataList block runs, not when getFixDataList is called, so a
     * change made in between applies to requests already queued; defaults to 210.
     */
    var fixDataSize = 210
    /**
     * Uses the same 1500-byte cutoff. block runs on LanlanixThread, and only when native returns a
     * result.
     */
    fun getFixData(byteArray: ByteArray, block: (ByteArray) -> Unit) {
        if (byteArray.size >= 1500) return
        launchOnIo {
            JniImp.getFixData(byteArray)?.let {
                block(it)
            }
        }
    }

    fun getFixDataList(byteArray: ByteArray, block: (List<ByteArray>) -> Unit) {
        if (byteArray.size >= 1500) return
        launchOnIo {
            JniImp.getFixDataList(byteArray, fixDataSize)?.let {
                block(it)
            }
        }
    }

    fun getStationData(lat: Double, lon: Double, h: Double, block: (ByteArray) -> Unit) {
        launchOnIo {
            // block is skipped when setLocation returns null. Otherwise it runs on LanlanixThread.
            JniImp.setLocation(lat,lon,h)?.let { block(it) }
        }
    }
}
