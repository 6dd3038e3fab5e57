// Stand-in for the WheelPicker library's WheelPickerAdapter: the items a wheel shows.
package com.aigestudio.wheelpicker.core;

public abstract class WheelPickerAdapter {

	public abstract int getCount();

	public abstract Object getItem(int index);

	public abstract String getString(int index);
}
