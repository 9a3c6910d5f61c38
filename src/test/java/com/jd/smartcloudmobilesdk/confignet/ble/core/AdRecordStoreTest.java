/*
 * Checks that AdRecordStore.parseScanRecord reads a scan record as a run of records, each led by a
 * length byte that counts its type byte plus its data. Parsing stops at a zero length or at a
 * record that runs past the end of the array.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdRecordStoreTest {

    @Test
    public void splitsRecordsAndStopsAtPaddingOrCutRecord() {
        byte[] record = {2, 0x01, 0x06, 3, 0x03, 0x70, (byte) 0xFE, 0, 0, 0};
        List<AdRecord> records = new ArrayList<>(AdRecordStore.parseScanRecord(record));
        assertEquals(2, records.size());
        assertEquals(0x01, records.get(0).type);
        assertArrayEquals(new byte[]{0x06}, records.get(0).data);
        assertEquals(0x03, records.get(1).type);
        assertArrayEquals(new byte[]{0x70, (byte) 0xFE}, records.get(1).data);

        // The second record claims 15 bytes but only 4 follow it, so only the first record is
        // returned.
        byte[] cut = {2, 0x01, 0x06, 15, (byte) 0xFF, 1, 2, 3};
        assertEquals(1, AdRecordStore.parseScanRecord(cut).size());
    }
}
