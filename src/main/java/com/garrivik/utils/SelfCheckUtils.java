/*
 * Maps self-check readings stored as text in a CheckItem to numeric levels. Non-numeric values
 * throw NumberFormatException from parseFloat.
 */
package com.garrivik.utils;

import com.garrivik.bean.CheckItem;

/**
 * 自测读数的等级。
 */
public class SelfCheckUtils {

	/**
	 * 血糖(value1, mmol/L; value2 "0" 空腹, 其余按餐后): 0 过低, 1 理想, 2 受损, 3 偏高。
	 * 空腹 3.9 / 6.1 / 7.0 为界, 餐后 3.9 / 7.8 / 11.1 为界。
	 */
	public static int getXuetangLevel(CheckItem item) {
		float v = Float.parseFloat(item.getValue1());
		boolean fasting = "0".equals(item.getValue2());
		if (v < 3.9f) {
			return 0;
		}
		// Example: 6.5 fasting is past 6.1 but under 7.0, so it gets 2; after a meal it is under
		// 7.8, so it gets 1.
		if (v < (fasting ? 6.1f : 7.8f)) {
			return 1;
		}
		if (v < (fasting ? 7.0f : 11.1f)) {
			return 2;
		}
		return 3;
	}

	/**
	 * 血氧饱和度(value1, %): 0 异常(低于 90), 1 偏低(90~94), 2 正常(95 及以上)。
	 */
	public static int getXueyangLevel(CheckItem item) {
		float v = Float.parseFloat(item.getValue1());
		if (v < 90) {
			return 0;
		}
		if (v < 95) {
			return 1;
		}
		return 2;
	}

	/**
	 * 血压(value1 收缩压, value2 舒张压, mmHg): 0 过低(低于 90/60), 1 理想(低于 120/80),
	 * 2 正常(低于 140/90), 3 轻度(低于 160/100), 4 中度(低于 180/110), 5 重度; 收缩压和舒张压取较高的一级。
	 */
	public static int getXueyaLevel(CheckItem item) {
		float high = Float.parseFloat(item.getValue1());
		float low = Float.parseFloat(item.getValue2());
		// A low reading on either value wins before any high grading.
		if (high < 90 || low < 60) {
			return 0;
		}
		// Example: 135/95 gives level(135)=2 and level(95)=3, so the result is 3.
		return Math.max(level(high, 120, 140, 160, 180), level(low, 80, 90, 100, 110));
	}

	private static int level(float v, float... bounds) {
		// The level starts at 1 and rises once for each bound the value reaches.
		int level = 1;
		for (float bound : bounds) {
			if (v >= bound) {
				level++;
			}
		}
		return level;
	}
}
