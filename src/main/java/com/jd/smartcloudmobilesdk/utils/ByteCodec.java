package com.jd.smartcloudmobilesdk.utils;

import android.util.Base64;

/** Base64 解码（二维码内容与保存的 access key） */
public final class ByteCodec {

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
