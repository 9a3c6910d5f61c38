package com.jd.smartcloudmobilesdk.gateway;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网关子设备扫描器
 */
public final class GatewayScanner {

    private final String tag = "GatewayScanner";

    int state = 0;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    boolean filterEnabled = false;

    String productUuid;

    Timer timer;

    /**
     * Set by stopScan. A running poll checks it after its command returns and then drops the
     * result.
     */
    boolean cancelled;

    /**
     * 构造扫描器
     * <p>
     * productUuid 用于过滤扫描结果，为 null 时视为空字符串。
     */
    public GatewayScanner(String productUuid) {
        this.state = 1;
        this.productUuid = productUuid == null ? "" : productUuid;
    }

    /**
     * status is sent as given. With status 1, the text has the same content as
     * GatewayBinder.buildBindRequest. The token goes under idt as app_rand.
     */
    static String buildScanCommand(int status, String productUuid, String token) {
        JSONObject idt = new JSONObject();// token
        try {
            idt.put("app_rand", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<>();// 公有参数
        params.put("cmd", 2);
        params.put("status", status);
        params.put("productuuid", productUuid);
        params.put("idt", idt);
        return new JSONObject(params).toString();
    }

}
