// Stand-in for the Android-PickerView library's IPickerViewData: an item that gives its own label.
package com.bigkoo.pickerview.model;

public interface IPickerViewData {
	String getPickerViewText();
}
