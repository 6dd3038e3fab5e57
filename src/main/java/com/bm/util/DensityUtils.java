package com.bm.util;

/**
 * dp to pixel conversion at the app's display density.
 */
public class DensityUtils {

	public static int dp2px(float dp) {
		float density = ContextUtil.getInstance().getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5 +
		// 0.5, giving 5.
		return (int) (dp * density + 0.5f);
	}

}
