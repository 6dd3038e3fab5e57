// Stand-in for the Android-PickerView library's OptionsPickerView: a dialog with two linked NumberPicker wheels and a submit button.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.ArrayList;

public class OptionsPickerView<T extends IPickerViewData> {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private final Dialog dialog;
	private final NumberPicker wheel1;
	private final NumberPicker wheel2;
	private ArrayList<T> items1;
	private ArrayList<ArrayList<T>> items2;
	private OnOptionsSelectListener listener;

	public OptionsPickerView(Context context) {
		dialog = new Dialog(context);
		wheel1 = new NumberPicker(context);
		wheel2 = new NumberPicker(context);
		wheel1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		wheel2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		wheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				fill(wheel2, items2.get(newVal));
			}
		});
		LinearLayout wheels = new LinearLayout(context);
		wheels.addView(wheel1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		wheels.addView(wheel2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button submit = new Button(context);
		submit.setText("确定");
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The third index is always 0 here, whereas the library reports the third
					// wheel's position when three levels are set.
					listener.onOptionsSelect(wheel1.getValue(), wheel2.getValue(), 0);
				}
				dialog.dismiss();
			}
		});
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(submit);
		root.addView(wheels);
		dialog.setContentView(root);
	}

	// Only two levels are shown; options3 is not used (the second list always follows the first).
	public void setPicker(ArrayList<T> options1, ArrayList<ArrayList<T>> options2,
			ArrayList<ArrayList<ArrayList<T>>> options3, boolean linkage) {
		items1 = options1;
		items2 = options2;
	}

	public void setCyclic(boolean cyclic) {
		wheel1.setWrapSelectorWheel(cyclic);
		wheel2.setWrapSelectorWheel(cyclic);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		this.listener = listener;
	}

	public void show() {
		fill(wheel1, items1);
		fill(wheel2, items2.get(0));
		dialog.show();
	}

	// An empty list shows one blank row, so the wheel keeps a value of 0.
	private void fill(NumberPicker wheel, ArrayList<T> items) {
		String[] labels = new String[Math.max(1, items.size())];
		labels[0] = "";
		for (int i = 0; i < items.size(); i++) {
			labels[i] = items.get(i).getPickerViewText();
		}
		wheel.setDisplayedValues(null);
		wheel.setMinValue(0);
		wheel.setMaxValue(labels.length - 1);
		wheel.setDisplayedValues(labels);
		wheel.setValue(0);
	}
}
