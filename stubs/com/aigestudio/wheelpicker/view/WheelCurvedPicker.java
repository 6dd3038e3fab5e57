// Stand-in for the WheelPicker library's WheelCurvedPicker: the wheel view placed in layouts.
package com.aigestudio.wheelpicker.view;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;

public class WheelCurvedPicker extends AbstractWheelPicker {

	public WheelCurvedPicker(Context context) {
		super(context);
	}

	public WheelCurvedPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
