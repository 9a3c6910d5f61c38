/*
 * Runs cloud-encrypted network configuration. onStart posts the product UUID to the secret-key
 * endpoint with a CloudConfigCallback, which later creates the native handle and starts the loop,
 * and device scanning starts right away without waiting for the reply. onStop clears the
 * parameters, drops the running flag and releases the handle under lock, the same lock
 * CloudLoopRunnable holds around each loop call.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;

import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * 云端加密配网
 */
public final class CloudConfigTask extends BaseWiFiConfig {
    boolean running = false;
    long handle = 0;
    /**
     * Guards handle release against a loop call running at the same time on the pump thread.
     */
    final Object lock = new Object();

    @Override
    protected void onStart() {
        super.onStart();

        HashMap<String, String> params = new HashMap<>();
        params.put("product_uuid", configParam.getProductUUID());

        NetManager.post(ApiPaths.SECRET_KEY_PATH, params, new CloudConfigCallback(this));

        //启动扫描
        startScan2();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 密钥应答晚于停止时，CloudConfigCallback 见到空参数便不再创建句柄
        configParam = null;
        running = false;
        if (handle != 0) {
            // Rechecking handle inside the lock lets a loop call already in progress finish before
            // release, and keeps release from running twice on one handle.
            synchronized (lock) {
                running = false;
                if (handle != 0) {
                    JDSmartConfig.getInstance().release(handle);
                    handle = 0;
                }
            }
        }

        WiFiScanManager.getInstance().stopScan();
    }

    /**
     * Splits value into four bytes: little-endian puts the low byte first, e.g. 2000 (0x07D0)
     * gives D0 07 00 00, while any other order gives big-endian 00 07 D0 shifted right, i.e. 00 00
     * 07 D0.
     */
    static byte[] intToBytes(int value, ByteOrder byteOrder) {
        byte[] buffer = new byte[4];
        if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            //低高位
            for (int i = 0; i < 4; i++) {
                int offset = 8 * i;
                buffer[i] = (byte) ((value >> offset) & 0xFF);
            }
        } else {
            //高低位
            for (int i = 0; i < 4; i++) {
                int offset = (4 - i - 1) * 8;
                buffer[i] = (byte) ((value >> offset) & 0xFF);
            }
        }

        return buffer;
    }
}
