/*
 * Keeps a socket session open and relays its messages to the app as local broadcasts. App intents
 * choose the work: a network change or OPEN_SERVICE hands the connection's retry or restart task
 * to TaskExecutor, while the sub and unsub actions record the feed id and the D_DETAIL flag and
 * then send a snapshot request. The connection is built with this service as its listener:
 * initAuth builds the login packet, connectionMsg builds the other packets, and readMsg handles
 * each reply. Those replies drive the sequence auth, then heartbeat, then snapshot subscription.
 * The seq field is stamped on every packet header and advances only on matching replies.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.utils.BroadcastSender;
import com.jd.smartcloudmobilesdk.utils.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * socket连接服务
 */

public class DeviceService extends Service implements SocketConnection.MessageListener {

    // 接受广播名称
    public static final String MESSAGE_ACTION = "message_ACTION";
    // 初始化
    public static final String INIT_MSG = "init_msg";
    // 网络状态变化
    public static final String NETWORK_STATUS = "network_status";
    // 获取一次快照
    public static final String GET_SUB_SNAPSHOT = "sub_snapshot";
    // 取消快照
    public static final String UNSUB_SNAPSHOT = "unsub_snapshot";
    // 开启服务
    public static final String OPEN_SERVICE = "open_service";
    /**
     * 消息序号：收到序号相同的响应时自增1，不匹配或超过1000时重置为100。
     */
    int seq = 100;
    // 设备id
    private String feedId;
    /**
     * Set only by an OPEN_SERVICE intent. readMsg needs it to forward snapshot replies, so that
     * intent has to arrive first.
     */
    private BroadcastSender broadcaster;
    // 是否实时刷新
    public boolean D_DETAIL;

    /**
     * Created in onCreate with this service as both its context and its listener.
     */
    private SocketConnection connection;
    public static final String auth = "auth";
    // 接口协议
    private final String version = "1.0";

    @Override
    public void onCreate() {
        super.onCreate();
        connection = new SocketConnection(this, this);
    }

    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public final class LocalBinder extends Binder {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 获取广播类型
        if (intent != null) {
            // A null intent is skipped, and no action is taken for it.
            getAction(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void getAction(Intent intent) {
        String action = intent.getAction();
        // 重试机制
        if (action.equals(NETWORK_STATUS)) {
            // Each action hands its socket work to TaskExecutor as a Runnable instead of running
            // it here.
            TaskExecutor.execute(connection.networkRetryTask);
        }
        // 服务
        else if (action.equals(OPEN_SERVICE)) {
            TaskExecutor.execute(connection.restartTask);
            broadcaster = BroadcastSender.getInstance(this);
        }
        // 初始化聚合数据
        else if (action.equals(GET_SUB_SNAPSHOT)) {
            handleSnapshotAction(intent, GET_SUB_SNAPSHOT);
        }
        // 解绑聚合数据
        else if (action.equals(UNSUB_SNAPSHOT)) {
            handleSnapshotAction(intent, UNSUB_SNAPSHOT);
        }
    }

    /**
     * 快照动作处理
     * @param intent
     * @param action
     */
    private void handleSnapshotAction(Intent intent, final String action) {
        // The field keeps the latest feed id, even when it is empty, and readMsg reuses it to
        // resubscribe after each heartbeat reply.
        feedId = intent.getStringExtra("feed_id");

        if (TextUtils.isEmpty(feedId)) {
            return;
        }
        // D_DETAIL tells readMsg whether to resend sub_snapshot on each heartbeat_resp, and
        // unsubscribing turns that off.
        if (action.equals(UNSUB_SNAPSHOT)) {
            D_DETAIL = false;
        } else if (action.equals(GET_SUB_SNAPSHOT)) {
            D_DETAIL = true;
        }
        final String id = feedId;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Sends the id of this intent, even if a later intent has changed the field.
                connection.send(connectionMsg(id, action));
            }
        });
    }

