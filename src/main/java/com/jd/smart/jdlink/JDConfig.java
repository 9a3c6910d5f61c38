/*
 * Loads the native JDConfig library when the class initializes and exposes its functions through
 * one shared instance, created on the first getInstance call. The long returned by init is the
 * handle that release, loop and startWifiConfig take as their first argument.
 */
package com.jd.smart.jdlink;

public class JDConfig {

    static {
        // Runs once at class initialization; if the library cannot be loaded, initialization fails
        // and none of the methods here can be used.
        System.loadLibrary("JDConfig");
    }

    private JDConfig() {
    }

    private static final class JDConfigHolder {
        private static final JDConfig INSTANCE = new JDConfig();
    }

    public static JDConfig getInstance() {
        return JDConfigHolder.INSTANCE;
    }

    /**
     * All three methods are empty, so a call on this handler has no effect.
     */
    private CallbackHandler handler = new CallbackHandler() {
        @Override
        public final void onConfigLogCallBack(int logFlag, String logStr) {

        }

        @Override
        public final void onConfigProcessCallBack(int percent,int resultCode) {

        }

        @Override
        public final void onConfigNotifyCallBack(int reason, String JSONString) {

        }
    };

    native public String getVersion();

    native public long init(int port, int autoQuit);

    native public void release(long instance);

    native public void loop(long instance);

    native public void startWifiConfig(long instance, String ssid,
            int ssidCoding, String pswd,
            int pswdCoding, String privateData, int privateDataCoding,
            byte[] bssid);
}
