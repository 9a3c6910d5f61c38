/*
 * Reads and writes device JSON text as files in the app cache directory and merges device stream
 * values. mergeStreamValues either copies current values from one stream array into another, or,
 * in cache mode, copies them into the cached document's "streams" array. In cache mode it also
 * rewrites the cache file and returns a slim id/value list. copyCurrentValues does the matching
 * for both modes by mutating and returning its second array.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceCacheUtil {


    /**
     * fileName is resolved inside the cache directory of the SDK's context. Write errors are
     * printed and otherwise ignored.
     */
    public static void saveToCache(String content, String fileName) {
        try {
            CommonUtil.saveStringToFile(content, new File(CommonUtil.getAppCacheDir(JDSmartSDK.getInstance().getContext()), fileName).getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when reading fails, so callers cannot tell a missing file from an unreadable
     * one.
     */
    public static String loadFromCache(String key) {
        String content = null;
        try {
            content = CommonUtil.loadStringFromFile(new File(CommonUtil.getAppCacheDir(JDSmartSDK.getInstance().getContext()), key).getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 合并数据
     *
     * @param fromCache 以缓存为主则 oldArray为设备缓存  newArray为设备新值 ， 否则  oldArray为设备已有值 newArray为设备新值
     * @param fileName  缓存文件名
     */
    public static JSONArray mergeStreamValues(JSONArray oldArray, JSONArray newArray, boolean fromCache, String
            fileName) {
        // In cache mode newArray is not read, because the cached file supplies the target array.
        // Null is returned when there is no cache or its JSON cannot be parsed.
        if (fromCache) {
            try {
                //从缓存加载
                String cache = loadFromCache(fileName);
                if (cache == null) {
                    return null;
                }
                JSONObject data = new JSONObject(cache);//缓存的值
                //旧的数据有值且需要保存缓存,合并并保存新的
                JSONArray mergedArray = copyCurrentValues(oldArray, data.optJSONArray("streams"));
                data.put("streams", mergedArray);
                //只需要stream_id 和 current_value 字段
                JSONArray newSimpleArray = new JSONArray();
                // Example: merged [{stream_id:"power",current_value:1},{stream_id:"mode"}] yields
                // [{stream_id:"power",current_value:1}]. Entries without current_value are left
                // out of the returned list but kept in the saved cache.
                for (int i = 0; i < mergedArray.length(); i++) {
                    JSONObject stream = mergedArray.optJSONObject(i);
                    if (stream.opt("current_value") != null) {
                        JSONObject newStream = new JSONObject();
                        newStream.put("stream_id", stream.optString("stream_id"));
                        newStream.put("current_value", stream.opt("current_value"));
                        newSimpleArray.put(newStream);
                    }
                }
                // The full cached document, not the slim list, is written back, so its other
                // fields survive.
                saveToCache(data.toString(), fileName);
                return newSimpleArray;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            //以服务端返回为主,用新的旧的设备状态更新
            return copyCurrentValues(oldArray, newArray);
        }
        return null;
    }

    /**
     * Nested scan over both arrays, so the cost is the product of their lengths. Each match
     * overwrites current_value in the mergeArray entry, and if array holds the same stream_id
     * twice, the later one wins. An explicit JSON null value is still copied, because opt returns
     * null only for absent keys.
     */
    private static JSONArray copyCurrentValues(JSONArray array, JSONArray mergeArray) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject stream = array.optJSONObject(i);
            for (int j = 0; j < mergeArray.length(); j++) {
                JSONObject newStream = mergeArray.optJSONObject(j);
                if (stream.optString("stream_id").equals(newStream.optString("stream_id"))) {
                    if (stream.opt("current_value") != null) {
                        try {
                            newStream.put("current_value", stream.opt("current_value"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return mergeArray;
    }
}
