/*
 * Adds a device found under a gateway to the user's cloud account and activates it locally, in
 * four stages chained through callbacks. activateDevice sends a local add command (cmd 6) through
 * JDSmartConfig.CmdExec on an AsyncTask. reportDevices then posts the device to the
 * ADD_SUB_DEVICES API, after which an activate command (cmd 3), built from the cloud's first
 * success entry, runs through CmdExec. Finally the gateway and device pair is posted to
 * BIND_SUB_DEVICES. Results reach the shared bindCallback through mainHandler, and failures are
 * turned into GatewayBindError values by toBindError or createBindError before notifyError
 * delivers them.
 */
package com.jd.smartcloudmobilesdk.gateway;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;
import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.HashUtil;
import com.jd.smartcloudmobilesdk.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台添加网关下挂设备
 */
public final class GatewayActivator {

    private final String LOG_TAG = "GatewayActivate";

    /**
     * Bound to the main Looper, so callbacks posted through it run on the UI thread whatever
     * thread produced the result.
     */
    Handler mainHandler;

    // 网关下挂设备操作的回调
    GatewayBindCallback bindCallback;

    /**
     * Private so instances come only from SingletonHolder; the main-thread handler is created once
     * here and reused for every callback.
     */
    private GatewayActivator() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Derives the gateway's local key: reads the stored Base64 preference named by the hashed feed
     * id plus "access_key" and the hashed "access_key", decodes it to a string, and hashes that
     * result again with HashUtil.hash.
     */
    private static String buildLocalKey(String feedId) {
        try {
            return HashUtil.hash(new String(Base64.decode(PrefsHelper.getString(JDSmartSDK.getInstance().getContext(), HashUtil.hash(feedId + "access_key"), HashUtil.hash("access_key"), ""), Base64.DEFAULT)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as a malformed Base64 value, falls back to an empty string and the add
        // command is still sent.
        return "";
    }

    /**
     * 添加并激活子设备
     */
    final void activateDevice(final GatewayDevice gateway, final GatewayScanDevice device) {

        // The outer try covers only building and starting the first command; the later
        // asynchronous steps have their own catches.
        try {
            // Either argument missing ends the flow with the generic 202 error, and device may be
            // null in that error callback.
            if (gateway == null || device == null) {
                notifyError(device, toBindError(""));
                return;
            }

            // The gateway's own scan record supplies the device block of the add command; the new
            // sub-device is described separately in the data block.
            GatewayScanDevice gatewayScanDevice = gateway.getScanDevice();

            JSONObject gatewayObj = new JSONObject();
            gatewayObj.put("version", gatewayScanDevice.getVersion());
            gatewayObj.put("mac", gatewayScanDevice.getMac());
            gatewayObj.put("ip", gatewayScanDevice.getIp());
            gatewayObj.put("port", gatewayScanDevice.getPort());
            gatewayObj.put("productuuid", gatewayScanDevice.getProductuuid());
            gatewayObj.put("lancon", gatewayScanDevice.getLancon());
            gatewayObj.put("trantype", gatewayScanDevice.getTrantype());
            gatewayObj.put("feedid", gatewayScanDevice.getFeedid());
            gatewayObj.put("devkey", gatewayScanDevice.getDevkey());
            gatewayObj.put("dbg", new JSONObject());
            gatewayObj.put("opt", new JSONObject());
            gatewayObj.put("devtype", gatewayScanDevice.getDevtype());
            gatewayObj.put("protocol", gatewayScanDevice.getProtocol());
            gatewayObj.put("parentmac", gatewayScanDevice.getParentmac());
            gatewayObj.put("state", gatewayScanDevice.getState());

            // The data block names the device to add by its scanned mac and product uuid, while
            // protocol comes from the gateway's sub-device settings; the activate command later
            // reuses that same protocol.
            JSONObject deviceObj = new JSONObject();
            deviceObj.put("mac", device.getMac());
            deviceObj.put("protocol", gateway.getSubDevice().getProtocol());
            deviceObj.put("productuuid", device.getProductuuid());

            JSONObject addSubDevice = new JSONObject();
            // Command number 6 is the local add step that must return code "0" before the cloud is
            // told about the device.
            addSubDevice.put("cmd", 6);
            addSubDevice.put("localkey", buildLocalKey(gateway.getFeed_id()));
            addSubDevice.put("device", gatewayObj);
            addSubDevice.put("data", deviceObj);

            // CmdExec returns its reply synchronously, so it runs in doInBackground and
            // onPostExecute handles the reply on the main thread. Before execution the escaped
            // slashes that org.json writes as "\/" are turned back into "/", so a value "a/b" is
            // sent as "a/b".
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {
                    String response = null;
                    try {
                        new StringBuilder("addSubDevice exeString = ").append(params[0]);
                        // Any Throwable from CmdExec is swallowed, leaving a null reply that
                        // onPostExecute turns into the generic error.
                        response = JDSmartConfig.getInstance().CmdExec(params[0]);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(String result) {

                    // A null or empty reply gives the generic 202 error and stops the flow.
                    if (TextUtils.isEmpty(result)) {
                        notifyError(device, toBindError(""));
                        return;
                    }

                    try {
                        JSONObject resultObj = new JSONObject(result);
                        String code = resultObj.optString("code");
                        // Only code "0" continues; any other code is mapped by toBindError, so for
                        // example "1" becomes 101.
                        if ("0".equals(code)) {
                            // The cloud report takes a list, so the single device is wrapped in a
                            // one-element list; this callback then drives the remaining steps.
                            reportDevices(gateway, new ArrayList<GatewayScanDevice>() {
                                {
                                    add(device);
                                }
                            }, new ResponseCallback() {

                                @Override
                                public void onSuccess(final String response) {
                                    try {
                                        // CommonUtil.isSuccess chooses between reading result and
                                        // reading the error object with errorCode and errorInfo.
                                        if (CommonUtil.isSuccess(response)) {
                                            JSONObject obj = new JSONObject(response);
                                            JSONObject result = obj.optJSONObject("result");
                                            // A missing result object is treated as empty: both
                                            // lists then parse to null, and the branch below ends
                                            // in the generic 202 error.
                                            if (result == null) {
                                                result = new JSONObject();
                                            }
                                            String failList = result.optString("fail_list");
                                            String successJson = result.optString("success_list");
                                            final Gson gson = new Gson();
                                            // Gson fills the typed lists from the JSON text; an
                                            // empty string gives null, which the checks below
                                            // treat like an empty list.
                                            java.lang.reflect.Type type = new TypeToken<List<ActiveFailed>>() {

                                            }.getType();
                                            List<ActiveFailed> failedList = gson.fromJson(failList, type);
                                            java.lang.reflect.Type successType = new TypeToken<List<ActiveSucceed>>() {

                                            }.getType();
                                            final List<ActiveSucceed> successList = gson.fromJson(successJson, successType);
                                            // Any success entry moves on to activation even if
                                            // fail_list is also present; fail_list is consulted
                                            // only when no device succeeded.
                                            if (successList != null && !successList.isEmpty()) {
                                                // The c_idt object sits beside the lists in result
                                                // and is copied onto each success entry; only the
                                                // first entry's copy goes into the activate command.
                                                JSONObject c_idt = result.optJSONObject("c_idt");
                                                for (ActiveSucceed as : successList) {
                                                    as.setC_idt(c_idt);
                                                }

                                                // Rebuilds the device block from the scanned
                                                // sub-device, but with the feed id the cloud just
                                                // assigned instead of the scanned one.
                                                JSONObject subDeviceObj = new JSONObject();
                                                subDeviceObj.put("version", device.getVersion());
                                                subDeviceObj.put("mac", device.getMac());
                                                subDeviceObj.put("ip", device.getIp());
                                                subDeviceObj.put("port", device.getPort());
                                                subDeviceObj.put("productuuid", device.getProductuuid());
                                                subDeviceObj.put("lancon", device.getLancon());
                                                subDeviceObj.put("trantype", device.getTrantype());
                                                subDeviceObj.put("feedid", successList.get(0).getFeed_id());
                                                subDeviceObj.put("devkey", device.getDevkey());
                                                subDeviceObj.put("dbg", new JSONObject());
                                                subDeviceObj.put("opt", new JSONObject());
                                                // devtype and state are fixed values here, unlike
                                                // the gateway block, which copies them from its scan
                                                // record.
                                                subDeviceObj.put("devtype", 2);
                                                subDeviceObj.put("protocol", gateway.getSubDevice().getProtocol());
                                                subDeviceObj.put("parentmac", device.getParentmac());
                                                subDeviceObj.put("state", 1);

                                                // The data block carries the cloud-issued
                                                // credentials and server addresses from the first
                                                // success entry; localkey is the HashUtil.hash of
                                                // that entry's access key.
                                                JSONObject subDataObj = new JSONObject();
                                                subDataObj.put("feedid", successList.get(0).getFeed_id());
                                                subDataObj.put("accesskey", successList.get(0).getAccess_key());
                                                subDataObj.put("localkey", HashUtil.hash(successList.get(0).getAccess_key()));
                                                subDataObj.put("server", successList.get(0).getServer_ip());
                                                subDataObj.put("joylink_server", successList.get(0).getJoylink_server());
                                                subDataObj.put("tcpaes", successList.get(0).getAes_server_ip());
                                                subDataObj.put("lancon", device.getLancon());

                                                subDataObj.put("trantype", device.getTrantype());
                                                subDataObj.put("mac", device.getMac());
                                                subDataObj.put("productuuid", device.getProductuuid());
                                                subDataObj.put("opt", new JSONObject());

                                                // Command number 3 is the activate step and is only
                                                // sent after the cloud accepted the device; its JSON
                                                // gets the same slash unescaping as the add command.
                                                JSONObject activeSubDevice = new JSONObject();
                                                activeSubDevice.put("cmd", 3);
                                                activeSubDevice.put("device", subDeviceObj);
                                                activeSubDevice.put("data", subDataObj);
                                                activeSubDevice.put("c_idt", successList.get(0).getC_idt());

                                                // Second local command, run the same way as the
                                                // first: a blocking CmdExec in the background, with
                                                // the reply handled on the main thread.
                                                new AsyncTask<String, Void, String>() {

                                                    @Override
                                                    protected String doInBackground(String... params) {
                                                        String response = null;
                                                        try {
                                                            new StringBuilder("execActiveDevice exeString = ").append(params[0]);
                                                            response = JDSmartConfig.getInstance().CmdExec(params[0]);
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                        return response;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(String result) {
                                                        if (TextUtils.isEmpty(result)) {
                                                            // 空数据
                                                            notifyError(device, toBindError(""));
                                                            return;
                                                        }

                                                        // Malformed JSON, a missing mac or productuuid
                                                        // (getString throws), or a non-numeric code all land
                                                        // in the catch below with the generic error.
                                                        try {
                                                            JSONObject resultObj = new JSONObject(result);
                                                            String code = resultObj.optString("code");
                                                            if ("0".equals(code)) {
                                                                String responseMac = resultObj.getString("mac");
                                                                String responseProductuuid = resultObj.getString("productuuid");
                                                                // The reply must echo the mac and product uuid of
                                                                // the device being added; a reply naming any other
                                                                // device is reported as the generic error.
                                                                if (device.getMac().equals(responseMac)
                                                                        && device.getProductuuid().equals(responseProductuuid)) {

                                                                    // Binding request: the gateway as main_device and
                                                                    // one entry per success item as sub_devices.
                                                                    JSONObject main_device = new JSONObject();
                                                                    main_device.put("feed_id", gateway.getFeed_id());
                                                                    main_device.put("device_id", gateway.getDevice_id());
                                                                    main_device.put("device_name", gateway.getDevice_name());
                                                                    main_device.put("product_uuid", gateway.getProduct_uuid());
                                                                    JSONArray subdevices = new JSONArray();
                                                                    // Each entry uses the scanned device's mac as
                                                                    // device_id and its product uuid; only feed_id
                                                                    // differs between entries, and device_name is sent
                                                                    // empty.
                                                                    for (ActiveSucceed as : successList) {
                                                                        JSONObject subdevice = new JSONObject();
                                                                        subdevice.put("feed_id", as.getFeed_id());
                                                                        subdevice.put("device_id", device.getMac());
                                                                        subdevice.put("device_name", "");
                                                                        subdevice.put("product_uuid", device.getProductuuid());
                                                                        subdevices.put(subdevice);
                                                                    }

                                                                    Map<String, Object> params = new HashMap<>();
                                                                    params.put("main_device", main_device);
                                                                    params.put("sub_devices", subdevices);
                                                                    // Final cloud step; its outcome decides whether
                                                                    // bindCallback.onSuccess or an error is delivered.
                                                                    NetManager.post(ApiPaths.BIND_SUB_DEVICES, params, new ResponseCallback() {
                                                                        @Override
                                                                        public void onSuccess(final String response) {
                                                                            try {
                                                                                // Parsed like the report step, but only fail_list
                                                                                // matters here: an empty or missing list means the
                                                                                // bind succeeded.
                                                                                if (CommonUtil.isSuccess(response)) {
                                                                                    JSONObject obj = new JSONObject(response);
                                                                                    JSONObject result = obj.optJSONObject("result");
                                                                                    if (result == null) {
                                                                                        result = new JSONObject();
                                                                                    }
                                                                                    String failList = result.optString("fail_list");
                                                                                    result.optString("success_list");
                                                                                    final Gson gson = new Gson();
                                                                                    java.lang.reflect.Type type = new TypeToken<List<ActiveFailed>>() {

                                                                                    }.getType();
                                                                                    List<ActiveFailed> failedList = gson.fromJson(failList, type);
                                                                                    // Only the first failure entry is inspected; the
                                                                                    // rest of the list is ignored.
                                                                                    if (failedList != null && !failedList.isEmpty()) {
                                                                                        if ("2042".equals(failedList.get(0).getError_code())) {
                                                                                            // 2042 视为成功
                                                                                            if (mainHandler != null && bindCallback != null) {
                                                                                                mainHandler.post(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        bindCallback.onSuccess(device);
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                            return;
                                                                                        }
                                                                                        // Any other first failure is passed on with the
                                                                                        // server's own code, message, feed id and product
                                                                                        // name.
                                                                                        notifyError(device, createBindError(failedList.get(0)));
                                                                                        return;
                                                                                    }

                                                                                    // No failures: the device is bound, so onSuccess is
                                                                                    // posted with the scanned device.
                                                                                    if (mainHandler != null && bindCallback != null) {
                                                                                        mainHandler.post(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                bindCallback.onSuccess(device);
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                } else {
                                                                                    // The server reported an error, so its errorCode and
                                                                                    // errorInfo are forwarded unchanged instead of being
                                                                                    // mapped by toBindError.
                                                                                    JSONObject obj = new JSONObject(response);
                                                                                    JSONObject error = obj.optJSONObject("error");
                                                                                    String errorCode = error.optString("errorCode");
                                                                                    String errorInfo = error.optString("errorInfo");
                                                                                    notifyError(device, createBindError(errorCode, errorInfo));
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                // A bind response that is not valid JSON is reported
                                                                                // as the generic 202 error.
                                                                                e.printStackTrace();
                                                                                notifyError(device, toBindError(""));
                                                                            }
                                                                        }

                                                                        // Transport failures go to onFailure with the raw
                                                                        // error string, not through notifyError, so
                                                                        // listeners receive no GatewayBindError for them.
                                                                        @Override
                                                                        public void onFailure(final String error) {
                                                                            // 网络请求失败
                                                                            if (mainHandler != null && bindCallback != null) {
                                                                                mainHandler.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        bindCallback.onFailure(error);
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    });
                                                                } else {
                                                                    notifyError(device, toBindError(""));
                                                                }
                                                            } else {
                                                                // A non-zero activate code is mapped the same way as
                                                                // the add code, for example "4" becomes 104.
                                                                notifyError(device, toBindError(code));
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            notifyError(device, toBindError(""));
                                                        }
                                                    }

                                                }.execute(activeSubDevice.toString().replaceAll("\\\\/", "/"));

                                            } else {

                                                // No device succeeded, so the first failure entry
                                                // decides the outcome; a report with neither list
                                                // gives the generic error.
                                                if (failedList != null && !failedList.isEmpty()) {
                                                    if ("2042".equals(failedList.get(0).getError_code())) {
                                                        // 2042 视为成功
                                                        if (mainHandler != null && bindCallback != null) {
                                                            mainHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    bindCallback.onSuccess(device);
                                                                }
                                                            });
                                                        }
                                                        return;
                                                    }

                                                    // Any failure code other than 2042 is forwarded with
                                                    // the server's details through createBindError.
                                                    notifyError(device, createBindError(failedList.get(0)));

                                                } else {
                                                    notifyError(device, toBindError(""));
                                                }
                                            }

                                        } else {
                                            // Error body from the report step: its errorCode and
                                            // errorInfo pass through unchanged.
                                            JSONObject obj = new JSONObject(response);
                                            JSONObject error = obj.optJSONObject("error");
                                            String errorCode = error.optString("errorCode");
                                            String errorInfo = error.optString("errorInfo");
                                            notifyError(device, createBindError(errorCode, errorInfo));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        notifyError(device, toBindError(""));
                                    }
                                }

                                // A network failure of the report step goes straight to onFailure
                                // with the raw error text.
                                @Override
                                public void onFailure(final String error) {
                                    // 网络请求失败
                                    if (mainHandler != null && bindCallback != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                bindCallback.onFailure(error);
                                            }
                                        });
                                    }
                                }

                            });

                        } else {
                            // The add command itself was rejected, so its code is mapped by
                            // toBindError.
                            notifyError(device, toBindError(code));
                        }
                    } catch (Exception e) {
                        // A reply that is not JSON, or a code that is not a number, is the generic
                        // 202 error.
                        e.printStackTrace();
                        notifyError(device, toBindError(""));
                    }
                }

            }.execute(addSubDevice.toString().replaceAll("\\\\/", "/"));

        } catch (Exception e) {
            // Errors while building the add command, such as a JSONException from put, give the
            // generic error.
            e.printStackTrace();
            notifyError(device, toBindError(""));
        }
    }

    /**
     * Posts onError to the main thread, so listener code runs on one thread whether the result
     * came from an AsyncTask or a network callback; with no callback registered the error is
     * dropped.
     */
    final void notifyError(final GatewayScanDevice device, final GatewayBindError error) {
        if (mainHandler != null && bindCallback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bindCallback.onError(device, error);
                }
            });
        }
    }

    /**
     * 上报子设备信息
     */
    static void reportDevices(GatewayDevice gateway, List<GatewayScanDevice> devices, ResponseCallback callback) {

        // With no gateway or an empty list it returns without calling callback, so a caller
        // waiting on that callback gets no answer.
        if (gateway == null || devices.isEmpty()) {
            return;
        }

        // Exceptions while building the request are printed and swallowed, again without invoking
        // callback.
        try {
            JSONObject main_device = new JSONObject();
            main_device.put("product_uuid", gateway.getProduct_uuid());
            main_device.put("feed_id", gateway.getFeed_id());
            // d_idt is included only when the scan record has one; otherwise main_device carries
            // just product uuid and feed id.
            if (gateway.getScanDevice().getD_idt() != null) {
                main_device.put("d_idt", gateway.getScanDevice().getD_idt().toJSONObject());
            }
            JSONArray jsonArray = new JSONArray();
            for (GatewayScanDevice device : devices) {
                JSONObject obj = new JSONObject();
                obj.put("product_uuid", device.getProductuuid());
                // device_id is the mac with the listed ASCII and full-width punctuation removed,
                // then trimmed; for example "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                obj.put("device_id", Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]").matcher(device.getMac()).replaceAll("").trim());
                // Devices are reported with feed_id 0 and empty add info; the cloud's reply
                // supplies the real feed ids that activateDevice uses later.
                obj.put("feed_id", 0);
                obj.put("device_add_info", "");
                jsonArray.put(obj);
            }

            Map<String, Object> params = new HashMap<>();
            params.put("main_device", main_device);
            params.put("devices", jsonArray);

            // NetManager delivers the raw response to callback, and the caller does all parsing,
            // as activateDevice does.
            NetManager.post(ApiPaths.ADD_SUB_DEVICES, params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 转化为对应的错误码
    static GatewayBindError toBindError(String errorCode) {
        // A null or empty code means there was no usable reply and maps to 202 with the generic
        // add-failed message.
        if (TextUtils.isEmpty(errorCode)) {
            return createBindError("202", "添加失败");
        }
        GatewayBindError callbackError = new GatewayBindError();
        // Codes 1 to 4 map to 101 to 104 with their messages, for example "2" becomes 102 with the
        // network-error text, and any other number gives 202. A non-numeric string makes
        // Integer.parseInt throw NumberFormatException, which each caller in activateDevice
        // catches.
        switch (Integer.parseInt(errorCode)) {
            case 1: {
                callbackError.setError_code("101");
                callbackError.setError_info("此设备已添加");
            }
            break;
            case 2: {
                callbackError.setError_code("102");
                callbackError.setError_info("网络异常，请稍后重试");
            }
            break;
            case 3: {
                callbackError.setError_code("103");
                callbackError.setError_info("您的报警盒子已达到最大添加数，不能再添加新设备");
            }
            break;
            case 4: {
                callbackError.setError_code("104");
                callbackError.setError_info("设备无响应，请重试");
            }
            break;
            default: {
                callbackError.setError_code("202");
                callbackError.setError_info("添加失败");
            }
            break;
        }
        return callbackError;
    }

    /**
     * Wraps a code and message exactly as given, with no mapping.
     */
    static GatewayBindError createBindError(String code, String info) {
        return new GatewayBindError(code, info);
    }

    /**
     * Copies a server failure entry field by field, keeping feed id and product name alongside
     * code and message; a null entry gives the generic 202 error.
     */
    static GatewayBindError createBindError(ActiveFailed failed) {
        if (failed == null) {
            return createBindError("202", "添加失败");
        }
        GatewayBindError callbackError = new GatewayBindError();
        callbackError.setError_code(failed.getError_code());
        callbackError.setError_info(failed.getError_msg());
        callbackError.setFeed_id(failed.getFeed_id());
        callbackError.setProduct_name(failed.getProduct_name());
        return callbackError;
    }

    /**
     * Holder idiom: INSTANCE is created when SingletonHolder is first used, and JVM class
     * initialization ensures that happens once even under concurrent access.
     */
    static final class SingletonHolder {
        static final GatewayActivator INSTANCE = new GatewayActivator();
    }
}
