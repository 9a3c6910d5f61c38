/*
 * Runs a BLE provisioning session that writes Wi-Fi credentials to a device over GATT. Scan
 * results that carry the expected service UUID and manufacturer data are posted to scanCallback.
 * Devices handed to addDevices are queued and connected one at a time through the BleConnection,
 * whose events come back to the BleGattCallback overrides here. After service discovery the task
 * sends either the app public key or the SSID and password, then acts on the device's reassembled
 * response frames according to their operate type. Outgoing frames are written one packet at a
 * time, paced by write callbacks and handler messages on the main looper; the connecting and
 * sending flags, packets, packetIndex and the reassembly fields are the state shared by all these
 * paths.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.base;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jd.smart.jdlink.JDLinkBle;
import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;
import com.jd.smartcloudmobilesdk.confignet.ble.core.AdRecord;
import com.jd.smartcloudmobilesdk.confignet.ble.core.AdRecordStore;
import com.jd.smartcloudmobilesdk.confignet.ble.core.BleCharacteristic;
import com.jd.smartcloudmobilesdk.confignet.ble.core.BleConnection;
import com.jd.smartcloudmobilesdk.confignet.ble.core.BleGattCallback;
import com.jd.smartcloudmobilesdk.confignet.ble.core.BleGattService;
import com.jd.smartcloudmobilesdk.confignet.ble.core.BleService;
import com.jd.smartcloudmobilesdk.confignet.ble.core.BluetoothLeDevice;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class BleConfigTask  extends BleGattCallback{
    /**
     * Bound to the main looper in the constructor, so every posted message runs on the main
     * thread, including the calls into scanCallback and configCallback. If this field is set to
     * null, postMessage dispatches inline instead.
     */
    public Handler handler;
    public BleConnection currentConnection;
    private boolean connecting; // 是否正在连接
    /**
     * Devices waiting to be connected. It is filled by addDevices and drained one device at a time
     * by connectNextDevice.
     */
    public BlockingQueue<BleDevice> deviceQueue;
    /**
     * Holds the last address seen in any scan or GATT event. Writes, service lookups and
     * disconnects all use it, which is why onScan only updates it while no connection is pending.
     */
    public String deviceAddress;
    public String ssid;
    public String password;
    /**
     * Only the value 2 lets connectNextDevice start a connection and lets a successful credentials
     * acknowledgement send the follow-up packet.
     */
    public int configStep = 2;
    private BleCharacteristic writeCharacteristic;
    public BleConfigCallback configCallback;
    /**
     * Packets of the batch currently being written. packetIndex points at the next packet to write
     * and advances only on a successful write callback.
     */
    private List<byte[]> packets;
    private int packetIndex;
    private boolean sending; // 是否正在发送数据
    BleScanCallback scanCallback;
    /**
     * Reassembly state for incoming notification frames. The value -1 (null for frameData) means
     * no frame is in progress; a sequence-0 header sets these fields and an out-of-order fragment
     * resets them.
     */
    private int totalFrames = -1;
    private int frameSeq = -1;
    private int operateType = -1;
    private int dataLength = -1;
    private byte[] frameData = null;

    public BleConfigTask(BleConnection connection) {
        this.currentConnection = connection;
        this.deviceQueue = new LinkedBlockingQueue();
        this.handler = new MessageHandler(this, Looper.getMainLooper());
    }

    /**
     * Stops scanning and disconnects every GATT, then closes all of them and clears the map, so no
     * stale connection survives a failure or a disconnect.
     */
    public final void reset() {
        this.disconnect();
        if (this.currentConnection != null) {
            this.currentConnection.close();
        }
    }

    public final void disconnect() {
        if (this.currentConnection != null) {
            this.currentConnection.disconnect();
        }
    }

    /**
     * Does nothing when addr is null or there is no connection.
     */
    public final void disconnectDevice(String addr) {
        if (this.currentConnection != null && addr != null) {
            this.currentConnection.disconnect(addr);
        }
    }

    /**
     * 开始扫描蓝牙设备
     */
    public final void startScan() {
        if (this.currentConnection != null) {
            this.currentConnection.startScan();
        }
    }

    /**
     * 关闭连接：断开并释放所有GATT连接
     */
    public final void closeConnection(BleConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection.close();
        }
        // Clears both flags so that later calls to connectNextDevice and sendPackets can start
        // again.
        this.connecting = false;
        this.sending = false;
    }

    /**
     * Null devices are ignored and a missing queue is recreated. The queue is an unbounded
     * LinkedBlockingQueue, so offer always succeeds.
     */
    private synchronized void enqueueDevice(BleDevice device) {
        if (device == null) {
            return;
        }
        if (this.deviceQueue == null) {
            this.deviceQueue = new LinkedBlockingQueue();
        }
        this.deviceQueue.offer(device);
    }

    public final synchronized void addDevices(List<BleDevice> devices) {
        if (devices == null || devices.isEmpty()) {
            return;
        }

        for (BleDevice device : devices) {
            this.enqueueDevice(device);
        }
    }

    private synchronized int queueSize() {
        return this.deviceQueue == null ? 0 : this.deviceQueue.size();
    }

    public final void connectNextDevice() {
        // Allows one connection attempt at a time. Nothing happens while a connect is pending,
        // when configStep is not 2, or when the queue is empty.
        if (!this.connecting &&  this.configStep == 2 && this.queueSize() > 0) {
            this.connect((BleDevice)this.deviceQueue.poll());
        }

    }

    public final void connect(BleDevice device) {
        if (device == null) {
            return;
        }
        // Drops any current link before connecting, which also stops scanning, so that only the
        // new device holds a GATT.
        this.disconnect();
        this.disconnectDevice(this.deviceAddress);
        BleConfigTask session = this;
        if (session.currentConnection != null && device != null) {
            session.connecting = true;
            // Replaces any earlier connect timeout. If nothing cancels it within 20 s, message 4
            // clears connecting and moves on to the next queued device.
            session.cancelMessages(4);
            // connection timeout
            session.postMessage(session.obtainMessage(4, (Object)null), 20000L);
            if (session.currentConnection.connect(device.getAddress())) {
                new StringBuilder("正在请求连接: ").append(device.getAddress());
                session.postDebugLog("正在请求连接：" + device.getAddress());
                // Stores the device's security value, floored at 0, for onServicesDiscovered,
                // where the value 2 selects the key-exchange path. For example, security -1 stores
                // 0 and security 2 stores 2.
                RetryCounter counter = RetryCounter.InstanceHolder.INSTANCE;
                int security = device.getSecurity();
                if (security <= 0) {
                    counter.value = 0;
                } else {
                    counter.value = security;
                }
            } else {
                new StringBuilder("请求连接失败：").append(device.getAddress());
                session.postDebugLog("请求连接失败：" + device.getAddress());
                // On a failed request the link is torn down and the next queued device is tried at
                // once. This repeats until a request succeeds or the queue is empty.
                session.reset();
                session.disconnectDevice(device.getAddress());
                session.connecting = false;
                session.cancelMessages(4);
                session.connectNextDevice();
            }
        }

    }

    @Override
    public final void onScan(BluetoothDevice device, int rssi, byte[] record) {
        super.onScan(device, rssi, record);
        BleConfigTask session = this;
        if (!session.connecting) {
            // 连接中的设备地址不被扫描到的其他设备替换
            session.deviceAddress = device.getAddress();
        }
        long time = System.currentTimeMillis();
        // The raw advertisement is split into length-type-data records by
        // AdRecordStore.parseScanRecord.
        Collection adElements = AdRecordStore.parseScanRecord((new BluetoothLeDevice(device, rssi, record, time)).scanRecord.rawData);
        Collection adRecords = Collections.unmodifiableCollection(adElements);
        if (adRecords.size() > 0) {
            boolean hasServiceUuid = false;
            byte[] manufacturerData = null;
            Iterator iter = adRecords.iterator();
            while (iter.hasNext()) {
                AdRecord ad = (AdRecord) iter.next();
                int type = ad.type;
                // In the Bluetooth advertising format, type 3 records carry a service UUID list
                // and type 255 records carry manufacturer data. When several records of one type
                // appear, the last one decides.
                if (type == 3) {
                    hasServiceUuid = BleUuids.isServiceUuid(ad.data);
                }
                if (type == 255) {
                    manufacturerData = ad.data;
                }
            }
            // Devices without the expected service UUID, or with fewer than 14 bytes of
            // manufacturer data, are ignored.
            if (!hasServiceUuid || manufacturerData == null || manufacturerData.length < 14) {
                return;
            }
            final BleDevice newDevice = new BleDevice(device, manufacturerData);
            // Only chip type 1 is reported, and it goes through message 5 so that scanCallback
            // runs on the handler thread. The device is not queued here.
            if (newDevice.getChipType() == 1) {
                session.postMessage(session.obtainMessage(5, new Object[]{newDevice}), 0L);
            }
        }
        return;
    }

    @Override
    public final void onConnected(BluetoothDevice device) {
        super.onConnected(device);
        BluetoothDevice dev = device;
        BleConfigTask self = this;
        new StringBuilder("onConnected address = ").append(dev.getAddress());
        self.postDebugLog("onConnected address = " + dev.getAddress());
        self.deviceAddress = dev.getAddress();
    }

    @Override
    public final void onDisconnected(BluetoothDevice device) {
        super.onDisconnected(device);
        BluetoothDevice dev = device;
        BleConfigTask self = this;
        new StringBuilder("onDisConnected address = ").append(dev.getAddress());
        self.postDebugLog("onDisConnected address = " + dev.getAddress());
        self.deviceAddress = dev.getAddress();
        // A disconnect of any one device tears down and closes every GATT in the connection.
        self.reset();
    }

    @Override
    public final void onServicesDiscovered(BluetoothDevice device) {
        super.onServicesDiscovered(device);
        new StringBuilder("onServicesDiscovered address = ").append(device.getAddress());
        this.postDebugLog("onServicesDiscovered address = " + device.getAddress());
        this.deviceAddress = device.getAddress();
        BluetoothDevice dev = device;
        BleConfigTask self = this;


        UUID serviceId = BleUuids.SERVICE_UUID;
        // The service lookup, the notification enable and all later writes are keyed by this
        // device's address in the connection's GATT map.
        BleGattService service = self.currentConnection.getService(dev.getAddress(), serviceId);
        if (service == null) {
            new ClassCastException("ble gatt service is empty");
            return;
        }
        UUID notifyCharId = BleUuids.NOTIFY_UUID;
        BleCharacteristic notifyCharacteristic = service.getCharacteristic(notifyCharId);
        if (notifyCharacteristic != null) {
            // Notifications are enabled before anything is sent, because the device's replies
            // arrive only through onCharacteristicChanged.
            self.currentConnection.enableNotification(dev.getAddress(), notifyCharacteristic);
        }

        UUID writeCharId = BleUuids.WRITE_UUID;
        self.writeCharacteristic = service.getCharacteristic(writeCharId);
        if (self.writeCharacteristic == null) {
            new ClassCastException("ble write character is empty");
            return;
        }

        byte[] appPubKey;
        // Security level 2, set in connect, starts with a key exchange: the app public key goes
        // out as tag 65273 with operate type 3, and the credentials are sent only after the type
        // 17 reply. Any other level sends the credentials straight away.
        boolean isEncrypted = RetryCounter.InstanceHolder.INSTANCE.value == 2;

        if (isEncrypted) {
            appPubKey = JDLinkBle.getInstance().getPublicKey();
            if (appPubKey != null) {
                new StringBuilder("发送 appPubKey = ").append(BleByteUtils.bytesToHexUpper(appPubKey));
                // The encrypt argument is 0 for this packet, whatever the stored security level
                // is.
                self.sendPacket(0, 3, new BleTLV((int)65273, appPubKey));
            }
        } else {
            int encrypt = RetryCounter.InstanceHolder.INSTANCE.getValue();
            self.sendWifiCredentials(encrypt);
            return;
        }

        return;
    }

    /**
     * Builds one frame: security byte 0, operate type byte, 2-byte little-endian TLV length, then
     * the TLV (2-byte tag, 1-byte length, value), then a trailing 2-byte little-endian count of
     * all preceding bytes. For a 3-byte value with a length field of 3, the TLV is 6 bytes and the
     * frame before the trailer is 1+1+2+6 = 10 bytes. The trailer is therefore 0A 00, and 12 bytes
     * are passed to splitIntoPackets.
     */
    private void sendPacket(int encrypt, int operateType, BleTLV tlv) {
        byte[] tlvBytes = new byte[0];

        byte[] tag = BleByteUtils.intToBytes(tlv.getTag(), 2, ByteOrder.LITTLE_ENDIAN);
        tlvBytes = BleByteUtils.concatBytes(tlvBytes, tag);

        byte[] len = BleByteUtils.intToBytes(tlv.getLength(), 1, ByteOrder.LITTLE_ENDIAN);
        tlvBytes = BleByteUtils.concatBytes(tlvBytes, len);

        byte[] value = tlv.getValue();
        tlvBytes = BleByteUtils.concatBytes(tlvBytes, value);

        byte[] tlvLen = BleByteUtils.intToBytes(tlvBytes.length, 2, ByteOrder.LITTLE_ENDIAN);
        byte[] result = BleByteUtils.concatBytes(tlvLen, tlvBytes);

        byte[] operateByte = BleByteUtils.intToBytes(operateType, 1, ByteOrder.LITTLE_ENDIAN);
        result = BleByteUtils.concatBytes(operateByte, result);

        // The security-control byte is always 0 here; the encrypt argument only reaches
        // splitIntoPackets.
        byte[] secCtrl = BleByteUtils.intToBytes(0, 1, ByteOrder.LITTLE_ENDIAN);
        result = BleByteUtils.concatBytes(secCtrl, result);

        // Appended after the frame rather than prepended, and it counts only the bytes before it.
        byte[] dataLenBytes = BleByteUtils.intToBytes(result.length, 2, ByteOrder.LITTLE_ENDIAN);
        result = BleByteUtils.concatBytes(result, dataLenBytes);
        List packets = BleTlvUtils.splitIntoPackets(encrypt, result);
        this.sendPackets(packets);
    }

    /**
     * Sends the SSID and the password as two TLVs (tags 65271 and 65270) in one encoded block. A
     * null value becomes an empty array, and each value is encoded with the platform default
     * charset and then byte-reversed, so "ab" is sent as the bytes of "ba".
     */
    private void sendWifiCredentials(int encrypt) {
        List list = new ArrayList();
        byte[] bytes;
        String s = this.ssid;
        if (s != null) {
            bytes = s.getBytes();
        } else {
            s = "";
            bytes = s.getBytes();
        }

        bytes = BleByteUtils.reverseBytes(bytes);
        list.add(new BleTLV((int)65271, bytes));
        s = this.password;
        if (s != null) {
            bytes = s.getBytes();
        } else {
            s = "";
            bytes = s.getBytes();
        }

        bytes = BleByteUtils.reverseBytes(bytes);
        list.add(new BleTLV((int)65270, bytes));
        byte[] encoded = BleTlvUtils.encodeTlvs(list);
        List packets = BleTlvUtils.splitIntoPackets(encrypt, encoded);
        this.sendPackets(packets);
    }

    /**
     * A new batch starts at index 0 and is kicked off by message 1, so its first write happens on
     * the handler thread.
     */
    private void sendPackets(List<byte[]> packets) {
        if (packets != null) {
            if (!packets.isEmpty()) {
                if (this.sending) {
                    // the frame being written goes out first, this one after it
                    this.packets.addAll(packets);
                    return;
                }
                this.packets = packets;
                this.sending = true;
                this.packetIndex = 0;
                // Clears a write timeout left over from an earlier batch so that it cannot end
                // this batch.
                this.cancelMessages(3);
                Message msg = this.obtainMessage(1, null);
                this.postMessage(msg, 0L);
            }
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothDevice device, byte[] value) {
        super.onCharacteristicWrite(device, value);
        BluetoothDevice dev = device;
        BleConfigTask self = this;
        new StringBuilder("onCharacteristicWrite address = ").append(dev.getAddress());
        self.deviceAddress = dev.getAddress();
        // BleConnection reports only successful writes, so each confirmed write moves to the next
        // packet and cancels the 500 ms write timeout. A failed write leaves the timeout to end
        // the batch.
        if (self.sending) {
            self.packetIndex++;
            self.cancelMessages(3);
            Message msg = self.obtainMessage(1, null);
            self.postMessage(msg, 0L);
        }

    }

    @Override
    public final void onCharacteristicChanged(BluetoothDevice device, byte[] value) {
        super.onCharacteristicChanged(device, value);
        BluetoothDevice dev = device;
        BleConfigTask self = this;
        new StringBuilder("onCharacteristicChanged address = ").append(dev.getAddress());
        self.deviceAddress = dev.getAddress();
        // Notifications shorter than 5 bytes are dropped before decoding.
        if (value != null && value.length >= 5) {
            RetryCounter counter = RetryCounter.InstanceHolder.INSTANCE;

            byte[] decoded = value;
            if (value != null) {
                decoded = JDSmartConfig.getInstance().decode(decoded);
            }

            byte[] data = decoded;
            byte[] frame;

            if (decoded != null && data.length != 0) {
                new StringBuilder("接收蓝牙数据：").append(BleByteUtils.bytesToHexUpper(data));

                self.postDebugLog("接收蓝牙数据：" + BleByteUtils.bytesToHexUpper(data));
                if (data.length < 2) {
                    return;
                }
                // Byte 1 is the frame sequence number. Sequence 0 opens a frame: byte 0 is the
                // frame count, byte 5 the operate type, bytes 6–7 the little-endian data length,
                // and the rest is payload. A later fragment must be exactly one higher than the
                // previous one, and its payload starts at byte 4; anything else discards the
                // partial frame.
                int cur = data[1] & 255;
                if (cur == 0 && data.length >= 8) {
                    self.frameSeq = cur;
                    self.totalFrames = data[0] & 255;
                    self.operateType = data[5] & 255;
                    self.dataLength = BleByteUtils.bytesToInt(Arrays.copyOfRange(data, 6, 8), ByteOrder.LITTLE_ENDIAN);
                    frame = Arrays.copyOfRange(data, 8, data.length);
                    self.frameData = frame;
                } else if (cur != 0 && cur == self.frameSeq + 1 && data.length >= 4) {
                    self.frameSeq = cur;
                    frame = Arrays.copyOfRange(data, 4, data.length);
                    self.frameData = BleByteUtils.concatBytes(self.frameData, frame);
                } else {
                    self.totalFrames = -1;
                    self.frameSeq = -1;
                    self.operateType = -1;
                    self.dataLength = -1;
                    self.frameData = null;
                }

                // last frame received, handle the assembled response
                if (cur == self.totalFrames - 1) {
                    self.handleResponse(self.frameData, self.operateType, self.dataLength);
                }

            }
        }
    }

    /**
     * Parses the assembled payload into TLVs using the announced length, then acts by operate
     * type. Type 17 completes the key exchange, type 19 handles acknowledgements and the
     * disconnect reply, and types 22 and 23 report Wi-Fi status; other types are ignored.
     */
    private void handleResponse(byte[] value, int operateType, int length) {
        if (value != null && value.length != 0) {
            new StringBuilder("operateType = ").append(operateType).append(" value = ").append(BleByteUtils.bytesToHexUpper(value));
            BleConfigTask self = this;
            List tlvs = BleTlvUtils.parseTlvs(length, value);
            if (operateType == 17) {
                Iterator tlvIterator = tlvs.iterator();

                while (tlvIterator.hasNext()) {
                    BleTLV tlv = (BleTLV)tlvIterator.next();
                    // Only the first tag 65272 is used. Its value goes to sharedSecret before the
                    // credentials are sent, so the credentials always follow that call.
                    if (tlv.getTag() != 65272) {
                        continue;
                    }

                    byte[] devPubKey;
                    if ((devPubKey = tlv.getValue()) == null) {
                        return;
                    }

                    new StringBuilder("devPubKey = ").append(BleByteUtils.bytesToHexUpper(devPubKey));
                    JDLinkBle.getInstance().sharedSecret(devPubKey);
                    int encrypt = RetryCounter.InstanceHolder.INSTANCE.getValue();
                    self.sendWifiCredentials(encrypt);
                    return;
                }

                return;
            }

            Iterator it;
            BleTLV tlv;
            byte[] bytes;
            int result;
            int encrypt;
            if (operateType == 19) {
                it = tlvs.iterator();

                while (it.hasNext()) {
                    tlv = (BleTLV)it.next();
                    // Tag 65273 is answered with operate type 1 and an empty tag 65272, and the
                    // rest of the list is skipped.
                    if (tlv.getTag() == 65273) {
                        self.sendPacket(0, 1, new BleTLV((int)65272, 0, new byte[0]));
                        return;
                    }

                    if (tlv.getTag() != 65271 && tlv.getTag() != 65270) {
                        // For tag 65266 the link is always torn down. Only result 0 also clears
                        // the connect timeout and moves on to the next queued device.
                        if (tlv.getTag() == 65266) {
                            bytes = tlv.getValue();
                            result = BleByteUtils.bytesToInt(bytes, ByteOrder.LITTLE_ENDIAN);
                            new StringBuilder("收到BLE断开连接响应:tag = ").append(tlv.getTag()).append(" value = ").append(result);
                            self.reset();
                            self.disconnectDevice(self.deviceAddress);
                            if (result == 0) {
                                self.connecting = false;
                                self.cancelMessages(4);
                                self.connectNextDevice();
                                return;
                            }
                        }
                        continue;
                    }

                    bytes = tlv.getValue();
                    result = BleByteUtils.bytesToInt(bytes, ByteOrder.LITTLE_ENDIAN);
                    new StringBuilder("收到写入WiFi信息响应:tag = ").append(tlv.getTag()).append(" value = ").append(result);
                    // For tags 65271 and 65270, a nonzero result skips to the next TLV. The first
                    // zero result sends tag 65266 value 1 with operate type 3 when configStep is
                    // 2, and otherwise ends processing.
                    if (result != 0) {
                        continue;
                    }

                    if (configStep == 2) {
                        encrypt = RetryCounter.InstanceHolder.INSTANCE.getValue();
                        self.sendPacket(encrypt, 3, new BleTLV((int)65266, new byte[]{1}));
                        return;
                    }
                    break;
                }

                return;
            }

            if (operateType == 22 || operateType == 23) {
                it = tlvs.iterator();

                // Finds the first tag 65265. Its little-endian value is the status passed, with
                // the current device address, to configCallback.onWiFiStatus through message 6.
                do {
                    if (!it.hasNext()) {
                        return;
                    }

                    tlv = (BleTLV)it.next();
                } while(tlv.getTag() != 65265);

                bytes = tlv.getValue();
                result = BleByteUtils.bytesToInt(bytes, ByteOrder.LITTLE_ENDIAN);

                new StringBuilder("tag = ").append(tlv.getTag()).append(" wifiStatus = ").append(result);

                String addr = self.deviceAddress;
                Object[] params = new Object[]{addr, Integer.valueOf(result)};
                Message msg = self.obtainMessage(6, params);
                self.postMessage(msg, 0L);
                // Type 23 is answered with operate type 7 and tag 65265 value 0. A status of 2
                // additionally sends tag 65266 value 2 with operate type 3.
                if (operateType == 23) {
                    encrypt = RetryCounter.InstanceHolder.INSTANCE.getValue();
                    self.sendPacket(encrypt, 7, new BleTLV((int)65265, new byte[]{0}));
                }

                if (result == 2) {
                    encrypt = RetryCounter.InstanceHolder.INSTANCE.getValue();
                    self.sendPacket(encrypt, 3, new BleTLV((int)65266, new byte[]{2}));
                    return;
                }
            }
        }
    }

    @Override
    public final void onBleNotSupported() {
        super.onBleNotSupported();
        new ClassCastException("not supported ble");
    }

    @Override
    public final void onNoBluetoothAdapter() {
        super.onNoBluetoothAdapter();
        new ClassCastException("no bluetooth adapter");
    }

    /**
     * Debug lines reach configCallback.onDebugLog through message 7 on the handler thread.
     */
    private void postDebugLog(String message) {
        Message msg = this.obtainMessage(7, new Object[]{message});
        this.postMessage(msg, 0L);
    }

    private Message obtainMessage(int what, Object obj) {
        return Message.obtain(this.handler, what, obj);
    }

    private void cancelMessages(int what) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeMessages(what);
        }

    }

    /**
     * With no handler the message is handled inline and the delay is ignored. On an interrupted
     * thread the message is not sent at all.
     */
    private void postMessage(Message msg, long delay) {
        if (this.handler == null) {
            this.dispatchMessage(msg);
        } else {
            if (!Thread.currentThread().isInterrupted()) {
                this.handler.sendMessageDelayed(msg, delay);
            }

        }
         return;
    }

    /**
     * Message codes: 1 writes the packet at packetIndex, 2 marks the batch done, 3 ends a batch on
     * write timeout, 4 ends a connect attempt, 5 delivers a scan result, 6 a Wi-Fi status and 7 a
     * debug line.
     */
    final void dispatchMessage(Message msg) {
        BleConfigTask self = this;
        byte[] packet;
        Message next;
        switch(msg.what) {
            case 1:
                if (self.packetIndex < self.packets.size()) {
                    packet = self.packets.get(self.packetIndex);
                    // If service discovery did not set the write characteristic, it is looked up
                    // again using the current deviceAddress.
                    if (self.writeCharacteristic == null && self.currentConnection != null) {
                        UUID writeCharId = BleUuids.WRITE_UUID;
                        UUID serviceId = BleUuids.SERVICE_UUID;
                        BleGattService service = self.currentConnection.getService(self.deviceAddress, serviceId);

                        if (service != null) {
                            self.writeCharacteristic = service.getCharacteristic(writeCharId);
                        }
                    }

                    if (self.writeCharacteristic != null && self.currentConnection != null) {
                        RetryCounter counter = RetryCounter.InstanceHolder.INSTANCE;
                        byte[] encoded = packet;
                        if (packet != null) {
                            encoded = JDSmartConfig.getInstance().encode(encoded);
                        }
                        packet = encoded;
                        if (encoded != null && packet.length != 0) {
                            new StringBuilder("发送蓝牙数据：").append(BleByteUtils.bytesToHexUpper(packet));

                            self.postDebugLog("发送蓝牙数据：" + BleByteUtils.bytesToHexUpper(packet));
                            BleCharacteristic bleCharacteristic = self.writeCharacteristic;
                            byte[] value = packet;
                            // The packet is stored on the Android characteristic. The empty string
                            // then tells BleConnection.writeCharacteristic to send that stored
                            // value.
                            if (bleCharacteristic.sdk == BleService.BleSDK.ANDROID) {
                                bleCharacteristic.characteristic.setValue(value);
                            }

                            self.currentConnection.writeCharacteristic(self.deviceAddress, self.writeCharacteristic, "");
                        }
                    }

                    // write timeout
                    next = self.obtainMessage(3, null);
                    self.postMessage(next, 500L);
                    return;
                }

                // An index one past the last packet means every write was confirmed, so message 2
                // ends the batch and the next sendPackets call starts a new one.
                if (self.packetIndex == self.packets.size()) {
                    next = self.obtainMessage(2, null);
                    self.postMessage(next, 0L);
                    return;
                }
                break;
            case 2:
                self.sending = false;
                return;
            case 3:
                self.sending = false;
                return;
            case 4:
                // Lets connectNextDevice proceed, and connect then disconnects the current device
                // before trying the next one.
                self.connecting = false;
                self.connectNextDevice();
                return;
            case 5:
                Object[] scanArgs = (Object[])msg.obj;
                if (scanArgs != null && scanArgs.length == 1) {
                    if (self.scanCallback != null) {
                        self.scanCallback.onScanResult((BleDevice)scanArgs[0]);
                        break;
                    }
                }
                break;
            case 6:
                Object[] param = (Object[])msg.obj;
                if (param != null && param.length == 2) {
                    if (self.configCallback != null) {
                        self.configCallback.onWiFiStatus((String)param[0], (Integer)param[1]);
                        break;
                    }
                }
                break;
            case 7:
                Object[] logArgs = (Object[])msg.obj;
                if (logArgs != null && logArgs.length == 1) {
                    if (self.configCallback != null) {
                        self.configCallback.onDebugLog((String)logArgs[0]);
                    }
                }
                break;
        }
    }

    /**
     * Forwards each message to the owning task's dispatchMessage on the looper passed in.
     */
    private static final class MessageHandler extends Handler {
        private final BleConfigTask owner;
        MessageHandler(BleConfigTask owner, Looper looper) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public final void handleMessage(Message msg) {
            BleConfigTask session = this.owner;
            if (session != null) {
                session.dispatchMessage(msg);
            }
        }
    }
}
