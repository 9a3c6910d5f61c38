// Stand-in for the live server that pushes device state (DeviceService / SocketConnection talk to it):
// a TLS line server on 127.0.0.1 with the key pair in live-server.p12 (its certificate is
// src/main/assets/server.cer). JSON lines: auth -> auth_resp, heartbeat -> heartbeat_resp,
// sub_snapshot -> sub_snapshot_resp and a snapshot push whenever the device changes,
// unsub_snapshot -> unsub_snapshot_resp. Device state comes from DeviceCloudRoutes.
package com.jd.smartcloudmobilesdk.stub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONObject;

public final class LiveServerStub {

    private static final char[] PASSWORD = "livestub".toCharArray();
    private static volatile LiveServerStub instance;

    private final SSLServerSocket server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** codes of every message received, in order */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** Starts the server once and points SocketConnection at it (jdsmart.live.host / jdsmart.live.port). */
    public static synchronized LiveServerStub start() throws Exception {
        if (instance == null) {
            instance = new LiveServerStub();
        }
        return instance;
    }

    private LiveServerStub() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // stubs/ is a test source root, so the key store is read from the source tree
        try (InputStream in = new FileInputStream("stubs/com/jd/smartcloudmobilesdk/stub/live-server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        // the first TLS provider, as for the client: under Robolectric that is Conscrypt
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        System.setProperty("jdsmart.live.host", "127.0.0.1");
        System.setProperty("jdsmart.live.port", String.valueOf(server.getLocalPort()));
        Thread acceptor = new Thread(this::acceptLoop, "live-server-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (true) {
            try {
                Session session = new Session(server.accept());
                sessions.add(session);
                Thread t = new Thread(session, "live-server-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** the sessions whose client has not closed them */
    public int openSessions() {
        return sessions.size();
    }

    /** A device changed in the cloud: its subscribers get the new snapshot, if the server runs. */
    static void deviceChanged(String feedId) {
        LiveServerStub server = instance;
        if (server != null) {
            server.push(feedId);
        }
    }

    /** Sends the device's current snapshot to every session subscribed to it. */
    public void push(String feedId) {
        for (Session session : sessions) {
            if (session.subscriptions.contains(feedId)) {
                session.pushSnapshot(feedId);
            }
        }
    }

    private final class Session implements Runnable {
        private final Socket socket;
        private final Set<String> subscriptions = new CopyOnWriteArraySet<>();
        private boolean authenticated;
        /** the seq the client expects next: one past the last one it sent */
        private int nextSeq;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    handle(new JSONObject(line));
                }
            } catch (Exception e) {
                // the client closed or reconnected
            } finally {
                sessions.remove(this);
            }
        }

        private void handle(JSONObject message) throws Exception {
            JSONObject header = message.getJSONObject("header");
            JSONObject body = message.optJSONObject("body");
            String code = header.getString("code");
            int seq = header.optInt("seq");
            nextSeq = seq + 1;
            received.add(code);
            String feedId = body == null ? "" : body.optString("feed_id");
            JSONObject replyBody = new JSONObject();
            if (code.equals("auth")) {
                // a session is opened by a signed-in user
                authenticated = body != null && body.has("pin") && body.has("tgt");
                replyBody.put("result", authenticated ? 0 : -1);
            } else if (!authenticated) {
                // nothing is answered before a good auth
                return;
            } else if (code.equals("sub_snapshot")) {
                subscriptions.add(feedId);
                replyBody.put("feed_id", feedId);
                replyBody.put("data", DeviceCloudRoutes.snapshot(feedId));
            } else if (code.equals("unsub_snapshot")) {
                subscriptions.remove(feedId);
                replyBody.put("feed_id", feedId);
            } else if (!code.equals("heartbeat")) {
                return;
            }
            write(code + "_resp", seq, replyBody);
        }

        void pushSnapshot(String feedId) {
            try {
                JSONObject body = new JSONObject();
                body.put("feed_id", feedId);
                body.put("data", DeviceCloudRoutes.snapshot(feedId));
                write("snapshot", nextSeq++, body);
            } catch (Exception e) {
                sessions.remove(this);
            }
        }

        private synchronized void write(String code, int seq, JSONObject body) throws Exception {
            JSONObject header = new JSONObject();
            header.put("code", code);
            header.put("seq", seq);
            JSONObject message = new JSONObject();
            message.put("header", header);
            message.put("body", body);
            OutputStream out = socket.getOutputStream();
            out.write((message + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
