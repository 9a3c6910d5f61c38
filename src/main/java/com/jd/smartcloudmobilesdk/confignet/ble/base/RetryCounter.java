/*
 * Singleton retry count set within this package; getValue clamps negative values to 0.
 */
package com.jd.smartcloudmobilesdk.confignet.ble.base;

/**
 * 重试计数器
 */
public final class RetryCounter {
	private RetryCounter() {
	}

	/**
	 * Singleton holder
	 */
	static final class InstanceHolder {
		static final RetryCounter INSTANCE = new RetryCounter();
	}

	int value = 0;

	/**
	 * @return 重试计数值
	 */
	public final int getValue() {
		if (value <= 0) {
			return 0;
		}
		return value;
	}
}
