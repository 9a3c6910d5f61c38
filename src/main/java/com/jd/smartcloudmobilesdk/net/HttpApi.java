/*
 * Sends cloud HTTP requests and file downloads. The get and post variants build a query string or
 * a JSON body and all funnel into request. request posts onStart to the main thread, then either
 * calls execute directly or first calls AuthorizeValidator.validate with a ValidateCallback, which
 * runs execute once AppManager reports the app key validated. execute runs send on the
 * TaskExecutor pool. send opens an HttpURLConnection carrying AppManager's credential headers and
 * returns either the UTF-8 body or, for a download, the written file's path. Every result goes
 * through deliver, which posts onSuccess or onFailure and then onFinish through the one
 * main-looper Handler.
 */
package com.jd.smartcloudmobilesdk.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.authorize.AuthorizeValidateCallback;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeValidator;
import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.utils.JLog;
import com.jd.smartcloudmobilesdk.utils.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * 云端请求的 HTTP 客户端。网络操作在后台线程，回调（onStart、onSuccess 或 onFailure、onFinish）在主线程。
 * needValidate 为 true 的请求要求 appKey 已通过验证：未验证时先验证，验证未通过则回调 onFailure。
 */
public final class HttpApi {

    /**
     * Failure payload used when validation finishes but AppManager still reports the key
     * unvalidated. Its status is -1, so CommonUtil.isSuccess returns false for it.
     */
    static final String NOT_VALIDATED = "{\"status\":-1,\"error\":{\"errorCode\":-1,\"errorInfo\":\"appKey is not validated\"}}";

    /**
     * Milliseconds, applied to both the connect timeout and the read timeout in send.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Bound to the main looper. onStart and every result run on the main thread in the order they
     * were posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpApi() {
    }

    public static void get(boolean needValidate, String url, Map<String, String> headers, String params,
                           ResponseCallback callback) {
        // Appends the query string with '&' if the URL already has '?', otherwise with '?'.
        // Example: url "a?x=1" and params "y=2" give "a?x=1&y=2". Null or empty params leave the
        // URL unchanged.
        String fullUrl = TextUtils.isEmpty(params) ? url : url + (url.contains("?") ? "&" : "?") + params;
        request(needValidate, "GET", fullUrl, headers, null, null, callback);
    }

    public static void getWithObjectParams(boolean needValidate, String url, Map<String, String> headers,
                                           Map<String, ?> params, ResponseCallback callback) {
        get(needValidate, url, headers, toQuery(params), callback);
    }

    public static void post(boolean needValidate, String url, String body, ResponseCallback callback) {
        // A null body becomes "". send writes a body only when it is non-null, so every POST sends
        // a JSON Content-Type and a possibly empty body, while GET sends neither.
        request(needValidate, "POST", url, null, body == null ? "" : body, null, callback);
    }

    public static void postWithObjectParams(boolean needValidate, String url, Map<String, ?> params,
                                            ResponseCallback callback) {
        // Copies the map entries into a JSONObject. If put throws, the remaining entries are
        // skipped and the partly filled object is still posted. A null map posts "{}".
        JSONObject json = new JSONObject();
        try {
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(needValidate, url, json.toString(), callback);
    }

    /**
     * 下载文件到 localPath/fileName，成功时回调文件路径
     *
     * @param type 请求类型，"DOWN" 为下载
     */
    public static void doPost(String type, String fileUrl, String localPath, String fileName,
                              ResponseCallback callback) {
        // type appears only in this log line.
        JLog.o(type + " " + fileUrl);
        // Sends a GET without app key validation, streams the response into localPath/fileName,
        // and reports that file's absolute path to onSuccess.
        request(false, "GET", fileUrl, null, null, new File(localPath, fileName), callback);
    }

    /**
     * appKey 验证的应答：验证通过则继续 next，否则把失败交给调用者
     */
    static class ValidateCallback extends ResponseCallback {
        /**
         * Runs on successful validation, for example the execute call captured by request.
         */
        private final Runnable next;
        private final ResponseCallback callback;
        /**
         * When true, deliver calls onStart before the failure. This is for callers whose onStart
         * has not yet been posted, such as DownloadCallback.
         */
        private final boolean withStart;

        ValidateCallback(Runnable next, ResponseCallback callback, boolean withStart) {
            this.next = next;
            this.callback = callback;
            this.withStart = withStart;
        }

        @Override
        public void onSuccess(String response) {
            // The reply is handed to AuthorizeValidateCallback first, and isValidated is read only
            // after that returns, so the check sees whatever state that handler left in
            // AppManager.
            new AuthorizeValidateCallback().onSuccess(response);
            if (AppManager.getInstance().isValidated()) {
                next.run();
            } else {
                deliver(callback, false, NOT_VALIDATED, withStart);
            }
        }