    @Override
    public String connectionMsg(String feedId, String code) {
        // header公共参数
        Map<String, Object> headMap = new HashMap<>();
        // 总包
        JSONObject allInformation = new JSONObject();
        // The header fields come from a HashMap, so their order in the JSON is not fixed. The
        // current seq is stamped on each packet.
        headMap.put("code", code);
        headMap.put("version", version);
        headMap.put("device_id", AppManager.getInstance().getDeviceUUID());
        headMap.put("plat", "android");
        headMap.put("os_version", Build.VERSION.RELEASE);
        headMap.put("app", "WeLian");
        headMap.put("app_version", AppManager.getInstance().getVersionName());
        headMap.put("network", "wifi");
        headMap.put("seq", seq);

        JSONObject headJSON = new JSONObject();
        // put header data.
        for (Map.Entry<String, Object> entry : headMap.entrySet()) {
            try {
                headJSON.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 初始化
        JSONObject bodyJSON = new JSONObject();
        try {
            // An empty feed id leaves the body as {}, as for the heartbeat packet that readMsg
            // sends.
            if (!TextUtils.isEmpty(feedId)) {
                bodyJSON.put("feed_id", feedId);
            }
            allInformation.put("header", headJSON);
            allInformation.put("body", bodyJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return allInformation.toString();
    }

    /**
     * Socket初始化
     *
     * @return
     */
    @Override
    public String initAuth() {
        // header公共参数
        Map<String, Object> headMap = new HashMap<>();
        // 总包
        JSONObject allInformation = new JSONObject();
        // Uses the same header as connectionMsg but with code auth. The body carries sys_id 114
        // and the user's tgt and pin from AppManager.
        headMap.put("code", auth);
        headMap.put("version", version);
        headMap.put("device_id", AppManager.getInstance().getDeviceUUID());
        headMap.put("plat", "android");
        headMap.put("os_version", Build.VERSION.RELEASE);
        headMap.put("app", "WeLian");
        headMap.put("app_version", AppManager.getInstance().getVersionName());
        headMap.put("network", "wifi");
        headMap.put("seq", seq);

        JSONObject headJSON = new JSONObject();
        // put header data.
        for (Map.Entry<String, Object> entry : headMap.entrySet()) {
            try {
                headJSON.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("sys_id", 114);
        bodyMap.put("tgt", AppManager.getInstance().getUserTgt());
        bodyMap.put("pin", AppManager.getInstance().getUserPin());
        // put body data.
        JSONObject bodyJSON = new JSONObject();
        for (Map.Entry<String, Object> entry : bodyMap.entrySet()) {
            try {
                bodyJSON.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            allInformation.put("header", headJSON);
            allInformation.put("body", bodyJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return allInformation.toString();
    }

    /**
     * 数据接受
     *
     * @param message
     */
    @Override
    public void readMsg(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A reply without "header" throws a JSONException and is dropped.
            String code = jsonObject.getJSONObject("header").optString("code");
            // Example: with seq at 100, a reply with seq 100 makes it 101. A reply with seq 99, or
            // any reply once seq has passed 1000, resets it to 100. A reply with no seq reads as 0
            // and so also resets it.
            int replySeq = jsonObject.getJSONObject("header").optInt("seq");
            if (seq > 1000 || replySeq != seq) {
                seq = 100;
            } else {
                seq++;
            }
            // 校验成功后，发送心跳
            if (code.equals("auth_resp")) {
                String msg = connectionMsg("", "heartbeat");
                // A failed heartbeat send queues the retry task, but the heartbeat task is still
                // scheduled after heartbeatInterval.
                if (!connection.send(msg)) {
                    // 发送失败重连
                    TaskExecutor.execute(connection.networkRetryTask);
                }
                connection.handler.postDelayed(connection.heartbeatTask, connection.heartbeatInterval);
            }
            // 心跳成功后，订阅快照
            else if (code.equals("heartbeat_resp")) {
                // Resubscribes on every heartbeat reply while D_DETAIL is set, using the last feed
                // id recorded by handleSnapshotAction.
                if (D_DETAIL) {
                    connection.send(connectionMsg(feedId, GET_SUB_SNAPSHOT));
                }
                // 保存第一次心跳时间
                if (connection.sessionStart == 0) {
                    connection.sessionStart = System.currentTimeMillis();
                }

            } else if (code.equals("sub_snapshot_resp")) {
                // A subscription reply clears sessionStart, so the next heartbeat reply records a
                // fresh time. The raw reply is then broadcast as INIT_MSG.
                connection.sessionStart = 0;
                Intent mIntent = new Intent(INIT_MSG);
                mIntent.putExtra("sub_snapshot", message);
                broadcaster.sendBroadcast(mIntent);
            } else if (code.equals("unsub_snapshot_resp")) {
                // An unsubscribe reply restarts the session clock at the time the reply arrives.
                connection.sessionStart = System.currentTimeMillis();
            } else {
                // Replies with any other code are ignored.
                if (code.equals("snapshot")) {
                    Intent mIntent = new Intent(MESSAGE_ACTION);
                    mIntent.putExtra("snapshot", message);
                    broadcaster.sendBroadcast(mIntent);
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onDestroy() {
        // 停止重连
        connection.stopped = true;
        // stopped is set first, so the task posted here runs with the connection already marked
        // stopped.
        connection.handler.post(connection.heartbeatTask);
        super.onDestroy();
    }
}
