/*
 * Checks for and installs receiver firmware. updateDevice posts the device's serial number and
 * firmware and hardware versions to a version service; a reply with code 10000 leads downLoadFile
 * to fetch firmware_url into download/firmware.bin under the app's external files, and writeFile
 * then hands that path and ext_code to BDPJni.update. Both HTTP calls run on OkHttp's callback
 * threads, so the ProgressListener is called from there, and network failures, other codes and
 * exceptions all go to its onError.
 */
package com.lanlanix.device.bdp;

import android.content.Context;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.ProgressListener;
import com.lanlanix.device.util.LogUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class UpdateManager {

    public static void updateDevice(DeviceInfo deviceInfo, Context context, ProgressListener listener) {
        String url = "https://firmware.example/api/version/get";
        String file_name = "firmware.bin";
        // The same file name is used on every run, and writeFile truncates it, so a new download
        // replaces the previous image.
        File file = new File(context.getExternalFilesDir("download"), file_name);
        // If this fails, the problem surfaces later as an exception from FileOutputStream in
        // writeFile, reported through onError.
        createOrExistsFile(file);
        OkHttpClient okHttpClient = new OkHttpClient();

        Request.Builder builder = new Request.Builder().url(url);
        RequestBody requestBody = new FormBody.Builder()
                .add("device_sn", deviceInfo.getSerialNumber())
                .add("firmware_version", deviceInfo.getFirmwareVersion())
                .add("hardware_version", deviceInfo.getHardwareVersion()).build();
        Request request = builder.post(requestBody).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(new Exception("网络错误"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        String json = body.string();
                        JSONObject objJson = new JSONObject(json);
                        int code = objJson.optInt("code");
                        // Only code 10000 leads to a download; any other code sends the reply's
                        // message text to onError.
                        if (code == 10000) {
                            JSONObject objData = objJson.optJSONObject("data");
                            // A missing data object leaves objData null; the resulting
                            // NullPointerException is caught below and reported.
                            String firmware_url = objData.optString("firmware_url");
                            String ext_code = objData.optString("ext_code");
                            downLoadFile(firmware_url, ext_code, file, listener);
                        } else {
                            String message = objJson.optString("message");
                            listener.onError(new Exception(message));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Returns true when the path is an existing regular file or was just created, making parent
     * directories as needed; returns false for null, an existing directory or any failure.
     */
    public static boolean createOrExistsFile(File file) {
        if (file == null) {
            return false;
        }
        // 如果存在，是文件则返回true，是目录则返回false
        if (file.exists()) {
            return file.isFile();
        }
        if (!createOrExistsDir(file.getParentFile())) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * E.g. a parent path that exists as a plain file returns false, which stops file creation.
     */
    private static boolean createOrExistsDir(File file) {
        // 如果存在，是目录则返回true，是文件则返回false，不存在则返回是否创建成功
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    private static void downLoadFile(String url, String extCode, File file, ProgressListener listener) {
        final Request request = new Request.Builder()
                .url(url)
                .build();
        final Call call = new OkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.i("onFailure:" + e.getMessage());
                listener.onError(new Exception("网络错误"));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    writeFile(response, file, extCode, listener);
                } else {
                    // Failed responses are closed here; successful ones are consumed by writeFile.
                    response.close();
                    listener.onError(new Exception("网络错误"));
                }
            }
        });

    }

    private static void writeFile(Response r, File file, String extCode, ProgressListener listener) {

        InputStream is = null;
        DataOutputStream fileOutputStream = null;
        ResponseBody responseBody = r.body();
        if (responseBody == null) {
            return;
        }
        is = responseBody.byteStream();
        try {
            fileOutputStream = new DataOutputStream(new FileOutputStream(file));
            // Copies in 1 KB chunks, flushing after each.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
                fileOutputStream.flush();
            }
            // The native update starts only after the whole body has been copied; any exception
            // from the copy or this call goes to onError.
            BDPJni.update(file.getAbsolutePath(),extCode);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(e);
            return;
        } finally {
            // Streams are closed whether or not the copy succeeded; close errors are only printed.
            try {
                if (is != null) {
                    is.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtil.i("下载成功");
    }
}
