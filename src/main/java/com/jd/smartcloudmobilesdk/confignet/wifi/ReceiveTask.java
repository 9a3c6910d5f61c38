/*
 * Waits in the background for one UDP datagram from the device and hands its decoded contents to
 * the callback on the main thread. No timeout is set on the receive, so the task ends only when a
 * datagram arrives or the socket fails.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import android.os.AsyncTask;

import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 接收udp包的线程
 */
final class ReceiveTask extends AsyncTask<Void, Void, byte[]> {

    private final JDSmartConfig config;

    private final DeviceConfigHelper.ResultCallback callback;

    ReceiveTask(JDSmartConfig config, DeviceConfigHelper.ResultCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        return receivePacket();
    }

    private byte[] receivePacket() {
        DatagramSocket server = null;
        byte[] bs = new byte[1024];
        try {
            // Binds local port 9999; if the port is taken, the exception is caught and an empty
            // array is returned.
            server = new DatagramSocket(9999);
            server.setReuseAddress(true);
            DatagramPacket dp = new DatagramPacket(bs, bs.length,
                    InetAddress.getByName("255.255.255.255"), 4320);
            server.receive(dp);
            byte[] receive_byte = new byte[dp.getLength()];
            System.arraycopy(dp.getData(), 0, receive_byte, 0, dp.getLength());
            // 从第6字节起取33字节
            byte[] msg = new byte[33];

            // Takes the 33 bytes after a 6-byte prefix, so a datagram shorter than 39 bytes throws
            // and yields an empty result.
            System.arraycopy(receive_byte, 6, msg, 0, 33);

            byte[] receive = config.packCRCZoomOUT(msg);
            if (receive != null && receive.length > 0) {
                return receive;
            } else {
                // Callers always get a non-null array; empty means nothing usable was received.
                return new byte[]{};
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (server != null) {
                server.close();
            }
        }
        return new byte[]{};
    }

    @Override
    protected void onPostExecute(byte[] result) {
        if (callback != null) {
            callback.onDataReceived(result);
        }
    }
}
