package com.jd.smartcloudmobilesdk.gateway;

import com.jd.smartcloudmobilesdk.net.ApiPaths;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.HashUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫描绑定入口类
 */
public class GatewayManager {
    private GatewayManager() {
    }

    /**
     * INSTANCE is built on the first getInstance call, and class initialization makes that happen
     * once across threads.
     */
    private static final class GatewayManagerHolder {
        private static final GatewayManager INSTANCE = new GatewayManager();
    }

    public static GatewayManager getInstance() {
        return GatewayManagerHolder.INSTANCE;
    }

    /**
     * 获取网关的子设备列表
     * @param feedId
     */
    public static void getSubDevices(String feedId, ResponseCallback callback){
        Map<String, String> params = new HashMap<>();
        params.put("feed_id",feedId);
        NetManager.post(ApiPaths.GATEWAY_SUB_DEVICES,params,callback);
    }

    /**
     * 通过设备的ProductId获取说明书
     * @param productId
     */
    public static void getProductManual(String productId, ResponseCallback callback){
        Map<String, String> params = new HashMap<>();
        params.put("product_id",productId);
        NetManager.post(ApiPaths.PRODUCT_MANUAL,params,callback);
    }

    /**
     * 解析二维码链接
     *
     * @param code
     * @return
     */
    public static Map<String, String> parseQRCode(String code) {
        return GatewayBinder.parseBindLink(code);
    }

    /**
     * 通过网关添加子设备
     * @param gateway
     * @param params
     * @param callback
     */
    public void addSubDevice(GatewayDevice gateway, Map<String, String> params, GatewayBindCallback callback) {
        // The shared binder takes the new callback before the null check, so an early return still
        // replaces the previous callback and reports nothing.
        GatewayBinder binder = GatewayBinder.GatewayBinderHolder.instance;
        binder.bindCallback = callback;
        if (gateway == null || params == null) {
            return;
        }
        long now = System.currentTimeMillis();
        byte[] seed = new byte[16];
        new SecureRandom().nextBytes(seed);
        String randomHex = new BigInteger(1, seed).toString(16);
        // The hash input is the millisecond time followed by the hex of 128 random bits without
        // leading zeros; now = 1234 and randomHex = "ab" give "1234ab". substring throws if the hash is
        // shorter than 32 characters.
        String key = HashUtil.hash(now + "" + randomHex).substring(0, 32);
        String data = GatewayBinder.buildBindRequest(gateway.getProduct_uuid(), key);
        // 去掉JSON中转义的斜杠
        new BindTask(binder, key, gateway, params).execute(data.replaceAll("\\\\/", "/"));
    }

    /**
     * 开始扫描
     *
     * @param gateway
     * @param scanCallback
     */
    public void startScan(GatewayDevice gateway, GatewayScanCallback scanCallback) {
        GatewaySubDeviceFinder finder = GatewaySubDeviceFinder.GatewaySubDeviceFinderHolder.instance;
        if (gateway == null) {
            return;
        }
        finder.startTimer();
        finder.setScanCallback(scanCallback);
        GatewayScanner scanner = new GatewayScanner(gateway.getProduct_uuid());
        finder.setScanner(scanner);
        // The listener is an inner instance of the singleton finder, bound to this gateway.
        scanner.startScan(finder.new DeviceFoundListener(gateway));
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        GatewaySubDeviceFinder.GatewaySubDeviceFinderHolder.instance.stopScan(true);
    }

    public void addSubDevice(GatewayDevice gateway,
                             GatewayScanDevice subDevice,
                             GatewayBindCallback bindCallback) {
        GatewaySubDeviceFinder subDeviceFinder = GatewaySubDeviceFinder.GatewaySubDeviceFinderHolder.instance;
        if (gateway != null) {
            // A non-null gateway gets a GatewaySubDevice when it holds none, and its protocol is
            // overwritten with 1; a null gateway is passed on to activateDevice as is.
            if (gateway.getSubDevice() == null) {
                gateway.setSubDevice(new GatewaySubDevice());
            }
            gateway.getSubDevice().setProtocol(1);
        }
        GatewayActivator gatewayActivator=GatewayActivator.SingletonHolder.INSTANCE;
        gatewayActivator.bindCallback = bindCallback;
        gatewayActivator.activateDevice(gateway, subDevice);
    }


}
