/*
 * Contract for a model-specific receiver handler, which takes an NTRIP socket, consumes parsed
 * device messages, controls the output rate, exposes device info and reports errors to a listener.
 */
package com.lanlanix.device.bdp;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.listener.OnErrorListener;

public interface BDPDevice {

    void attach(NtripSocket ntripSocket);

    void handleMessage(DeviceMessage message);

    void restart();

    void setRate(int intervalMs);

    DeviceInfo getDeviceInfo();

    void restartSocket();

    void close();

    /**
     * 设置错误监听
     * @param listener
     */
    void setOnErrorListener(OnErrorListener listener);
}
