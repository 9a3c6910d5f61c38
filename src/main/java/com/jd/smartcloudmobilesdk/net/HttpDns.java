/*
 * Resolves API host names through an HTTP DNS service and caches the answers in the http_dns
 * preferences, one JSON entry per host. resolveUrl swaps a URL's host for the cached IP when one
 * exists. It triggers refreshDns once an entry is older than three quarters of its ttl. refreshDns
 * sends one signed request for all entries in hosts and stores each returned entry with the
 * current time. The requested flag limits this to one refresh at a time.
 */
package com.jd.smartcloudmobilesdk.net;

import android.net.Uri;
import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.utils.HashUtil;
import com.jd.smartcloudmobilesdk.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpDns {

  private static final String[] hosts = {
    "open-api.example", "open-api-test.example", "gateway.example", "app-gateway.example", "app-live.example"
  };
  private boolean requested;


  private static final class InstanceHolder {
    public static final HttpDns instance = new HttpDns();
  }

  public static HttpDns getInstance() {
    return InstanceHolder.instance;
  }

  private HttpDns() {
  }

  /**
   * Never returns null. Empty input gives empty text, and a missing entry, missing IP or parse
   * error returns the URL unchanged.
   */
  public final String resolveUrl(String originUrl) {
    if (TextUtils.isEmpty(originUrl)) {
      return "";
    }

    String host = Uri.parse(originUrl).getHost();
    if (TextUtils.isEmpty(host)) {
      // Input that Uri cannot split, such as a bare host name, has no parsed host, so the whole
      // string becomes the lookup key.
      host = originUrl;
    }
    try {
      String kv = PrefsHelper.getString(JDSmartSDK.getInstance().getContext(), "http_dns", host, "");
      if (TextUtils.isEmpty(kv)) {
        return originUrl;
      } else {
        JSONObject dns = new JSONObject(kv);
        final int ttl = dns.optInt("ttl"); // 过期时间
        final long time = dns.optLong("time"); // 同步数据时间
        final double diff = System.currentTimeMillis() - time; // 当前时间和更新时间差
        // Example: with ttl 600 the threshold is 600 × 0.75 × 1000 = 450000 ms. An entry saved 8
        // minutes (480000 ms) ago triggers a refresh, while its IP is still used for this call. A
        // missing ttl reads as 0, so any elapsed time triggers a refresh.
        double refreshTime = ttl * 0.75 * 1000.0; // 以当前ttl 0.75时间进行解析更新
        if (diff > refreshTime) {
          refreshDns();
        }
        String ip = dns.optString("ip");
        if (!TextUtils.isEmpty(ip)) {
          // String.replace swaps every occurrence of the host text in the URL, not just the
          // authority part.
          return originUrl.replace(host, ip);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return originUrl;
  }

  public final void refreshDns() {
    // A call made while a request is pending returns at once. Both callbacks clear the flag.
    if (requested) {
      return;
    }
    requested = true;
    StringBuilder builder = new StringBuilder();
    final int size = hosts.length;
    // Hosts are joined by commas with no trailing comma, for example "a,b".
    for (int i = 0; i < size; i++) {
      builder.append(hosts[i]);
      if (i != size - 1) {
        builder.append(",");
      }
    }
    final String domains = builder.toString();


    final long timestamp = System.currentTimeMillis();
    final String signStr = domains + "-DNS_SECRET_PLACEHOLDER-" + timestamp;
    // The signed text is the domain list, a fixed secret segment and the same timestamp sent as t,
    // joined by hyphens.
    String strSign = HashUtil.hash(signStr);

    Map<String, Object> params = new HashMap<>(3);
    params.put("dn", domains);
    params.put("t", timestamp);
    params.put("s", strSign);

    Map<String, String> headers = new HashMap<>(1);
    // The default URL is a raw IP address, so the Host header names the DNS service. The
    // jdsmart.dns.url system property can override the URL.
    headers.put("Host", "dns.example");
    String dnsUrl = System.getProperty("jdsmart.dns.url", "http://203.0.113.10/105/d");
    HttpApi.getWithObjectParams(false, dnsUrl, headers, params,
            new ResponseCallback() {
              @Override
              public void onSuccess(String response) {
                requested = false;
                try {
                  // The reply is parsed as a JSON array of objects, each carrying a host field.
                  // Each object is saved under that host with a local time, which resolveUrl later
                  // ages against ttl.
                  JSONArray dnsArray = new JSONArray(response);
                  for (int i = 0, len = dnsArray.length(); i < len; i++) {
                    JSONObject data = dnsArray.optJSONObject(i);
                    long time = System.currentTimeMillis();
                    data.put("time", time);
                    PrefsHelper.putString(JDSmartSDK.getInstance().getContext(), "http_dns", data.optString("host"),
                            data.toString());
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              @Override
              public void onFailure(String failure) {
                requested = false;
              }
            });

  }
}
