/*
 * Rounds a double half-up to a given number of decimals.
 */
package com.cyvolor.dongdongshou.base;

import java.math.BigDecimal;

public class MethodCommon {

	/** 四舍五入保留scale位小数 */
	public static double round(double v, int scale) {
		// Going through Double.toString makes 2.675 with scale 2 round to 2.68; the exact binary
		// value of 2.675 is slightly below it and would give 2.67.
		return new BigDecimal(Double.toString(v)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
