// Stand-in for the WheelPicker library's AbstractWheelPicker: a wheel list built on Android's NumberPicker.
package com.aigestudio.wheelpicker.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public abstract class AbstractWheelPicker extends NumberPicker {

	public interface SimpleWheelChangeListener {
		void onWheelSelected(int index, Object data);
	}

	private WheelPickerAdapter adapter;
	private SimpleWheelChangeListener listener;

	public AbstractWheelPicker(Context context) {
		super(context);
		init();
	}

	public AbstractWheelPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				report();
			}
		});
	}

	public void setAdapter(WheelPickerAdapter adapter) {
		this.adapter = adapter;
		String[] labels = new String[adapter.getCount()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = adapter.getString(i);
		}
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(labels.length - 1);
		setDisplayedValues(labels);
		setWrapSelectorWheel(false);
		setValue(0);
		report();
	}

	public void setOnWheelChangeListener(SimpleWheelChangeListener listener) {
		this.listener = listener;
		report();
	}

	private void report() {
		if (listener != null && adapter != null) {
			listener.onWheelSelected(getValue(), adapter.getItem(getValue()));
		}
	}
}
