/*
 * Extends the base start order: after the base has built the views and started loading, it looks
 * up the title bar's views by id. It then calls initTitleBar, where a subclass sets its title and
 * buttons.
 */
package com.bm.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import evsavan.youmeng.R;

/**
 * Screen with a title bar: title text, right-hand buttons and a back button that closes it.
 */
public abstract class TitledActivity extends BaseActivity {

	protected TextView titleText;
	protected TextView rightButtonOpt;
	protected View rightButton;

	@Override
	protected void onCreateBM(Bundle savedInstanceState) {
		super.onCreateBM(savedInstanceState);
		titleText = (TextView) findViewById(R.id.title_text);
		rightButtonOpt = (TextView) findViewById(R.id.text_right_button);
		rightButton = findViewById(R.id.right_button);
		// A layout without a back button is allowed. The title and right-button lookups have no
		// such check and leave a null field when the id is absent.
		View backButton = findViewById(R.id.back_button);
		if (backButton != null)
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		initTitleBar();
	}

	protected abstract void initTitleBar();

}
