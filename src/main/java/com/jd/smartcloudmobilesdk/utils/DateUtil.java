/*
 * Formats the current moment as yyyy-MM-dd HH:mm:ss in the GMT+08 zone whatever the device's own
 * zone is; for example, 02:30 UTC prints as 10:30.
 */
package com.jd.smartcloudmobilesdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {

	/** 以 yyyy-MM-dd HH:mm:ss 格式返回系统当前时间 */
	public static String currentTimestamp() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
		return dateFormat.format(new Date());
	}
}
