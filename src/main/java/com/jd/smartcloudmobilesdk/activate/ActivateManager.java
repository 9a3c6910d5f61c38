/*
 * Forwards bind requests for either one scanned device or a list of them to the shared
 * DeviceActivator instance, passing the callback through unchanged.
 */
package com.jd.smartcloudmobilesdk.activate;

import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;

import java.util.ArrayList;
import java.util.List;

public class ActivateManager {
    private static final class ActivateManagerHolder {
        private static final ActivateManager INSTANCE = new ActivateManager();
    }

    private ActivateManager() {
    }

    public static ActivateManager getInstance() {
        return ActivateManagerHolder.INSTANCE;
    }

    /**
     * 设备绑定
     */
    public void activateBindDevice(final WiFiScanDevice device, BindCallback callback) {
        // A null device makes this call do nothing, so the callback is never invoked.
        if (device != null) {
            // Wraps the device in a new one-element list so both overloads reach the same
            // bindDevices call.
            List<WiFiScanDevice> list = new ArrayList<>();
            list.add(device);
            DeviceActivator.getInstance().bindDevices(list, callback);
        }
    }

    /**
     * 设备绑定
     */
    public void activateBindDevice(List<WiFiScanDevice> list, final BindCallback callback) {
        // The list is passed on without a null check, unlike the single-device overload.
        DeviceActivator.getInstance().bindDevices(list, callback);
    }

}
