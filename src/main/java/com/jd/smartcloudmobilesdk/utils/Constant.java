/*
 * Process-wide settings and shared key names: SERVER_ADDRESS holds one of the SERVER_* codes to
 * pick the backend, and the KEY_* strings fix the names used for token, feed, device and product
 * fields.
 */
package com.jd.smartcloudmobilesdk.utils;

public class Constant {
    public static boolean IS_INNER = false;
    //选择的服务器代号
    public static int SERVER_ADDRESS=0;
    public static final int SERVER_ONLINE=0;
    public static final int SERVER_BOX=1;
    public static final int SERVER_107=2;

    public static final String	KEY_TOKEN="token";
    public static final String	KEY_FEED_ID="feed_id";
    public static final String	KEY_DEVICE_ID="device_id";
    public static final String	KEY_PRODUCT_UUID="product_uuid";
    public static final String KEY_DEVICE_MAC = "device_mac";
    public static final String KEY_DEVICE_TYPE="device_type";
}
