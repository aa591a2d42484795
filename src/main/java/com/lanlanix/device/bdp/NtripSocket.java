/*
 * Acts as an NTRIP client over a plain TCP socket. startSocket connects on a new thread, sends an
 * HTTP/1.0 GET for the mount point with Basic credentials, then loops sending queued GGA sentences
 * and reading whatever bytes are available. A chunk containing "401" ends the loop and reports
 * code 3101, one containing "200" is only logged, and anything else goes to the NtripDataListener.
 * sendData may be called from any thread, and stopSocket ends the loop either through the cleared
 * flag or through the IOException from the closed socket.
 */
package com.lanlanix.device.bdp;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lanlanix.device.listener.NtripDataListener;
import com.lanlanix.device.listener.OnErrorListener;
import com.lanlanix.device.util.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

public class NtripSocket {

    private Socket mSocket;
    public static final String TAG = "Ntrip_Socket";
    private final String mountPoint, ip;
    private final int port;
    private final String encodeAccount;
    private NtripDataListener listener;
    private OnErrorListener errorListener;

    public NtripSocket(String ip, int port, String account, String pwd, String mountPoint) {
        String accountPassword = account + ":" + pwd;
        // Credentials are joined as "account:pwd" and Base64-encoded without line breaks for the
        // Basic header, e.g. "a:b" becomes "YTpi".
        encodeAccount = Base64.encodeToString(accountPassword.getBytes(), Base64.NO_WRAP);
        this.ip = ip;
        this.port = port;
        this.mountPoint = mountPoint;
    }

    /**
     * Closes each non-null argument, printing and swallowing IOException so one failure does not
     * stop the rest.
     */
    private static void closeIO(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (null == closeable) continue;
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public void setListener(NtripDataListener listener) {
        this.listener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Shared between sendData callers and the socket thread, so every access locks the list
     * itself.
     */
    private final List<String> sendDataList = new LinkedList<>();
    private boolean isSocketStart;

    public void startSocket() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // A socket that is still connected means an earlier start is running, so this call
                // does nothing.
                if (mSocket != null && mSocket.isConnected())
                    return;
                try {
                    mSocket = new Socket(ip, port);
                    mSocket.setSoTimeout(10 * 1000);
                    if (!mSocket.isConnected()) {
                        return;
                    }
                    OutputStream outputStream = mSocket.getOutputStream();
                    InputStream inputStream = mSocket.getInputStream();
                    if (outputStream == null || inputStream == null)
                        return;

                    if (!TextUtils.isEmpty(encodeAccount)) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("GET /").append(mountPoint).append(" HTTP/1.0\r\n");
                        builder.append("User-Agent: NTRIP GNSSInternetRadio/1.4.10\r\n");
                        builder.append("Accept: */*\r\n");
                        builder.append("Connection: close\r\n");
                        builder.append("Authorization: Basic ").append(encodeAccount).append("\r\n\r\n");
                        outputStream.write((builder.toString() + "\r\n").getBytes(StandardCharsets.UTF_8));
                        outputStream.flush();
                    }

                    isSocketStart = true;
                    synchronized (sendDataList) {
                        // Sentences queued before the connection was made are discarded, so only
                        // positions sent after connecting reach the server.
                        sendDataList.clear();
                    }
                    // Each pass sends at most one queued sentence and then reads only the bytes
                    // already available, so the read does not wait on the server and queued
                    // sentences keep flowing.
                    while (isSocketStart) {
                        String gga = null;
                        synchronized (sendDataList) {
                            if (sendDataList.size() > 0) {
                                gga = sendDataList.remove(0);
                            }
                        }
                        if (gga != null) {
                            outputStream.write((gga + "\r\n").getBytes(StandardCharsets.UTF_8));
                            outputStream.flush();
                            Log.i(TAG, "Write_GGA: " + gga);
                        }
                        int len = inputStream.available();
                        if (len == 0)
                            continue;

                        byte[] bs = new byte[len];
                        if (inputStream.read(bs, 0, len) != -1) {
                            // Each chunk is decoded as text and searched for status codes; e.g. a
                            // reply "ICY 200 OK" is logged as a login and not forwarded.
                            String head = new String(bs);
                            if (head.contains("401")) {
                                isSocketStart = false;
                                if (errorListener != null) {
                                    errorListener.onError(3101, "差分账号或者密码错误");
                                }
                            } else if (head.contains("200")) {
                                LogUtil.i("差分账号登录成功");
                            } else {
                                if (listener != null)
                                    listener.onDataReceive(bs);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any connect, read or write failure, including the one caused by stopSocket
                    // closing the socket, ends the thread here without notifying a listener.
                    LogUtil.i(e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * mSocket is cleared so a later startSocket opens a fresh connection instead of returning
     * early.
     */
    public void stopSocket() {
        closeIO(mSocket);
        isSocketStart = false;
        mSocket = null;
    }

    public void sendData(String gga) {
        synchronized (sendDataList) {
            sendDataList.add(gga);
        }
    }
}
