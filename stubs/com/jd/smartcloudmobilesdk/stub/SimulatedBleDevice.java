// Stand-in for a BLE Wi-Fi configuration device on the air, through Robolectric's Bluetooth shadows
// (ShadowBluetoothLeScanner, ShadowBluetoothDevice, ShadowBluetoothGatt). It advertises the FE70
// service with 14 bytes of maker data (product uuid, mac, security/version, Wi-Fi status/chip type),
// offers the FE70 service (FE71 write, FE72 notify) to a GATT client, and answers the written packets:
// the public-key exchange when its security is 2, the SSID/password write result, the Wi-Fi status
// report (it joins a network only when the SSID and password match one of its access points) and
// the request to end the BLE session. Replies go out as notifications on the main looper, AIR_MILLIS later.
// It keeps the operate type of each whole frame it reads.
package com.jd.smartcloudmobilesdk.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jd.smart.jdlink.BleCrypto;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SimulatedBleDevice {

    static final UUID SERVICE = UUID.fromString("0000fe70-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fe71-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fe72-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // operate types and TLV tags of the exchange
    static final int OP_WRITE = 3, OP_KEY = 17, OP_RESULT = 19, OP_STATUS_ACK = 23;
    static final int TAG_APP_KEY = 0xFEF9, TAG_DEVICE_KEY = 0xFEF8, TAG_SSID = 0xFEF7, TAG_PASSWORD = 0xFEF6,
            TAG_SESSION = 0xFEF2, TAG_WIFI_STATUS = 0xFEF1;
    /** Wi-Fi status: 0 not configured, 1 joining, 2 joined, 3 wrong SSID or password */
    public static final int WIFI_JOINED = 2, WIFI_FAILED = 3;
    /** how long joining a network takes */
    static final long JOIN_MILLIS = 500;
    /** the time an answer takes over the air */
    static final long AIR_MILLIS = 20;

    public final String address;
    private final String productUuid;
    private final byte[] mac;
    private final int security;
    private final int chipType;
    private final Map<String, String> accessPoints = new HashMap<>();
    private final Handler air = new Handler(Looper.getMainLooper());

    private int wifiStatus;
    private String joinedSsid;
    private int connections;
    private final List<Integer> operations = new ArrayList<>();

    // the current GATT session
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean notifying;
    private byte[] key;
    private ByteArrayOutputStream frame;

    /**
     * @param productUuid 6 ASCII characters
     * @param mac         12 hex digits
     * @param security    2: the app and the device agree a key first and encrypt the rest
     * @param chipType    1 for the Wi-Fi chip the SDK configures
     */
    public SimulatedBleDevice(String address, String productUuid, String mac, int security, int chipType) {
        this.address = address;
        this.productUuid = productUuid;
        this.mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            this.mac[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
        }
        this.security = security;
        this.chipType = chipType;
        ShadowBluetoothDevice shadow = Shadow.extract(remoteDevice(address));
        shadow.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** an access point in the device's reach */
    public SimulatedBleDevice addAccessPoint(String ssid, String password) {
        accessPoints.put(ssid, password);
        return this;
    }

    public String getJoinedSsid() {
        return joinedSsid;
    }

    public int getWifiStatus() {
        return wifiStatus;
    }

    public int getConnections() {
        return connections;
    }

    /** the operate type of each whole frame the device has read, oldest first */
    public List<Integer> getOperations() {
        return operations;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private static BluetoothDevice remoteDevice(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** the advertising data: flags, the 16-bit service FE70 and the 14 bytes of maker data */
    public byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x70, (byte) 0xFE, 15, (byte) 0xFF}, 0, 9);
        byte[] uuid = Arrays.copyOf(productUuid.getBytes(StandardCharsets.US_ASCII), 6);
        for (int i = 5; i >= 0; i--) {
            out.write(uuid[i]);
        }
        for (int i = 5; i >= 0; i--) {
            out.write(mac[i]);
        }
        out.write((1 << 4) | security);       // version 1, security
        out.write((chipType << 4) | wifiStatus);
        return out.toByteArray();
    }

    /** one advertising event */
    public void advertise() {
        advertise(address, advertisingData());
    }

    /** one advertising event of any device, heard by the scans running now */
    public static void advertise(String address, byte[] data) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return; // Bluetooth is off
        }
        ScanResult result = new ScanResult(remoteDevice(address), ScanRecord.parseFromBytes(data), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        for (ScanCallback callback : new ArrayList<>(shadow.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), shadow));
        air.postDelayed(() -> {
            if (!shadow.isClosed()) {
                gatt = newGatt;
                notifyCharacteristic = notify;
                notifying = false;
                key = null;
                frame = null;
                connections++;
                shadow.notifyConnection(address);
            }
        }, AIR_MILLIS);
    }

    /** The radio link: passes the events to the app's callback and hands the writes to the device. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final ShadowBluetoothGatt shadow;

        Link(BluetoothGattCallback app, ShadowBluetoothGatt shadow) {
            this.app = app;
            this.shadow = shadow;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
            }
            if (!shadow.isClosed()) {
                app.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(g, characteristic, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            if (g == gatt && WRITE.equals(characteristic.getUuid())) {
                receive(packet);
            }
        }
    }

    /** one written packet: total(1) index(1) security(1) 0(1) then 16 bytes of the frame */
    private void receive(byte[] encoded) {
        byte[] packet = BleCrypto.crypt(false, key, encoded);
        if (packet.length < 4) {
            return;
        }
        int total = packet[0] & 0xFF;
        int index = packet[1] & 0xFF;
        if (index == 0) {
            frame = new ByteArrayOutputStream();
        }
        if (frame == null) {
            return;
        }
        frame.write(packet, 4, packet.length - 4);
        if (index == total - 1) {
            byte[] data = frame.toByteArray();
            frame = null;
            handleFrame(data);
        }
    }

    /** frame: secCtl(1) operateType(1) tlvLength(2, LE) TLVs: tag(2, LE) length(1) value */
    private void handleFrame(byte[] data) {
        if (data.length < 4) {
            return;
        }
        int op = data[1] & 0xFF;
        operations.add(op);
        int end = Math.min(data.length, 4 + ((data[2] & 0xFF) | (data[3] & 0xFF) << 8));
        Map<Integer, byte[]> tlvs = new LinkedHashMap<>();
        for (int i = 4; i + 3 <= end; ) {
            int tag = (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8;
            int length = data[i + 2] & 0xFF;
            tlvs.put(tag, Arrays.copyOfRange(data, i + 3, Math.min(end, i + 3 + length)));
            i += 3 + length;
        }
        if (op != OP_WRITE) {
            return;
        }
        if (tlvs.containsKey(TAG_APP_KEY) && security == BleCrypto.SECURITY_ECDH) {
            KeyPair keyPair = BleCrypto.newKeyPair();
            byte[] secret = BleCrypto.sharedSecret(keyPair.getPrivate(), tlvs.get(TAG_APP_KEY));
            // the device's key goes out in clear; the key is used from the next packet on
            send(OP_KEY, tag(TAG_DEVICE_KEY, BleCrypto.rawPublicKey(keyPair.getPublic())));
            key = secret == null ? null : BleCrypto.sessionKey(secret);
        } else if (tlvs.containsKey(TAG_SSID) && tlvs.containsKey(TAG_PASSWORD)) {
            String ssid = reversedString(tlvs.get(TAG_SSID));
            String password = reversedString(tlvs.get(TAG_PASSWORD));
            int ssidResult = ssid.isEmpty() ? 1 : 0;
            send(OP_RESULT, concat(tag(TAG_SSID, new byte[]{(byte) ssidResult}), tag(TAG_PASSWORD, new byte[]{0})));
            if (ssidResult == 0) {
                join(ssid, password);
            }
        } else if (tlvs.containsKey(TAG_SESSION)) {
            // the app ends the BLE session; it disconnects after this answer
            send(OP_RESULT, tag(TAG_SESSION, new byte[]{0}));
        }
    }

    private void join(String ssid, String password) {
        wifiStatus = 1;
        final BluetoothGatt session = gatt;
        air.postDelayed(() -> {
            boolean ok = password.equals(accessPoints.get(ssid));
            wifiStatus = ok ? WIFI_JOINED : WIFI_FAILED;
            joinedSsid = ok ? ssid : null;
            if (gatt == session) {
                send(OP_STATUS_ACK, tag(TAG_WIFI_STATUS, new byte[]{(byte) wifiStatus}));
            }
        }, JOIN_MILLIS);
    }

    private static String reversedString(byte[] value) {
        byte[] bytes = value.clone();
        for (int i = 0; i < bytes.length / 2; i++) {
            byte b = bytes[i];
            bytes[i] = bytes[bytes.length - 1 - i];
            bytes[bytes.length - 1 - i] = b;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] tag(int tag, byte[] value) {
        byte[] out = new byte[3 + value.length];
        out[0] = (byte) tag;
        out[1] = (byte) (tag >> 8);
        out[2] = (byte) value.length;
        System.arraycopy(value, 0, out, 3, value.length);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** notifies one frame, split into 20-byte packets, encrypted when a key is agreed */
    private void send(int op, byte[] tlvs) {
        byte[] head = {0, (byte) op, (byte) tlvs.length, (byte) (tlvs.length >> 8)};
        byte[] body = concat(head, tlvs);
        byte[] data = concat(body, new byte[]{(byte) body.length, (byte) (body.length >> 8)});
        int total = (data.length + 15) / 16;
        int sec = key != null ? BleCrypto.SECURITY_ECDH : 0;
        final BluetoothGatt session = gatt;
        for (int i = 0; i < total; i++) {
            byte[] packet = new byte[20];
            packet[0] = (byte) total;
            packet[1] = (byte) i;
            packet[2] = (byte) sec;
            System.arraycopy(data, 16 * i, packet, 4, Math.min(16, data.length - 16 * i));
            final byte[] value = BleCrypto.crypt(true, key, packet);
            air.postDelayed(() -> {
                ShadowBluetoothGatt shadow = session == null ? null : Shadow.extract(session);
                if (session == gatt && notifying && !shadow.isClosed()) {
                    notifyCharacteristic.setValue(value);
                    shadow.getGattCallback().onCharacteristicChanged(session, notifyCharacteristic, value);
                }
            }, AIR_MILLIS);
        }
    }
}