        @Override
        public void onFailure(String failure) {
            // A failed validation request is passed to the caller with its text unchanged, and
            // next never runs.
            deliver(callback, false, failure, withStart);
        }
    }

    /**
     * 下载前的 appKey 验证回调：验证通过则下载，否则把失败交给调用者
     */
    public static class DownloadCallback extends ValidateCallback {

        /**
         * withStart is true, so onStart fires once on either path. On success, doPost goes through
         * request, which posts onStart itself. On failure, deliver fires onStart before onFailure.
         */
        public DownloadCallback(final String fileUrl, final String localPath, final String fileName,
                                final ResponseCallback callback) {
            super(new Runnable() {
                @Override
                public void run() {
                    doPost("DOWN", fileUrl, localPath, fileName, callback);
                }
            }, callback, true);
        }
    }

    /**
     * Joins entries as key=value pairs with '&', in the map's iteration order. Each key and value
     * is URL-encoded as UTF-8, and each value passes through String.valueOf, so a null value
     * becomes "null". Example: {"a b": 1} gives "a+b=1". A null map gives "", which get treats as
     * no query.
     */
    private static String toQuery(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this rethrow only turns the checked exception into
                // an unchecked one.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    private static void request(boolean needValidate, final String method, final String url,
                                final Map<String, String> headers, final String body, final File target,
                                final ResponseCallback callback) {
        // onStart is queued before any validation or network work. Results are posted to the same
        // handler later, so onStart runs ahead of them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
            }
        });
        // Validation is skipped when it is not required or AppManager already reports the key
        // validated.
        if (!needValidate || AppManager.getInstance().isValidated()) {
            execute(method, url, headers, body, target, callback);
            return;
        }
        // Otherwise the request is replayed from the captured arguments once validation succeeds.
        // withStart is false here because onStart was already posted above.
        AuthorizeValidator.validate(new ValidateCallback(new Runnable() {
            @Override
            public void run() {
                execute(method, url, headers, body, target, callback);
            }
        }, callback, false));
    }

    private static void execute(final String method, final String url, final Map<String, String> headers,
                                final String body, final File target, final ResponseCallback callback) {
        // Network work runs on the shared TaskExecutor pool and never on the calling thread.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The URL goes through HttpDns.resolveUrl before the connection opens. The log
                    // line below prints the URL as the caller passed it.
                    String result = send(method, HttpDns.getInstance().resolveUrl(url), headers, body, target);
                    deliver(callback, true, result, false);
                } catch (Exception e) {
                    JLog.o(method + " " + url + " failed: " + e);
                    // Every exception, including a non-200 status, becomes onFailure with the
                    // exception message. String.valueOf turns a null message into "null".
                    deliver(callback, false, String.valueOf(e.getMessage()), false);
                }
            }
        });
    }

    private static String send(String method, String url, Map<String, String> headers, String body, File target)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // HTTPS connections get an SSLContext initialised with CertTrustManager as their only
            // trust manager. Plain HTTP connections skip this block.
            if (conn instanceof HttpsURLConnection) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new CertTrustManager()}, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            // The app key, access token, user pin and tgt headers are set on every request, before
            // the caller's headers. A caller header with the same name therefore replaces one of
            // them.
            AppManager app = AppManager.getInstance();
            conn.setRequestProperty("appkey", app.getAppKey());
            conn.setRequestProperty("accesstoken", app.getAccessToken());
            conn.setRequestProperty("pin", app.getUserPin());
            conn.setRequestProperty("tgt", app.getUserTgt());
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Only a non-null body enables output and sets the JSON Content-Type. The text is
            // written as UTF-8.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Any status other than 200 becomes an exception. For example, a 404 reaches onFailure
            // as "HTTP 404".
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                // A download creates any missing parent directories, overwrites the target file,
                // and returns its absolute path instead of the body.
                if (target != null) {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                    return target.getAbsolutePath();
                }
                // Otherwise the whole response is buffered in memory and decoded as UTF-8.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // The nested finally blocks close the input stream and disconnect on every path,
            // including when an exception was thrown.
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 4096-byte chunks until read returns -1. The streams are left open for the
        // caller to close.
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    private static void deliver(final ResponseCallback callback, final boolean success, final String result,
                                final boolean withStart) {
        // With a null callback nothing is posted, so a request can be made fire-and-forget.
        if (callback == null) {
            return;
        }
        // Each result is one runnable, so onStart (if requested), onSuccess or onFailure, and
        // onFinish run back to back on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (withStart) {
                    callback.onStart();
                }
                if (success) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(result);
                }
                callback.onFinish();
            }
        });
    }
}
