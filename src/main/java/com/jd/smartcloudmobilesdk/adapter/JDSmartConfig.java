package com.jd.smartcloudmobilesdk.adapter;

import android.content.Context;

import com.jd.smart.jdlink.JDConfig;
import com.jd.smart.jdlink.JDLink;
import com.jd.smart.jdlink.JDLinkBle;
import com.jd.smart.jdlink.JDLinkSoftAp;
import com.jd.smart.jdlink.model.EccKeyInfo;

/**
 * 功能说明：对外暴露出来的三方厂商对接JDSmart提供的接口功能，配网等
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class JDSmartConfig {

    private JDSmartConfig() {
    }

    // Lazy holder: the single instance is created on the first call, and class initialization
    // makes that creation thread-safe.
    public static JDSmartConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // Forwards params to JDLink unchanged and returns its result as is.
    public String CmdExec(String params) {
        return JDLink.getInstance().joylink2_cmd_exec(params);
    }

    // Reports the JDLink version, while getVersion reports the JDConfig version; the two can
    // differ.
    public String Version() {
        return JDLink.getInstance().joylink2_get_version();
    }


    /**
     * 一键配网
     *
     * @param buff 传输数据
     * @param ack  ack信息
     * @return 配网结果
     */
    public int OneStepConfig(byte[] buff, int ack) {
        return JDLink.getInstance().joylink2_onestep_config(buff, ack);
    }

    /**
     * log开关，打开将打印log
     *
     * @param loglevel 日志等级
     */
    public void LogSwitch(int loglevel) {
        JDLink.getInstance().joylink2_log_switch(loglevel);
    }

    /**
     * 获取配网版本信息
     *
     * @return 返回版本信息
     */
    public String getVersion() {
        return JDConfig.getInstance().getVersion();
    }

    /**
     * 初始化
     *
     * @param type 厂商的子类别
     * @param uid  厂商的类别
     * @return 返回初始化之后的句柄地址
     */
    public long init(int type, int uid) {
        // The returned handle is the value that loop, startWifiConfig and release expect.
        return JDConfig.getInstance().init(type, uid);
    }

    /**
     * 释放资源
     *
     * @param handle 句柄
     */
    public void release(long handle) {
        JDConfig.getInstance().release(handle);
    }

    /**
     * loop 循环
     *
     * @param handle 句柄
     */
    public void loop(long handle) {
        JDConfig.getInstance().loop(handle);
    }

    /**
     * 发送数据包
     *
     * @param handle    句柄
     * @param ssid      wifi ssid
     * @param ssidLen   ssid数据包长度
     * @param pwd       pwd密码
     * @param pwdLen    pwd数据包长度
     * @param random    pin码
     * @param randomLen pin码数据包长度
     * @param cfgmac    mac值
     */
    public void startWifiConfig(long handle, String ssid, int ssidLen, String pwd, int pwdLen, String random, int randomLen, byte[] cfgmac) {
        // Each length is passed separately and forwarded unchanged; none is checked against its
        // string here.
        JDConfig.getInstance().startWifiConfig(handle, ssid, ssidLen, pwd, pwdLen, random, randomLen, cfgmac);
    }


    /**
     * 加密数据包
     *
     * @param clear 需要加密的明文字节数组
     * @param key   加密的密钥
     * @return 返回加密之后的密文字节数组
     */
    public byte[] aesEncode(byte[] clear, byte[] key) {
        // Takes the key explicitly. encode and decode below take none and use whatever key the
        // JDLinkBle instance holds.
        return JDLinkSoftAp.getInstance().aesEncode(clear, key);
    }

    /**
     * 解密数据包
     *
     * @param cipher 密文
     * @param key    密钥
     * @return 返回解密后的明文字节数组
     */
    public byte[] aesDecode(byte[] cipher, byte[] key) {
        return JDLinkSoftAp.getInstance().aesDecode(cipher, key);
    }


    /**
     * 使用椭圆曲线生成key
     *
     * @param keyInfo key的存储数据结构
     * @return 返回填充好key信息的数据结构
     */
    public EccKeyInfo uEccMakeKey(EccKeyInfo keyInfo) {
        return JDLinkSoftAp.getInstance().uEccMakeKey(keyInfo);
    }


    /**
     * 生成共享密钥
     *
     * @param privkey     私钥
     * @param publickey76 公钥
     * @return 返回secret
     */
    public byte[] secretKey(byte[] privkey, byte[] publickey76) {
        // The private key comes first here; sessionKey takes the public key first. Keep the
        // argument order.
        return JDLinkSoftAp.getInstance().secretKey(privkey, publickey76);
    }


    /**
     * 生成session共享密钥
     *
     * @param pubkey64 公钥
     * @param privkey  私钥
     * @return 返回session密钥数据
     */
    public byte[] sessionKey(byte[] pubkey64, byte[] privkey) {
        return JDLinkSoftAp.getInstance().sessionKey(pubkey64, privkey);
    }


    /**
     * 生成随机数
     *
     * @return 返回产生之后的字节数组
     */
    public byte[] random32() {
        return JDLinkSoftAp.getInstance().random32();
    }


    /**
     * 组crc包
     *
     * @param src 传入的参数
     * @return 返回的字节数组
     */
    public byte[] packCRCZoomIN(byte[] src) {
        // packCRCZoomIN and packCRCZoomOUT are a JDLinkSoftAp pair; packCRCZoomOUT reads the
        // format this one builds.
        return JDLinkSoftAp.getInstance().packCRCZoomIN(src);
    }

    /**
     * 组crc包格式的解码方法
     *
     * @param src 组包，传入的参数
     * @return 返回的解码之后的字节数组
     */
    public byte[] packCRCZoomOUT(byte[] src) {
        return JDLinkSoftAp.getInstance().packCRCZoomOUT(src);
    }


    /**
     * 计算包的crc值
     *
     * @param src 字节数组
     * @param len 字节数组的长度
     * @return 返回短整型数据值
     */
    public short packCRC(byte[] src, int len) {
        // len is forwarded as given and not compared with src.length.
        return JDLinkSoftAp.getInstance().packCRC(src, len);
    }


    /**
     * Ble JOYLINK 认证
     * @param userContext 上下文对象
     * @return 返回boolean类型的值，认证是否成功
     */
    public boolean authenticate(Context userContext) {
        return JDLinkBle.getInstance().authenticate(userContext);
    }

    /**
     * 初始化三方厂商的密钥信息
     *
     * @param localKey 本地key，客户端自己的密钥
     * @param remoteKey 远程的密钥，三方设备的密钥信息
     */
    public void initKey(String localKey, String remoteKey) {
        JDLinkBle.getInstance().initKey(localKey, remoteKey);
    }

    /**
     * 设置本地密钥
     *
     * @param localKey 本地密钥
     */
    public void setLocalKey(String localKey) {
        JDLinkBle.getInstance().setLocalKey(localKey);
    }


    /**
     * 对包加密
     *
     * @param buff 需要加密的数据
     * @return 返回加密之后的字节数据
     */
    public byte[] encode(byte[] buff) {
        // No key parameter; the result depends on the keys already held by JDLinkBle, for example
        // from initKey, setLocalKey or sharedSecret.
        return JDLinkBle.getInstance().encode(buff);
    }


    /**
     * 对包解密
     *
     * @param buff 需要解密的数据
     * @return 返回解密之后的数据字节数组
     */
    public byte[] decode(byte[] buff) {
        return JDLinkBle.getInstance().decode(buff);
    }

    /**
     * JDLinkBle 的SDK，测试方法
     */
    public byte[] testGetSecret() {
        return JDLinkBle.getInstance().testGetSecret();
    }


    /**
     * 获取JDLinkBle密钥协商的公钥
     *
     * @return 返回公钥
     */
    public byte[] getPublicKey() {
        return JDLinkBle.getInstance().getPublicKey();
    }

    /**
     * 计算JDLinkBle共享密钥
     *
     * @param pubkey 对方提供的公钥
     * @return 返回操作结果
     */
    public int sharedSecret(byte[] pubkey) {
        return JDLinkBle.getInstance().sharedSecret(pubkey);
    }


    // Holder class, so INSTANCE is only built when getInstance first touches it.
    private static final class InstanceHolder {
        private static final JDSmartConfig INSTANCE = new JDSmartConfig();
    }
}
