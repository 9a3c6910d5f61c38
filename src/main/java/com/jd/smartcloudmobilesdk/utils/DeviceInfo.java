/*
 * Gathers app and device identifiers from the Android context held by JDSmartSDK: version code and
 * name, package and app name, signing-certificate SHA-1, APK MD5 and a device UUID. Each public
 * getter caches its value in a static field and returns it directly once it is non-empty;
 * otherwise it queries the system again. Every String getter returns "" rather than null. The
 * device UUID joins the IMEI and the Wi-Fi MAC, is persisted through PrefsHelper once it is valid,
 * and may block the caller while a background thread waits for the MAC.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

public final class DeviceInfo {
    /**
     * -1 marks "not loaded yet". It stays -1 if the package info cannot be read, so later calls
     * retry the lookup.
     */
    private static int cachedVersionCode = -1;

    private static String cachedVersionName;

    private static String cachedPackageName;

    private static String cachedAppName;

    private static String certSha1;

    private static String deviceUuid;
    
    private static String apkMd5;

    /** app versionCode */
    public static int getVersionCode() {
        if (cachedVersionCode != -1) {
            return cachedVersionCode;
        }

        PackageInfo pi = loadPackageInfo(PackageManager.GET_CONFIGURATIONS);
        if (pi != null) {
            cachedVersionCode = pi.versionCode;
        }
        return cachedVersionCode;
    }

    /** app versionName */
    public static String getVersionName() {
        // Only a non-empty value counts as cached, so a null or empty versionName is looked up
        // again on every call.
        if (!TextUtils.isEmpty(cachedVersionName)) {
            return cachedVersionName;
        }

        PackageInfo pi = loadPackageInfo(PackageManager.GET_CONFIGURATIONS);
        if (pi != null) {
            cachedVersionName = pi.versionName;
        }
        if (cachedVersionName == null) {
            return "";
        }
        return cachedVersionName;
    }

    /** 应用包名 */
    public static String getPackageName() {
        if (!TextUtils.isEmpty(cachedPackageName)) {
            return cachedPackageName;
        }

        Context context = JDSmartSDK.getInstance().getContext();
        if (context != null) {
            cachedPackageName = context.getPackageName();
        }
        if (cachedPackageName == null) {
            return "";
        }
        return cachedPackageName;
    }

    /** 应用名称 */
    public static String getAppName() {
        if (!TextUtils.isEmpty(cachedAppName)) {
            return cachedAppName;
        }

        Context context = JDSmartSDK.getInstance().getContext();
        PackageInfo pi = loadPackageInfo(PackageManager.GET_CONFIGURATIONS);
        if (context != null && pi != null) {
            // The label is resolved through the package manager, so both the context and the
            // package info are needed; if either is missing, the name stays unset and "" is
            // returned.
            cachedAppName = pi.applicationInfo.loadLabel(context.getPackageManager()).toString();
        }
        if (cachedAppName == null) {
            return "";
        }
        return cachedAppName;
    }

    /** 应用签名证书sha1 */
    public static String getCertSha1() {
        if (!TextUtils.isEmpty(certSha1)) {
            return certSha1;
        }

        try {
            PackageInfo pi = loadPackageInfo(PackageManager.GET_SIGNATURES);
            if (pi != null) {
                // Only the first signature is hashed, so an app signed with several certificates
                // reports just that one.
                byte[] cert = pi.signatures[0].toByteArray();
                InputStream input = new ByteArrayInputStream(cert);

                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                X509Certificate x509cert = (X509Certificate) certFactory.generateCertificate(input);

                // The digest covers the certificate's full DER encoding, and bytesToHex renders
                // the 20-byte SHA-1 as 40 uppercase hex characters.
                byte[] data = x509cert.getEncoded();
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] dp = md.digest(data);

                certSha1 = bytesToHex(dp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (certSha1 == null) {
            return "";
        }
        return certSha1;
    }

    /** 返回sdk为设备生成的uuid号 */
    public static String getDeviceUuid() {

        if (!TextUtils.isEmpty(deviceUuid)) {
            return deviceUuid;
        }
        // The generated value is kept in memory even when it is not valid enough to persist, such
        // as a MAC-only string, so later calls reuse it for the life of the process.
        deviceUuid = generateDeviceUuid();
        if (deviceUuid == null) {
            return "";
        }
        return deviceUuid;
    }

    /** 返回 apk 文件的 MD5 值 */
    public static String getApkMd5() {

        if (!TextUtils.isEmpty(apkMd5)) {
            return apkMd5;
        }

        Context context = JDSmartSDK.getInstance().getContext();
        if (context != null) {
            // getPackageResourcePath points at the installed APK, so the hash covers the whole
            // package file.
            String sourceDir = context.getPackageResourcePath();
            apkMd5 = fileMd5(new File(sourceDir));
        }

        if (apkMd5 == null) {
            return "";
        }
        return apkMd5;
    }

    /** 求文件md5值 */
    private static String fileMd5(File file) {
        // A missing path or a directory yields null, which getApkMd5 turns into "".
        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 1 KB chunks and feeds only the bytes actually read, so a final partial
            // chunk is hashed correctly.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
        // The signum 1 makes the digest a positive number, so toString(16) gives hex digits
        // without a minus sign.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16).toUpperCase();
    }

    /** 获取应用包信息 */
    private static PackageInfo loadPackageInfo(int flag) {
        // Returns null when there is no context or the package-manager lookup throws; each caller
        // checks for null before using the result.
        PackageInfo pi = null;
        try {
            Context context = JDSmartSDK.getInstance().getContext();
            if (context != null) {
                String pkgName = context.getPackageName();
                pi = context.getPackageManager().getPackageInfo(pkgName, flag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    private static String bytesToHex(byte[] data) {
        String hexString = "0123456789ABCDEF";
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Each byte gives two digits, high nibble first: 0x3A maps to '3' and then 'A', so the
            // output is twice as long as the input.
            sb.append(hexString.charAt((data[i] & 0xff) >> 4));
            sb.append(hexString.charAt((data[i] & 0x0f) >> 0));
        }
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    private interface MacCallback {
        void onMacReceived(String mac);
    }

    /**
     * Completion hook for requestWifiMac: it stores the MAC, sets macReady and wakes the thread
     * blocked in generateDeviceUuid. Synchronizing on this uses the same monitor as the waiting
     * code, because this is macCallback itself.
     */
    private static final MacCallback macCallback = new MacCallback() {
        @Override
        public void onMacReceived(String mac) {
            synchronized (this) {
                macReady = true;
                wifiMacResult = mac;
                this.notifyAll();
            }
        }
    };

    /**
     * Set under the macCallback lock. The waiter checks it before waiting, so a callback that has
     * already run, even synchronously inside requestWifiMac, is not missed.
     */
    private static boolean macReady = false;
    private static String wifiMacResult;

    private static String generateDeviceUuid() {
        // A valid UUID stored by an earlier run takes priority, which keeps the identifier stable
        // across restarts.
        if (TextUtils.isEmpty(deviceUuid)) {
            String storedUuid = PrefsHelper.getString(JDSmartSDK.getInstance().getContext(),
                    null, "device_uuid", null);
            if (isValidUuid(storedUuid)) {
                deviceUuid = storedUuid;
            }
        }

        if (!TextUtils.isEmpty(deviceUuid)) {
            return deviceUuid;
        }
        
        String imei = getImei();
        if (!TextUtils.isEmpty(imei)) {
            // Dashes are stripped so that the only dash in the result is the separator added
            // below.
            imei = imei.trim().replaceAll("-", "");
        }
        wifiMacResult = getMacAddress();
        String mac = wifiMacResult;
        if (TextUtils.isEmpty(wifiMacResult)) {
            // When the direct lookup finds no MAC, this asks requestWifiMac and then blocks. The
            // reply may arrive synchronously or from the polling thread after up to 60 waits of
            // 500 ms, about 30 seconds.
            requestWifiMac(macCallback);

            // 等待回调返回mac地址
            synchronized (macCallback) {
                try {
                    if (!macReady) {
                        macCallback.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A null reply, for example from a missing WifiManager or a timed-out poll, leaves the
            // MAC part empty.
            mac = wifiMacResult == null ? "" : wifiMacResult;
        }

        if (!TextUtils.isEmpty(mac)) {
            // Removes dash, dot and colon separators, so "AA:BB:CC:DD:EE:FF" becomes
            // "AABBCCDDEEFF".
            mac = mac.trim().replaceAll("-|\\.|:", "");
        }

        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(imei)) {
            sb.append(imei);
            sb.append("-");
        }
        if (!TextUtils.isEmpty(mac)) {
            sb.append(mac);
        }

        // With IMEI "12345" and that MAC, the result is "12345-AABBCCDDEEFF". Without an IMEI the
        // result is just the MAC, which has no dash, so it is returned but never persisted.
        String uuid = sb.toString();
        if (isValidUuid(uuid)) {
            PrefsHelper.putString(JDSmartSDK.getInstance().getContext(), null,
                    "device_uuid", uuid);
        }

        return uuid;
    }

    /**
     * 判断uuid是否有效的uuid，有效的uuid规则：必须是包含“-”且“-”后面必须还有字符串
     */
    private static boolean isValidUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        // split drops trailing empty strings, so "abc-" gives one part and fails, while "abc-def"
        // and "-abc" both pass because their second part is non-empty.
        String[] uuidPrefixSplit = uuid.split("-");

        boolean isValidUuid = false;
        if (uuidPrefixSplit.length > 1) {
            if (!TextUtils.isEmpty(uuidPrefixSplit[1])) {
                isValidUuid = true;
            }
        }

        return isValidUuid;
    }

    private static String getImei() {
        String result = "";

        try {
            // getDeviceId needs phone-state permission; any exception, including a
            // SecurityException, is caught and leaves the result empty.
            TelephonyManager telephonyManager = (TelephonyManager) JDSmartSDK.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                result = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        if (result == null) {
            return "";
        }
        return result;
    }

    /**
     * Because the method is static synchronized, concurrent requests pass through this setup one
     * at a time, but the polling thread it starts runs outside that lock.
     */
    private static synchronized void requestWifiMac(final MacCallback callback) {
        try {
            final WifiManager wifiMgr = (WifiManager) JDSmartSDK.getInstance().getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr == null) {
                // This path reports null instead of returning silently, so a waiter in
                // generateDeviceUuid is woken rather than left blocked.
                if (callback != null) {
                    callback.onMacReceived(null);
                }
                return;
            }
            String mac = wifiMgr.getConnectionInfo().getMacAddress();
            if (callback != null && mac != null) {
                callback.onMacReceived(mac);
                return;
            }

            new Thread() {
                private final Object lock = new Object();

                @Override
                public void run() {
                    // The original Wi-Fi state is saved so the radio is switched back off
                    // afterwards only if this code turned it on.
                    boolean wasEnabled = wifiMgr.isWifiEnabled();
                    wifiMgr.setWifiEnabled(true);

                    int counter = 0;
                    String macAddr = wifiMgr.getConnectionInfo().getMacAddress();
                    // Polls up to 60 times at 500 ms intervals; the private lock exists only to
                    // give wait a monitor for the timed pause.
                    while (macAddr == null && counter++ < 60) {
                        synchronized (lock) {
                            try {
                                lock.wait(500L);
                                macAddr = wifiMgr.getConnectionInfo().getMacAddress();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (!wasEnabled) {
                        wifiMgr.setWifiEnabled(false);
                    }

                    if (callback != null) {
                        callback.onMacReceived(macAddr);
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onMacReceived(null);
            }
        }
    }

    private static String getMacAddress() {
        String result = "";
        try {
            WifiManager wifiMgr = (WifiManager) JDSmartSDK.getInstance().getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr == null) {
                return result;
            }

            WifiInfo info = wifiMgr.getConnectionInfo();
            // On Android M and later, the address comes from the wlan0 network interface instead
            // of WifiInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Enumeration<NetworkInterface> interfaceList = NetworkInterface
                        .getNetworkInterfaces();
                NetworkInterface nif = null;
                StringBuilder builder = new StringBuilder();
                byte[] macBytes = null;
                while (interfaceList.hasMoreElements()) {
                    nif = interfaceList.nextElement();
                    macBytes = nif.getHardwareAddress();
                    if (null == macBytes || macBytes.length == 0) {
                        continue;
                    }
                    for (byte b : macBytes) {
                        // Bytes become colon-separated uppercase pairs: {0x0A, 0x1B} gives
                        // "0A:1B:", and the trailing colon is removed next.
                        builder.append(String.format("%02X:", b));
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    String interfaceMac = builder.toString();
                    // The builder is cleared before the name check, so a skipped interface never
                    // leaks its digits into the next one.
                    builder.delete(0, builder.length());
                    if (!nif.getName().equals("wlan0")) {
                        continue;
                    }
                    if (TextUtils.isEmpty(interfaceMac)) {
                        continue;
                    }
                    result = interfaceMac;
                    break;
                }
            } else {
                result = info.getMacAddress();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Before M, getMacAddress can return null, which is mapped to "" like the other getters.
        if (result == null) {
            return "";
        }
        return result;
    }
}
