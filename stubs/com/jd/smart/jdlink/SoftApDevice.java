/*
 * Stand-in for a SoftAP device on the air (the device's side of SoftAP config). While its access point
 * "JYAP<version><productUuid><mac tail>" is up it sends its packet to UDP port 9999 of the phone (127.0.0.1 here) again
 * and again: a 6-byte header, its 33-byte packed public key, a CRC-16. It serves TCP port 3000 on 127.0.0.1: it answers
 * the phone's first frame (the phone's random encrypted with the ECDH secret, and the phone's packed key) with its own
 * random encrypted under the phone's random, then reads the SSID and password from the second frame (encrypted with
 * the session key), and joins the home network: it shows up on SimulatedLan. It uses the crypto of
 * ShadowJDLinkSoftAp, the JDLinkSoftAp stand-in. Not a real device.
 */
package com.jd.smart.jdlink;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
public final class SoftApDevice {

    public static final int UDP_PORT = 9999;
    public static final int TCP_PORT = 3000;

    private static final byte TYPE_ANNOUNCE = 0x01;
    private static final byte TYPE_KEY = 0x02;
    private static final byte TYPE_RANDOM = 0x03;
    private static final byte TYPE_WIFI = 0x04;

    private final String productUuid;
    private final String mac;
    private final String apSsid;
    private final byte[] privateKey;
    private final byte[] publicKey;
    private final CountDownLatch configured = new CountDownLatch(1);

    private volatile boolean running;
    private volatile boolean connected;
    private ServerSocket server;
    private volatile String ssid;
    private volatile String password;

    /**
     * @param productUuid 6 characters, the product the access point announces
     * @param mac         the device's mac, "AA:BB:CC:DD:EE:FF"
     */
    public SoftApDevice(String productUuid, String mac) {
        this.productUuid = productUuid;
        this.mac = mac;
        // "JYAP" + 8-byte firmware version + product uuid + the tail of the device's mac
        apSsid = "JYAP" + "01000203" + productUuid + mac.replace(":", "").substring(8);
        byte[][] pair = ShadowJDLinkSoftAp.makeKey();
        privateKey = pair[0];
        publicKey = pair[1];
    }

    public String getApSsid() {
        return apSsid;
    }

    /** Brings the access point up: the TCP server and the UDP packets. */
    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TCP_PORT));
        running = true;
        Thread tcp = new Thread(this::serve, "softap-device-tcp");
        tcp.setDaemon(true);
        tcp.start();
        Thread udp = new Thread(this::announce, "softap-device-udp");
        udp.setDaemon(true);
        udp.start();
    }

    public void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignore) {
        }
    }

    /** Waits until the phone's SSID and password have been read. */
    public boolean awaitConfigured(long millis) throws InterruptedException {
        return configured.await(millis, TimeUnit.MILLISECONDS);
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    // The packet is sent until the phone connects over TCP: the phone listens only once it has
    // joined the access point.
    private void announce() {
        byte[] packet = frame(TYPE_ANNOUNCE, ShadowJDLinkSoftAp.compress(publicKey));
        try (DatagramSocket socket = new DatagramSocket()) {
            while (running && !connected) {
                socket.send(new DatagramPacket(packet, packet.length,
                        InetAddress.getLoopbackAddress(), UDP_PORT));
                Thread.sleep(100);
            }
        } catch (Exception ignore) {
        }
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            connected = true;
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();

            // frame 1: R1 (the phone's random, encrypted with the ECDH secret) + its packed key
            byte[] body = readFrame(in, TYPE_KEY);
            byte[] phoneKey = new byte[33];
            System.arraycopy(body, body.length - 33, phoneKey, 0, 33);
            byte[] r1 = new byte[body.length - 33];
            System.arraycopy(body, 0, r1, 0, r1.length);
            byte[] secret = ShadowJDLinkSoftAp.agree(ShadowJDLinkSoftAp.decompress(phoneKey), privateKey);
            byte[] phoneRandom = ShadowJDLinkSoftAp.aes(Cipher.DECRYPT_MODE, r1, secret);

            // reply: the device's random, encrypted with the phone's random
            byte[] deviceRandom = ShadowJDLinkSoftAp.random(32);
            out.write(frame(TYPE_RANDOM,
                    ShadowJDLinkSoftAp.aes(Cipher.ENCRYPT_MODE, deviceRandom, phoneRandom)));
            out.flush();

            // frame 2: [ssidLen][pwdLen][ssid][password], encrypted with the session key
            byte[] sessionKey = ShadowJDLinkSoftAp.session(phoneRandom, deviceRandom);
            byte[] wifi = ShadowJDLinkSoftAp.aes(Cipher.DECRYPT_MODE,
                    readFrame(in, TYPE_WIFI), sessionKey);
            int ssidLength = wifi[0] & 0xFF;
            int passwordLength = wifi[1] & 0xFF;
            ssid = new String(wifi, 2, ssidLength, StandardCharsets.UTF_8);
            password = new String(wifi, 2 + ssidLength, passwordLength, StandardCharsets.UTF_8);
            // the device joins the home network and waits there for activation
            SimulatedLan.addDevice(mac, productUuid);
            configured.countDown();
        } catch (Exception e) {
            if (running) {
                e.printStackTrace();
            }
        }
    }

    /** "JYAP", type, length, body, CRC-16 (low byte first) of all before it. */
    private static byte[] frame(byte type, byte[] body) {
        byte[] all = new byte[6 + body.length + 2];
        all[0] = 0x4A;
        all[1] = 0x59;
        all[2] = 0x41;
        all[3] = 0x50;
        all[4] = type;
        all[5] = (byte) body.length;
        System.arraycopy(body, 0, all, 6, body.length);
        short crc = ShadowJDLinkSoftAp.crc16(all, 6 + body.length);
        all[6 + body.length] = (byte) crc;
        all[7 + body.length] = (byte) (crc >>> 8);
        return all;
    }

    private static byte[] readFrame(DataInputStream in, byte type) throws IOException {
        byte[] header = new byte[6];
        in.readFully(header);
        if (header[0] != 0x4A || header[1] != 0x59 || header[2] != 0x41 || header[3] != 0x50
                || header[4] != type) {
            throw new IOException("unexpected frame header");
        }
        byte[] rest = new byte[(header[5] & 0xFF) + 2];
        in.readFully(rest);
        byte[] all = new byte[6 + rest.length];
        System.arraycopy(header, 0, all, 0, 6);
        System.arraycopy(rest, 0, all, 6, rest.length);
        short crc = ShadowJDLinkSoftAp.crc16(all, all.length - 2);
        if (all[all.length - 2] != (byte) crc || all[all.length - 1] != (byte) (crc >>> 8)) {
            throw new IOException("bad CRC");
        }
        byte[] body = new byte[rest.length - 2];
        System.arraycopy(rest, 0, body, 0, body.length);
        return body;
    }
}
