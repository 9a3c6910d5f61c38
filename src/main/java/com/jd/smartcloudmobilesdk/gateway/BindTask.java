/*
 * Runs a LAN command off the main thread through JDSmartConfig's CmdExec, then reads its JSON
 * reply in onPostExecute. When the reply's code is "0", each entry of its "device" array gets its
 * raw JSON text and the app random attached. An entry whose feed id matches the gateway device's
 * is stored on it and handed, with the binder's bind callback, to the GatewayActivator singleton
 * for activation. If the gateway device still has no scan device afterwards, error 201 is posted
 * to the binder's callback.
 */
package com.jd.smartcloudmobilesdk.gateway;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BindTask extends AsyncTask<String, Void, String> {

    final String appRand;

    final GatewayDevice gatewayDevice;

    final Map params;

    final GatewayBinder binder;

    BindTask(GatewayBinder binder, final String appRand, final GatewayDevice gatewayDevice, final Map params) {
        this.binder = binder;
        this.appRand = appRand;
        this.gatewayDevice = gatewayDevice;
        this.params = params;
    }

    /**
     * Only strings[0] is used. Any Throwable, including one from empty varargs, is printed and
     * yields null, which onPostExecute treats as no reply.
     */
    private static String runCommand(String... strings) {
        String result = null;
        try {
            String executeString = strings[0];
            result = JDSmartConfig.getInstance().CmdExec(executeString);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected String doInBackground(String... strings) {
        return runCommand(strings);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // A failed command gives no reply; the finally below then reports 201.
            if (TextUtils.isEmpty(result)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            String responseCode = jsonObject.optString("code");
            if ("0".equals(responseCode)) {
                String deviceStr = jsonObject.optString("device");
                // The same string is parsed again as a JSONArray below, so index i in both refers
                // to the same entry and each device keeps its own raw JSON.
                List<GatewayScanDevice> devices = new Gson().fromJson(deviceStr, new TypeToken<ArrayList<GatewayScanDevice>>() {
                }.getType());
                if (devices != null && devices.size() > 0) {
                    JSONArray jsonArray = new JSONArray(deviceStr);
                    for (int i = 0; i < devices.size(); i++) {
                        devices.get(i).setOriginal(jsonArray.optString(i));
                        GatewayDeviceIdt d_idt = devices.get(i).getD_idt();
                        if (d_idt != null) {
                            d_idt.setApp_rand(appRand);
                        }
                        // Every matching entry is stored and activated in turn, so with duplicate
                        // feed ids the last one stays as the scan device.
                        if (gatewayDevice.getFeed_id().equals(devices.get(i).getFeedid())) {
                            gatewayDevice.setScanDevice(devices.get(i));
                            GatewayScanDevice scanDevice = gatewayDevice.getScanDevice() == null ? new GatewayScanDevice() : gatewayDevice.getScanDevice();
                            // These values are written onto the device object just stored, so the
                            // params' mac and product uuid take the place of the scanned ones.
                            if (params != null && (!params.isEmpty())) {
                                scanDevice.setMac((String) params.get("device_mac"));
                                scanDevice.setProductuuid((String) params.get("product_uuid"));
                            }
                            // 启动网关设备激活
                            if (gatewayDevice.getSubDevice() == null) {
                                gatewayDevice.setSubDevice(new GatewaySubDevice());
                            }
                            gatewayDevice.getSubDevice().setProtocol(3);
                            // The callback is set on the singleton before activateDevice, so the
                            // activator reports through this binder's callback.
                            GatewayActivator.SingletonHolder.INSTANCE.bindCallback = binder.bindCallback;
                            GatewayActivator.SingletonHolder.INSTANCE.activateDevice(gatewayDevice, scanDevice);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // This runs after an empty reply, a non-"0" code, a JSONException or a pass with no
            // matching feed id, and reports 201 for all of them.
            if (gatewayDevice.getScanDevice() == null) {
                final GatewayBindError error = new GatewayBindError("201", "未发现设备");
                // Without a handler or callback the error is dropped.
                if (binder.mainHandler != null && binder.bindCallback != null) {
                    binder.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            binder.bindCallback.onError(null, error);
                        }
                    });
                }
            }
        }
    }
}
