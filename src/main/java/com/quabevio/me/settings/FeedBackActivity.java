/*
 * Collects feedback text and submits it: initView wires the commit button to this activity's
 * onClick, which copies the text field into the FeedBackObject made by createDataObject and calls
 * send, while refreshUI closes the screen for any tag it is given.
 */
package com.quabevio.me.settings;

import android.view.View;
import android.widget.EditText;

import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;

import evsavan.youmeng.R;

public class FeedBackActivity extends TitledActivity{

	EditText contentField;	
	@Override
	protected void initTitleBar() {
		 titleText.setText("意见反馈");		
	}
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_complain);
		findViewById(R.id.commit_button).setOnClickListener(this);
		contentField = (EditText) findViewById(R.id.content_field);
	}

	@Override
	protected BaseObject createDataObject() {
		return new FeedBackObject(this.getClass().getName());
	}

	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.commit_button) {
			FeedBackObject obj = (FeedBackObject) getDataObject();
			// The text is read only at click time, so an empty field is sent as an empty body.
			obj.content = contentField.getText().toString();
			obj.send();
		}
		else {
			super.onClick(v);
		}
	}
}
