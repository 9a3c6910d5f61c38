/*
 * Runs the two-step TCP handshake that delivers the WiFi name and password to a device.
 * performHandshake builds and sends a first frame holding an encrypted random value and a fresh
 * public key. replyAndReceive then reads the device's reply, derives a session key from it, and
 * sends the SSID and password encrypted with that key. Each frame is a five-byte header, one
 * length byte, the payload and a two-byte CRC. The boolean result reaches the callback on the main
 * thread through onPostExecute.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import android.os.AsyncTask;

import com.jd.smart.jdlink.model.EccKeyInfo;
import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * 把WiFi相关数据发给设备
 */
final class HandshakeTask extends AsyncTask<String, Void, Boolean> {

    private final JDSmartConfig config;

    private final byte[] key;

    private final String host;

    private final DeviceConfigHelper.ResultCallback callback;

    HandshakeTask(JDSmartConfig config, byte[] key, String host,
                  DeviceConfigHelper.ResultCallback callback) {
        this.config = config;
        this.key = key;
        this.host = host;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return performHandshake(params);
    }

    /**
     * 握手 把WiFi相关数据发给设备
     *
     * @param params {0-ssid, 1-password}
     */
    private Boolean performHandshake(String... params) {
        boolean sent = false;

        // params must hold at least two entries; a shorter array throws here, before any socket is
        // opened.
        String ssid = params[0];
        String password = params[1];

        // random32 is used three times: it is encrypted into R1 here, and in replyAndReceive it
        // decrypts the reply and feeds the session key.
        byte[] random32 = config.random32();
        String str_32 = DeviceConfigHelper.toHex(random32, random32.length);
        new StringBuilder("str_32 = ").append(str_32);

        // get secret key
        EccKeyInfo eccKeyInfo = new EccKeyInfo();
        EccKeyInfo generatedKeyInfo = config.uEccMakeKey(eccKeyInfo);
        // Secret key derived from the device key and the private half of the newly generated key
        // pair.
        byte[] secret_key = config.secretKey(key, generatedKeyInfo.getPrikey());
        String secret_key_str = DeviceConfigHelper.toHex(secret_key, secret_key.length);
        new StringBuilder("secret_key = ").append(secret_key_str);

        byte[] R1 = config.aesEncode(random32, secret_key);
        new StringBuilder("R1 = ").append(DeviceConfigHelper.toHex(R1, R1.length));

        byte[] STX = {0x4A, 0x59, 0x41, 0x50, 0x02}; // 包头

        byte[] byte_length = new byte[1]; // 长度 随机数+公钥

        byte[] R2 = config.packCRCZoomIN(generatedKeyInfo.getPubkey());
        int param_length = R1.length + R2.length;
        // The length field is one byte, so the cast keeps only the low 8 bits of param_length.
        byte_length[0] = (byte) param_length;

        byte[] params_bytes = new byte[param_length];

        byte[] packedPubKey = config.packCRCZoomIN(generatedKeyInfo.getPubkey());
        System.arraycopy(R1, 0, params_bytes, 0, R1.length);
        // The copy length comes from R2, so packedPubKey must be at least as long as R2 for this
        // arraycopy to succeed.
        System.arraycopy(packedPubKey, 0, params_bytes, R1.length, param_length - R1.length);

        // 包头 + length bytes + params bytes
        int pre_length = 5 + 1 + param_length;
        // For example, a 40-byte payload gives 5 + 1 + 40 = 46 bytes before the CRC, and 48 bytes
        // in all.
        byte[] pre_data = new byte[pre_length];
        System.arraycopy(STX, 0, pre_data, 0, 5);
        System.arraycopy(byte_length, 0, pre_data, 5, 1);
        System.arraycopy(params_bytes, 0, pre_data, 6, param_length);

        // 包含包头在内的校验值
        short sCrc = config.packCRC(pre_data, pre_data.length);
        // The CRC covers the header, the length byte and the payload, and shortToBytes puts it low
        // byte first.
        byte[] crc16 = DeviceConfigHelper.shortToBytes(sCrc);

        // 最终的 byte[]
        byte[] all = new byte[pre_data.length + 2];
        System.arraycopy(pre_data, 0, all, 0, pre_data.length);
        System.arraycopy(crc16, 0, all, pre_data.length, 2);

        Socket socket = null;
        try {
            // Connecting and sending block the worker thread; any failure lands in the catch below
            // and the result stays false.
            socket = new Socket(host, 3000);
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            new StringBuilder("写入数据 ").append(DeviceConfigHelper.toHex(all, all.length));
            out.write(all);
            out.flush();
            // replyAndReceive takes over the socket from here and closes it itself.
            sent = replyAndReceive(socket, random32, ssid, password);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            // Only needed when the failure came before replyAndReceive, which catches its own
            // exceptions and closes the socket on every path.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return sent;
    }

    /**
     * @param socket 和设备连接的socket
     * @return 是否已把WiFi数据发给设备；连接关闭或应答无法解析时为false
     */
    private boolean replyAndReceive(Socket socket, byte[] random32, String ssid, String password) {
        boolean sent = false;

        // receive data
        InputStream in;
        try {
            in = socket.getInputStream();
            DataInputStream dis = new DataInputStream(in);
            byte[] readBuffer = new byte[10000];
            // 是否需要继续接收数据
            boolean keepGettingOrNot = true;
            // Loops until one non-empty read has been handled; zero-length reads are retried, and
            // end of stream leaves the result false.
            while (keepGettingOrNot) {
                int len = dis.read(readBuffer);
                if (len < 0) {
                    // 连接已关闭
                    break;
                }
                if (len > 0) {
                    byte[] total = new byte[len];
                    System.arraycopy(readBuffer, 0, total, 0, len);

                    // A reply shorter than 8 bytes makes this size negative; the exception is
                    // caught below and the result is false.
                    byte[] params = new byte[len - 8]; // 去掉6字节包头和2字节CRC
                    System.arraycopy(total, 6, params, 0, len - 8);

                    // Get R2
                    byte[] r2_decode = config.aesDecode(params, random32);
                    new StringBuilder("r2_decode ").append(DeviceConfigHelper.toHex(r2_decode,
                            r2_decode.length));

                    byte[] session_key = config.sessionKey(random32, r2_decode);

                    // step 4 assemble password and ssid
                    byte[] preamble = {0x4A, 0x59, 0x41, 0x50, 0x04};
                    // ssid_length + password_length + ssid + password
                    byte[] ssid_byte = ssid.getBytes();
                    byte[] password_byte = password.getBytes();
                    // Each length is a single byte, so an SSID or password over 255 bytes loses
                    // its high bits, and getBytes uses the platform default charset. For example,
                    // SSID "home" and password "12345678" give a 14-byte plaintext: 4, 8, then the
                    // 12 text bytes.
                    byte[] _ssid_password = new byte[2 + ssid_byte.length + password_byte.length];
                    byte[] ssid_by = new byte[1];
                    ssid_by[0] = (byte) ssid_byte.length;
                    byte[] password_by = new byte[1];
                    password_by[0] = (byte) password_byte.length;
                    System.arraycopy(ssid_by, 0, _ssid_password, 0, 1);
                    System.arraycopy(password_by, 0, _ssid_password, 1, 1);
                    System.arraycopy(ssid_byte, 0, _ssid_password, 2, ssid_byte.length);
                    System.arraycopy(password_byte, 0, _ssid_password, 2 + ssid_byte.length,
                            password_byte.length);
                    // Encrypted with the session key, not with the secret key used for the first
                    // frame.
                    byte[] encodeSsid = config.aesEncode(_ssid_password, session_key);

                    byte[] length = new byte[1];
                    length[0] = (byte) encodeSsid.length;

                    byte[] pre_data = new byte[5 + 1 + encodeSsid.length];
                    System.arraycopy(preamble, 0, pre_data, 0, 5);
                    System.arraycopy(length, 0, pre_data, 5, 1);
                    System.arraycopy(encodeSsid, 0, pre_data, 6, encodeSsid.length);

                    // step 5 get CRC16
                    short s = config.packCRC(pre_data, 5 + 1 + encodeSsid.length);
                    // Same framing as the first frame: the CRC covers the header, the length byte
                    // and the ciphertext, and is appended low byte first.
                    byte[] bytes = DeviceConfigHelper.shortToBytes(s);

                    byte[] all = new byte[pre_data.length + 2];
                    System.arraycopy(pre_data, 0, all, 0, pre_data.length);
                    System.arraycopy(bytes, 0, all, pre_data.length, 2);

                    // step 6 send data
                    BufferedOutputStream bw;
                    bw = new BufferedOutputStream(socket.getOutputStream());
                    bw.write(all);
                    bw.flush();
                    // Set only after the flush succeeds; the device's answer to this frame is not
                    // read.
                    sent = true;

                    // 结束循环
                    keepGettingOrNot = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            // Called on the main thread after doInBackground; the callback sees true only when the
            // credentials frame was flushed.
            callback.onHandshakeResult(result);
        }
    }


}
