/*
 * Small org.json helpers: an emptiness test that treats null like a zero-length array, and a
 * map-to-JSON-string converter used to build request bodies.
 */
package com.jd.smartcloudmobilesdk.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

	/** 判断JSONArray是否为空 */
	public static boolean isEmptyArray(JSONArray array) {
		if (array == null || array.length() <= 0) {
			return true;
		}
		return false;
	}

	/** 将map数据拼接为json字符串 */
	public static String mapToJson(Map<String, Object> params) {
		// Because args starts empty and is only set after the loop, a null map or a JSONException
		// partway through yields "" rather than a partial object.
		String args = "";
		try {
			if (params != null) {
				JSONObject jsonObject = new JSONObject();
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					jsonObject.put(entry.getKey(), entry.getValue());
				}
				args = jsonObject.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return args;
	}
}
