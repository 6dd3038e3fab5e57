/*
 * Builds a new dialog with no title on each show. The dialog holds one full-width button per
 * string in the list given to the constructor, then a cancel button, in a vertical layout whose
 * window is pinned to the bottom of the screen at full width. Tapping an entry dismisses the
 * dialog and then passes that entry's index to the listener; cancel only dismisses.
 */
package com.bm.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Sheet at the bottom of the screen with one button per entry and a cancel button.
 */
public class ActionSheet {

	private ArrayList<String> buttons;
	private ActionSheetListener listener;

	/**
	 * The context is not kept; show takes the activity that will host the dialog.
	 */
	public ActionSheet(Context context, ArrayList<String> buttons) {
		this.buttons = buttons;
	}

	public void setListener(ActionSheetListener listener) {
		this.listener = listener;
	}

	public void show(Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < buttons.size(); i++) {
			// Copies the loop counter into a final local so each click handler reports its own
			// index, for example 0 for the first entry.
			final int index = i;
			Button button = new Button(activity);
			button.setText(buttons.get(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listener != null)
						listener.didClickButtonAtIndex(ActionSheet.this, index);
				}
			});
			layout.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		Button cancel = new Button(activity);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(cancel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(layout);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}

}
