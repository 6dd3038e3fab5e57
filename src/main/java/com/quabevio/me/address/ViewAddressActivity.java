/*
 * Shows one shipping address, received as a JSON string in the "address" extra, and lets the user
 * make it the default, delete it or edit it. createDataObject parses the extra into an
 * AddressObject, and every later result comes back through refreshUI as a status code. Status 0
 * fills the fields, 1 closes the screen and 2 shows a confirmation toast. Editing hands the
 * current JSON to EditAddressActivity for a result, and an OK result closes this screen as well.
 */
package com.quabevio.me.address;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;

import evsavan.youmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewAddressActivity extends TitledActivity {

	TextView nameText;
	TextView phoneText;
	TextView zipCodeText;
	TextView provenceText;
	TextView cityText;
	TextView districtText;
	TextView addressDetailsText;

	@Override
	protected void initTitleBar() {
		titleText.setText("收货地址");
		rightButtonOpt.setText("设为默认");
		rightButtonOpt.setOnClickListener(this);
	}

	@Override
	protected void initView() {

		setContentView(R.layout.activity_view_address);

		nameText = (TextView) findViewById(R.id.name_text);
		phoneText = (TextView) findViewById(R.id.phone_text);
		zipCodeText = (TextView) findViewById(R.id.zip_code_text);
		provenceText = (TextView) findViewById(R.id.provence_text);
		cityText = (TextView) findViewById(R.id.city_text);
		districtText = (TextView) findViewById(R.id.district_text);
		addressDetailsText = (TextView) findViewById(R.id.address_detials_text);

		findViewById(R.id.delete_button).setOnClickListener(this);
		findViewById(R.id.edit_button).setOnClickListener(this);
	}

	@Override
	protected BaseObject createDataObject() {
		// If the extra is missing or is not valid JSON, address stays null and the AddressObject
		// is built with null data.
		String addressStr = getIntent().getStringExtra("address");
		JSONObject address = null;
		if (addressStr != null) {
			try {
				address = new JSONObject(addressStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return new AddressObject(getTagName(), address);
	}

	@Override
	public void refreshUI(BaseObject dataObject, int status) {
		// Only the codes 0, 1 and 2 are handled. Any other status changes nothing on screen.
		if (status == 0) {
			nameText.setText(dataObject.getString("name"));
			phoneText.setText(dataObject.getString("mobilePhone"));
			zipCodeText.setText(dataObject.getString("zipcode"));
			provenceText.setText(dataObject.getString("regionName1"));
			cityText.setText(dataObject.getString("regionName2"));
			districtText.setText(dataObject.getString("regionName3"));
			// The full address joins province, city, district and street with no separator. For
			// example, "A", "B", "C" and "D" become "ABCD".
			String addressDetails = dataObject.getString("regionName1") + dataObject.getString("regionName2")
					+ dataObject.getString("regionName3") + dataObject.getString("address");
			addressDetailsText.setText(addressDetails);
		} else if (status == 1) {
			finish();
		} else if(status == 2){
			Toast.makeText(this, "己设置为默认收货地址", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.text_right_button: {
				AddressObject address = (AddressObject) getDataObject();
				address.setDefault();
			}
				break;
			case R.id.delete_button: {
				AddressObject address = (AddressObject) getDataObject();
				address.destroy();
			}
				break;
			case R.id.edit_button: {
				Intent intent = new Intent(this, EditAddressActivity.class);
				// The current JSON is passed back as a string under the same "address" key that
				// this screen reads in createDataObject.
				intent.putExtra("address", getDataObject().getData().toString());
				this.startActivityForResult(intent, 0);
			}
				break;
			default:
				super.onClick(view);
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked. A cancelled edit leaves this screen open with its old data.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
}
