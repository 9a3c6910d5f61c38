/*
 * Process-wide holder of the app key, user account fields, access token and channel, plus
 * pass-through getters to DeviceInfo for package, signature, version and device data. String
 * getters never return null: an unset field comes back as empty text, or "example" for the
 * channel. The validated flag is cached in memory and mirrored to PrefsHelper under a key hashed
 * from the app key. setAppKey must therefore run before isValidated or setValidated so the flag is
 * read and written under the right key, as JDSmartSDK.init does.
 */
package com.jd.smartcloudmobilesdk.init;

import com.jd.smartcloudmobilesdk.utils.DeviceInfo;
import com.jd.smartcloudmobilesdk.utils.HashUtil;
import com.jd.smartcloudmobilesdk.utils.JLog;
import com.jd.smartcloudmobilesdk.utils.PrefsHelper;

public class AppManager
{
    private String userName;//账号
    private String userPin;
    private String userTgt;//令牌
    private String appKey;
    private String accessToken;//身份验证令牌
    private String channel;

    /**
     * Once true, this stays true in memory. isValidated only goes back to storage while it is
     * false.
     */
    private boolean validated;

    public boolean isValidated() {
        if (!this.validated) {
            // A false value is re-read from storage on every call, so a true stored by an earlier
            // run is picked up. With an empty app key the storage key is
            // HashUtil.hash("validated"), the same text as the second argument.
            this.validated = PrefsHelper.getBoolean(JDSmartSDK.getInstance().getContext(), HashUtil.hash(getAppKey() + "validated"), HashUtil.hash("validated"), false).booleanValue();
        }
        return this.validated;
    }

    public void setValidated(boolean validated) {
        // Writing false also clears the in-memory flag. The next isValidated call then consults
        // storage, which now holds false as well.
        this.validated = validated;
        PrefsHelper.putBoolean(JDSmartSDK.getInstance().getContext(), HashUtil.hash(getAppKey() + "validated"), HashUtil.hash("validated"), validated);
    }

    public String getChannel() {
        return channel == null ? "example" : channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPin() {
        return userPin == null ? "" : userPin;
    }

    public void setUserPin(String userPin) {
        this.userPin = userPin;
    }

    public String getUserTgt() {
        return userTgt == null ? "" : userTgt;
    }

    /**
     * 设置用户令牌
     */
    public void setUserTgt(String userTgt) {
        this.userTgt = userTgt;
    }

    public String getAppKey()
    {
        return appKey == null ? "" : appKey;
    }

    public void setAppKey(String appKey)
    {
        this.appKey = appKey;
        JLog.o("appKey = " + this.appKey);
    }

    public String getAccessToken() {
        return accessToken == null ? "" : accessToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
        // Only a mask is logged for the token, unlike setAppKey, which logs the key itself.
        JLog.o("accessToken = ***");
    }

    /**
     * 获取当前应用的名称
     */
    public String getAppName() {
        return DeviceInfo.getAppName();
    }

    /**
     * 获取当前应用的md5值
     */
    public String getAppMD5(){
        return DeviceInfo.getApkMd5();
    }

    /**
     * 获取当前应用版本号
     */
    public int getVersionCode() {
        return DeviceInfo.getVersionCode();
    }

    /**
     * 获取当前应用版本名称
     */
    public String getVersionName() {
        return DeviceInfo.getVersionName();
    }

    /**
     * 获取当前应用包名
     */
    public String getPackageName() {
        return DeviceInfo.getPackageName();
    }

    /**
     * appIdentity = hash(packageName + isvSecret + appKey + isvSecret)
     * @param isvSecret 参与计算的密钥
     * @return 返回大写的认证标识
     */
    public String getAuthIdentity(String isvSecret){
        // Example: package "a.b", app key "K" and secret "s" give the hashed input "a.bsKs". The
        // hash is then uppercased.
        return HashUtil.hash(getPackageName() + isvSecret + getAppKey() + isvSecret).toUpperCase();
    }

    /**
     * authSignature = hash(appSignature + isvSecret + appKey + isvSecret)
     * @param isvSecret 参与计算的密钥
     * @return 返回大写的认证标识
     */
    public String getAuthSignature(String isvSecret){
        // Same pattern as getAuthIdentity, but with the signing certificate's SHA-1 from
        // DeviceInfo in place of the package name.
        return HashUtil.hash(getAppSignature() + isvSecret + getAppKey() + isvSecret).toUpperCase();
    }

    public String getAppSignature() {
        return DeviceInfo.getCertSha1();
    }

    /**
     * 获取设备的唯一Id
     */
    public String getDeviceUUID(){
        return DeviceInfo.getDeviceUuid();
    }

    private static final class InstanceHolder {
        /**
         * Holder idiom: the JVM creates the single instance when getInstance first loads this
         * class, with no explicit locking.
         */
        private static final AppManager instance = new AppManager();
    }

    private AppManager()
    {
    }

    public static AppManager getInstance()
    {
        return InstanceHolder.instance;
    }

}
