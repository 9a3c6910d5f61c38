/*
 * Holds one advertising record's type (0–255) and data bytes, as produced by
 * AdRecordStore.parseScanRecord.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.core;

/**
 * 广播数据中的一条记录（AD structure）：类型和数据
 */
public class AdRecord {
    public final int type;
    public final byte[] data;

    public AdRecord(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
