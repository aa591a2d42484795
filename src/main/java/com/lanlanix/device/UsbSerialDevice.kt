package com.lanlanix.device

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.util.SerialInputOutputManager
import com.lanlanix.device.util.DeviceType
import com.lanlanix.device.util.EphemerisUtil
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking

/**
 * USB串口设备实现
 * 
 * 支持USB转串口设备的连接、数据接收和发送
 * 集成了USB权限管理、串口通信和GNSS数据处理
 * 
 * @property driver USB串口驱动
 */
internal class UsbSerialDevice(
    val driver: UsbSerialDriver
) : ReceiverBase() {
    
    /** 串口端口 */
    var port: UsbSerialPort? = null

    /** 初始化时设置设备地址 */
    init {
        mAddress = driver.device.deviceName
    }

    /**
     * 连接USB设备
     * 
     * 检查USB权限，如果已授权则直接打开设备，否则请求权限
     * 
     * @param context 应用程序上下文
     */
    override fun connect(context: Context) {
        super.connect(context)
        // A non-null job means the port is already open, so a repeated connect skips the open.
        if (job != null) return

        val usbManager = ContextCompat.getSystemService(context, UsbManager::class.java)

        usbManager?.apply {
            if (hasPermission(driver.device)) {
                // 已有权限，直接打开设备
                openUsbPort(this)
            } else {
                // 请求USB权限
                requestUsbPermission(context, this) {
                    // Checks permission again so the port opens only if access is now actually
                    // held.
                    if (hasPermission(driver.device)) {
                        openUsbPort(this)
                    }
                }
            }
        }

        // 获取当前位置并设置设备回调
        EphemerisUtil.getMyLocation(context).also { locationService ->
            Jni.setDeviceCallback(DeviceEventRouter(this, locationService))
        }
    }

    /**
     * 断开USB设备连接
     * 
     * 关闭串口端口并清理资源
     */
    override fun disconnect() {
        super.disconnect()
        port?.let {
            it.close()
            // Cleared so later port?.write calls are skipped instead of writing to a closed port.
            port = null
        }
    }

    /**
     * 将数据交给 JNI 作为修正数据注入
     */
    override fun handleData(byteArray: ByteArray) {
        Jni.injectFixData(byteArray)
    }

    /** 设备名称 */
    override fun getName(): String = driver.device.deviceName

    /** 设备类型 */
    override fun getDeviceType(): DeviceType = DeviceType.USB

    /** 固件升级包（逐包写入接收机） */
    var firmwarePacks: Array<ByteArray>? = null

    /**
     * 设置固件升级包。
     *
     * @param packs [firmwarePacks] 固件包数组
     */
    override fun setPacks(packs: Array<ByteArray>) {
        this.firmwarePacks = packs
        super.setPacks(packs)
    }

    /** 接收机要求重发的固件包 */
    var resendPacks: Array<ByteArray>? = null

    /** 设置要重发的固件包，并向发送通道投递空数据包以触发发送 */
    override fun onPacksReceived(packs: Array<ByteArray>) {
        this.resendPacks = packs
        // If the port is not open yet, sendChannel is null and nothing is queued. The packs stay
        // stored until the next empty trigger.
        sendChannel?.trySendBlocking(ByteArray(0))
    }

    /** 数据直接交给 JNI 作为修正数据注入 */
    override fun onRawData(data: ByteArray) {
        Jni.injectFixData(data)
    }

    /**
     * 检查并请求USB权限
     * 
     * @param context 应用程序上下文
     * @param usbManager USB管理器
     * @param granted 权限授权成功时的回调
     */
    private fun requestUsbPermission(
        context: Context,
        usbManager: UsbManager,
        granted: () -> Unit)
    {
        val grantAction = "${context.packageName}.GRANT_USB"

        val intentFilter = IntentFilter().apply {
            addAction(grantAction)
        }

        val permissionIntent = Intent(grantAction).apply {
            // The explicit package keeps the grant broadcast inside this app. The action name
            // includes the package name.
            setPackage(context.packageName)
        }

        val flag = when {
            // From Android S on, a PendingIntent must declare mutability, so FLAG_IMMUTABLE is
            // used there.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                PendingIntent.FLAG_IMMUTABLE
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            else -> {
                0
            }
        }

        val usbGrantReceiver = GrantReceiver(grantAction, granted)

        ContextCompat.registerReceiver(
            context,
            usbGrantReceiver,
            intentFilter,
            ContextCompat.RECEIVER_VISIBLE_TO_INSTANT_APPS
        )

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            permissionIntent,
            flag
        )

        usbManager.requestPermission(driver.device, pendingIntent)
    }

    /**
     * 打开USB串口端口
     * 
     * 打开串口，启动数据接收和发送协程
     * 
     * @param usbManager USB管理器
     */
    private fun openUsbPort(usbManager: UsbManager) {
        // 打开USB设备连接
        val usbDeviceConnection = usbManager.openDevice(driver.device) ?: return

        // 获取第一个串口
        val usbPort = driver.ports[0]

        try {
            // 打开串口
            usbPort.open(usbDeviceConnection)

            // 设置数据终端就绪信号
            usbPort.setDTR(true)
        } catch (e: IOException) {
            // A port that can't be opened (busy, or unplugged meanwhile) is closed again and the
            // failure reported, as for a lost connection.
            e.printStackTrace()
            if (usbPort.isOpen) usbPort.close()
            notifyError(1111)
            return
        }

        // 创建串口输入输出管理器，用于处理数据收发
        val serialInputOutputManager = SerialInputOutputManager(
            usbPort, object : SerialInputOutputManager.Listener {
                /**
                 * 接收到新数据的回调
                 * 
                 * @param data 接收到的原始数据
                 */
                override fun onNewData(data: ByteArray?) {
                    data?.apply {
                        this@UsbSerialDevice.updateDataRate(this.size)
                        this@UsbSerialDevice.dataChannel?.trySendBlocking(this)
                    }
                }

                /**
                 * 串口运行错误回调
                 * 
                 * @param e 异常对象
                 */
                override fun onRunError(e: Exception) {
                    e.printStackTrace()
                    // Reports the lost connection before disconnect releases the port.
                    this@UsbSerialDevice.notifyConnectionState(false)
                    disconnect()
                }
            })

        // 启动串口输入输出管理器
        serialInputOutputManager.start()
        // Assigned only after the manager has started, so the send coroutine never sees an
        // unopened port.
        this.port = usbPort

        // 启动异步协程处理数据发送
        this.job = CoroutineScope(Dispatchers.IO).launch {
            // 创建数据处理通道
            val channelIn = Channel<ByteArray>(5)
            launch {
                for (byteArray in channelIn) {
                    ensureActive()
                    Jni.injectData(byteArray)
                }
            }
            // Published only after its consumer is launched. Until then, onNewData drops incoming
            // data because dataChannel is null.
            dataChannel = channelIn

            launch {
                // Sends the protocol reset 500 ms after the port opens.
                delay(500)
                sendProtocolReset()
            }

            val channelOut = Channel<ByteArray>(Channel.BUFFERED)
            launch {
                for(byteArray in channelOut) {
                    ensureActive()
                    // An empty array is a trigger, not payload. It sends the firmware packs and
                    // then the packs to resend, so an empty write never reaches the port.
                    if (byteArray.isEmpty()) {
                        firmwarePacks?.let { packs ->
                            val count = packs.size
                            var i = 0
                            var percentage = 0
                            for (data in packs) {
                                val n = i++
                                // 写入设备，500ms 超时
                                try {
                                    this@UsbSerialDevice.port?.write(data, 500)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // The first pack is followed by a 5 s pause and every later
                                // one by 80 ms, so the receiver handles each pack before the
                                // next.
                                delay(if (n == 0) 5000L else 80L)
                                
                                // Maps pack index n to 30..99 percent with integer division, e.g.
                                // count 10, n 5: 3500 / 10 / 10 + 30 = 65. The first pack reports
                                // 30, and 100 is never reached here.
                                val newPercentage = ((n * 100 * 7 / count / 10) + 30)
                                if (percentage < newPercentage) {
                                    percentage = newPercentage
                                    progressListener?.onProgress(newPercentage)
                                }
                            }
                            delay(1000)
                            // 固件包全部发出并等待 1 秒后再发查询帧
                            JniImp.sendCheckFW()
                            // 清理引用
                            this@UsbSerialDevice.firmwarePacks = null
                        }
                        // 发送完固件包后，发送要重发的包
                        resendPacks?.let { packs ->
                            // Taken before the writes, so packs set while they run wait for their
                            // own trigger instead of being cleared.
                            this@UsbSerialDevice.resendPacks = null
                            for (data in packs) {
                                try { this@UsbSerialDevice.port?.write(data, 500) } catch (e: Exception) { e.printStackTrace() }
                                delay(80)
                            }
                            // 重发包发完后再发查询帧
                            JniImp.sendCheckFW()
                        }
                    } else {
                        // 普通数据发送：500ms 超时
                        try {
                            this@UsbSerialDevice.port?.write(byteArray, 500)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            sendChannel = channelOut
        }        

        this.notifyConnectionState(true)
    }
}
