/*
 * Singleton that starts the SDK and keeps the Android context that AppManager, CertChecker and
 * HttpDns read through getContext. init stores the context, selects the server and records the app
 * key. It then starts an HttpDns refresh and a certificate sync, and finally settles
 * authorization. Because those classes read the context from here, init must run before them.
 */
package com.jd.smartcloudmobilesdk.init;

import android.content.Context;

import com.jd.smartcloudmobilesdk.authorize.AuthorizeValidator;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeValidateCallback;
import com.jd.smartcloudmobilesdk.net.CertChecker;
import com.jd.smartcloudmobilesdk.net.HttpDns;
import com.jd.smartcloudmobilesdk.utils.Constant;
import com.jd.smartcloudmobilesdk.utils.JLog;

/**
 * SDK 初始化管理类
 */
public class JDSmartSDK {

    private Context context;

    private static final class InstanceHolder {
        private static final JDSmartSDK instance = new JDSmartSDK();
    }

    private JDSmartSDK() {
    }

    public static JDSmartSDK getInstance() {
        return InstanceHolder.instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 初始化SDK
     */
    public void init(Context context, String appKey){
        init(context, appKey, Constant.SERVER_ADDRESS);
    }

    /**
     * 初始化SDK
     *
     * @param server 服务器类型标识
     */
    public void init(Context context, String appKey, int server) {
        // The context is stored first because every later step, including the validated-flag
        // lookup, reads it back through getContext.
        this.context = context;
        setServer(server);
        AppManager.getInstance().setAppKey(appKey);
        HttpDns.getInstance().refreshDns();
        CertChecker.InstanceHolder.getInstance().syncCertificate();

        // With IS_INNER set, the app is marked validated without any network check. Otherwise a
        // validation request runs only when no true flag is found in memory or storage.
        if(Constant.IS_INNER){
            AppManager.getInstance().setValidated(true);
        }else {
            if (!AppManager.getInstance().isValidated()) {
                AuthorizeValidator.validate(new AuthorizeValidateCallback());
            }
        }
    }

    /**
     * 设置是否打开日志
     *
     * @param isOpenDebug true 打开日志，false 关闭日志
     */
    public void setDebug(boolean isOpenDebug) {
        JLog.isOpenDebug = isOpenDebug;
    }

    /**
     * 设置服务器环境
     *
     * @param server 服务器类型标识
     */
    public void setServer(int server) {
        // Writes a shared static field, so the new server applies to every later request in the
        // process.
        Constant.SERVER_ADDRESS = server;
    }

    public String getVersion(){
        return "1.3.2";
    }
}
