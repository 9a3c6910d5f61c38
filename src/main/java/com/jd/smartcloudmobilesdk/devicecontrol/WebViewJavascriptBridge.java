/*
 * Connects a WebView page to a native MessageHandler. initData enables JavaScript, registers the
 * Java object the page calls, and installs clients that report load progress and errors and route
 * alerts to the handler; it then calls onInit and loads the URL. Whenever a page finishes loading,
 * the bridge script is injected; the page's send calls reach JavascriptInterfaceImpl, which moves
 * them to the UI thread and gives the handler a callback that posts the reply back as a responseId
 * message. callHandler goes the other way with a handlerName message, and all traffic to the page
 * passes through dispatchToPage on the UI thread.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5页面与原生之间的消息桥。页面经 JavaScript 接口 {@value #INTERFACE_NAME} 发消息，
 * 原生经 window.WebViewJavascriptBridge._handleMessageFromNative 回复页面或调用页面的 handler。
 */
final class WebViewJavascriptBridge {

    /**
     * The page reaches the Java object under this global name, and the injected script calls it
     * too, so both ends change together.
     */
    static final String INTERFACE_NAME = "WVJBInterface";

    /**
     * 页面加载完成后注入：页面用 WebViewJavascriptBridge.send(消息, 回调) 发消息，
     * 用 registerHandler(名称, 函数) 接收 callHandler 的调用
     */
    private static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge){return;}"
            + "var callbacks={},handlers={},uniqueId=0;"
            + "window.WebViewJavascriptBridge={"
            + "send:function(message,responseCallback){var callbackId='';"
            + "if(responseCallback){callbackId='cb_'+(++uniqueId);callbacks[callbackId]=responseCallback;}"
            + INTERFACE_NAME + ".send(typeof message==='string'?message:JSON.stringify(message),callbackId);},"
            + "showToast:function(msg){" + INTERFACE_NAME + ".showToast(msg);},"
            + "registerHandler:function(name,handler){handlers[name]=handler;},"
            + "_handleMessageFromNative:function(message){if(message.responseId){"
            + "var callback=callbacks[message.responseId];delete callbacks[message.responseId];"
            + "if(callback){callback(message.responseData);}}"
            + "else{var handler=handlers[message.handlerName];if(handler){handler(message.data);}}}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final Activity activity;
    /**
     * Null until initData; dispatchToPage drops messages while it is null.
     */
    WebView webView;
    /**
     * Set in initData; the clients and the interface call it, so initData must run before any page
     * event.
     */
    private MessageHandler handler;

    WebViewJavascriptBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * 配置 WebView，挂上 JavaScript 接口并加载页面
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    void initData(String url, WebView webView, MessageHandler handler) {
        this.webView = webView;
        this.handler = handler;
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for both the page and the injected bridge script.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Added before loadUrl so the first page can already see the interface.
        webView.addJavascriptInterface(new JavascriptInterfaceImpl(), INTERFACE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                WebViewJavascriptBridge.this.handler.setLoading(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Injected on every page finish, including reloads and navigations, since each new
                // page starts without the bridge object.
                view.evaluateJavascript(BRIDGE_JS, null);
                WebViewJavascriptBridge.this.handler.setLoading(false);
                WebViewJavascriptBridge.this.handler.onPageLoaded(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of subresources such as images are ignored; only a failed main page
                // reaches onLoadError.
                if (request.isForMainFrame()) {
                    WebViewJavascriptBridge.this.handler.onLoadError();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The page's alert stays blocked until the handler calls back and confirm runs;
                // returning true keeps the WebView from showing its own dialog.
                WebViewJavascriptBridge.this.handler.showAlert(message, new WVJBResponseCallback() {
                    @Override
                    public void callback(String data) {
                        result.confirm();
                    }
                });
                return true;
            }
        });
        // onInit runs before loading starts, so it comes before setLoading(true).
        handler.onInit();
        webView.loadUrl(url);
    }

    /**
     * 调用页面用 registerHandler 注册的 handler
     */
    void callHandler(String name, String data) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", name);
            // data goes in as a string, so the page handler receives the text unparsed.
            message.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchToPage(message);
    }

    private void dispatchToPage(final JSONObject message) {
        if (webView == null) {
            return;
        }
        // Messages can come from other threads, such as a reply made on the JavaBridge thread, so
        // evaluation is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative("
                        + message.toString() + ");", null);
            }
        });
    }

    /**
     * 页面可调用的方法，在 WebView 的 JavaBridge 线程上被调用，转到主线程处理
     */
    final class JavascriptInterfaceImpl {

        @JavascriptInterface
        public void send(final String message, final String callbackId) {
            // An empty callbackId means the page passed no responseCallback, so the handler gets
            // null and has no way to reply.
            final WVJBResponseCallback callback = TextUtils.isEmpty(callbackId) ? null : new WVJBResponseCallback() {
                @Override
                public void callback(String data) {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("responseId", callbackId);
                        response.put("responseData", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Example: callbackId cb_3 and data ok send a message with responseId cb_3 and
                    // responseData ok; the script runs and deletes that callback, so a second
                    // reply for cb_3 is ignored.
                    dispatchToPage(response);
                }
            };
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // handleMessage gets the raw string; objects the page sent were already turned
                    // into JSON text by the script.
                    handler.handleMessage(message, callback);
                }
            });
        }

        @JavascriptInterface
        public void showToast(final String msg) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.showToast(msg);
                }
            });
        }
    }

    /**
     * 页面消息的处理者
     */
    interface MessageHandler {
        void handleMessage(String message, WVJBResponseCallback callback);

        void showToast(String msg);

        void showAlert(String msg, WVJBResponseCallback callback);

        void onPageLoaded(String url);

        void setLoading(boolean isLoading);

        void onLoadError();

        void onInit();
    }
}
