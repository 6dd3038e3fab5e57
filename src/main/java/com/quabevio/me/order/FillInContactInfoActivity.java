/*
 * Collects a name, phone and address for an order and posts them. The order number comes from the
 * "orderNumber" string extra at click time. The commit click fills a ContactInfoObject and sends
 * it; refreshUI closes the screen once the response arrives. Unlike the comment and complaint
 * screens, clicks on other views are passed to super.onClick.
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

public class FillInContactInfoActivity extends TitledActivity {
	EditText nameField;
	EditText addressField;
	EditText phoneField;

	@Override
	protected void initTitleBar() {
		titleText.setText("填写联系方式");
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_fill_in_contact_info);

		findViewById(R.id.commit_button).setOnClickListener(this);

		phoneField = (EditText) findViewById(R.id.phone_field);
		nameField = (EditText) findViewById(R.id.name_field);
		addressField = (EditText) findViewById(R.id.address_field);
	}

	@Override
	protected BaseObject createDataObject() {
		return new ContactInfoObject(getTagName());
	}

	@Override
	public void refreshUI(BaseObject dataObject,int tag) {
		finish();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.commit_button) {
			ContactInfoObject info = (ContactInfoObject)getDataObject();
			
			// Read at click time; with no such extra this is null and is sent as null.
			info.orderNumber = getIntent().getStringExtra("orderNumber");
			// Field text goes out as typed, empty values included, with no validation.
			info.mobile = phoneField.getText().toString();
			info.address = addressField.getText().toString();
			info.userName = nameField.getText().toString();
			
			info.send();
		} else
			super.onClick(v);
	}
	
	static class ContactInfoObject extends BaseObject {
		public String orderNumber;
		public String mobile;
		public String address;
		public String userName;
		
		public ContactInfoObject(String tagName) {
			super(tagName);
		}

		public void loadData() {
		}

		/**
		 * Builds the parameter map and posts it; the result comes back through refreshUI.
		 */
		public void send() {
			Map<String, Object> param = new HashMap<String, Object>();
			String URL = Constants.APIURL + "/btsOrder/setUserMessage";

			param.put("orderNumber", orderNumber);
			param.put("userName", userName);
			param.put("mobile", mobile);
			param.put("address", address);

			post(URL, param, 0);
		}
	}
}
