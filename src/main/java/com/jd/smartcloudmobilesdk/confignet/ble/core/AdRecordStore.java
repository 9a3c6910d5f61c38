/*
 * Splits a raw BLE advertisement into AdRecord entries of type and data. It is a static utility
 * with a private constructor; BleConfigTask.onScan uses it to find service UUID and manufacturer
 * records.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 广播数据解析
 */
public final class AdRecordStore {

    private AdRecordStore() {
    }

    /**
     * 把广播数据拆成记录：每条记录是 长度(1) 类型(1) 数据(长度-1)。
     * 长度为 0 表示后面是填充，结束解析；超出数组的记录丢弃。
     *
     * @param scanRecord 广播原始数据
     * @return 记录列表
     */
    public static Collection<AdRecord> parseScanRecord(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<>();
        // A null record yields an empty list rather than null.
        if (scanRecord == null) {
            return records;
        }
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            // For example, [02, 01, 06, 00] reads length 2 at index 0, giving type 0x01 and data
            // [06], and moves to index 3. There the length is 0, so parsing stops with one record.
            // A record whose length runs past the array end is dropped, along with everything
            // after it.
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            records.add(new AdRecord(type, data));
            index += 1 + length;
        }
        return records;
    }
}
