/*
 * Posts a complaint text for an order. The order arrives as the JSON string extra "order", its
 * orderNumber is fixed into the ComplainObject when that object is created, and the commit click
 * copies the typed text into it and sends. refreshUI closes the screen once the response returns.
 */
package com.quabevio.me.order;

import android.view.View;
import android.widget.EditText;

import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplainActivity extends TitledActivity {
	EditText contentField;
	
	JSONObject order;
	
	@Override
	protected void initTitleBar() {
		titleText.setText("我要投诉");
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_complain);

		contentField = (EditText) findViewById(R.id.content_field);
		findViewById(R.id.commit_button).setOnClickListener(this);
		
		try {
			order = new JSONObject(getIntent().getStringExtra("order"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected BaseObject createDataObject() {
		// Reads orderNumber from order, so order must already be parsed, as initView does, before
		// this runs.
		return new ComplainObject(getTagName(),order.optString("orderNumber"));
	}

	@Override
	public void refreshUI(BaseObject dataObject,int tag) {
		finish();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.commit_button) {
			ComplainObject ret = (ComplainObject) getDataObject();
			
			// The text is sent as typed, empty included, with no check.
			ret.content = contentField.getText().toString();
			ret.send();
		}
	}
	
	static class ComplainObject extends BaseObject {
		public String content;
		
		String orderNumber;
		
		public ComplainObject(String tagName,String orderNumber) {
			super(tagName);
			
			this.orderNumber = orderNumber;
		}

		/**
		 * Empty, so opening the screen fetches nothing; the only request is the post in send.
		 */
		public void loadData() {
		}

		public void send() {
			Map<String, Object> param = new HashMap<String, Object>();
			String URL = Constants.APIURL + "/btsOrder/setComplain";

			param.put("orderNumber", orderNumber);
			param.put("content", content);

			post(URL, param, 0);
		}
	}
}
