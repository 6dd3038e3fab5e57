/*
 * Form for adding a new address, or for editing one passed in as JSON text in the "address" extra.
 * Province, city and district are chosen through RegionSelectionActivity, which is started for
 * result and returns the accumulated choices as JSON. The district's regionId from that result is
 * copied into the EditAddressObject. Saving copies the text fields into that object and calls
 * save, and the type 3 reply closes the screen with RESULT_OK. For an existing address, the type 0
 * notification from loading fills the form first.
 */
package com.quabevio.me.address;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;

import evsavan.youmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAddressActivity extends TitledActivity {

    @Override
    protected void initTitleBar() {
        // Only the presence of the "address" extra decides between the edit title and the add
        // title.
        if (getIntent().getStringExtra("address") != null) {
            titleText.setText("修改收货地址");
        } else {
            titleText.setText("添加新地址");
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_edit_address);
        provenceText = (TextView) findViewById(R.id.provence_text);
        cityText = (TextView) findViewById(R.id.city_text);
        districtText = (TextView) findViewById(R.id.district_text);
        nameField = (EditText) findViewById(R.id.name_field);
        phoneField = (EditText) findViewById(R.id.phone_field);
        zipCodeField = (EditText) findViewById(R.id.zip_code_field);
        addressField = (EditText) findViewById(R.id.address_detials_text);

        findViewById(R.id.provence_button).setOnClickListener(this);
        findViewById(R.id.city_button).setOnClickListener(this);
        findViewById(R.id.district_button).setOnClickListener(this);
        findViewById(R.id.save_button).setOnClickListener(this);
        // Starts empty and is filled only by the region picker's result, keyed "provence", "city"
        // and "district".
        selectedRegions = new JSONObject();
    }

    @Override
    protected BaseObject createDataObject() {
        JSONObject address = null;
        String addressStr = getIntent().getStringExtra("address");
        if (addressStr != null) {
            try {
                // Unparseable text leaves address null, so the screen then behaves as if adding a
                // new address.
                address = new JSONObject(addressStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new EditAddressObject(getTagName(), address);
    }

    @Override
    public void refreshUI(BaseObject sender, int type) {
        // Type 3 is the tag that EditAddressObject.save posts with, and RESULT_OK tells the caller
        // that something was saved.
        if (type == 3) {
            setResult(RESULT_OK);
            finish();
        } else if (type == 0) {
            nameField.setText(sender.getString("name"));
            phoneField.setText(sender.getString("mobilePhone"));
            zipCodeField.setText(sender.getString("zipcode"));
            provenceText.setText(sender.getString("regionName1"));
            cityText.setText(sender.getString("regionName2"));
            districtText.setText(sender.getString("regionName3"));
            addressField.setText(sender.getString("address"));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.provence_button: {
                // Starts the picker at level 0, the top list. Passing the current choices lets the
                // picker carry them forward.
                Intent intent = new Intent(this, RegionSelectionActivity.class);
                intent.putExtra("level", 0);
                intent.putExtra("selected", selectedRegions.toString());
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.city_button: {
                // A city can only be picked after a province, because the province's regionId is
                // the parent for the city list.
                if (selectedRegions.optJSONObject("provence") == null) {
                    Toast.makeText(this, "请先选择省", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, RegionSelectionActivity
                            .class);
                    intent.putExtra("level", 1);
                    intent.putExtra("parentid", selectedRegions.optJSONObject
                            ("provence").optString("regionId"));
                    intent.putExtra("selected",
                            selectedRegions.toString());
                    startActivityForResult(intent, 0);
                }
                break;
            }
            case R.id.district_button: {
                // A district needs both earlier levels, because the city's regionId is the parent
                // for the district list.
                if (selectedRegions.optJSONObject("provence") == null || selectedRegions.optJSONObject("city") == null) {
                    Toast.makeText(this, "请先选择市", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, RegionSelectionActivity
                            .class);
                    intent.putExtra("level", 2);
                    intent.putExtra("parentid", selectedRegions.optJSONObject
                            ("city").optString("regionId"));
                    intent.putExtra("selected",
                            selectedRegions.toString());
                    startActivityForResult(intent, 0);
                }
                break;
            }
            case R.id.save_button: {
                if (checkInput()) {
                    // Copies only the name, street, phone and zip code here. regionId was already
                    // set by onActivityResult if a region was picked.
                    EditAddressObject obj = (EditAddressObject) getDataObject();
                    obj.name = nameField.getText().toString();
                    obj.detailedAddress = addressField.getText().toString();
                    obj.phone = phoneField.getText().toString();
                    obj.zipCode = zipCodeField.getText().toString();
                    obj.save();
                }
                break;
            }
        }
    }

    boolean checkInput() {
        if (nameField.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "请输入收货人姓名", Toast.LENGTH_LONG).show();
            return false;
        }
        // A new address needs some region chosen, not that all three levels are filled; an edit
        // keeps its stored region. Phone, zip code and street are not checked.
        if (selectedRegions.length() == 0 && getDataObject().getData() == null) {
            Toast.makeText(this, "请选择地区", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    JSONObject selectedRegions;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                // The picker returns the whole selection, which replaces selectedRegions. A later
                // pick from a lower level still holds the earlier levels, because they were sent
                // along in "selected".
                selectedRegions = new JSONObject(data.getStringExtra
                        ("selected"));
                provenceText.setText(selectedRegions.optJSONObject("provence")
                        .optString("regionName"));
                cityText.setText(selectedRegions.optJSONObject("city")
                        .optString("regionName"));
                districtText.setText(selectedRegions.optJSONObject("district")
                        .optString("regionName"));
                EditAddressObject obj = (EditAddressObject) getDataObject();
                // Only the district's id goes to the save; the province and city are used here
                // only for display and as parents for the lower lists.
                obj.regionId = selectedRegions.getJSONObject("district")
                        .getString("regionId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    TextView provenceText;
    TextView cityText;
    TextView districtText;
    EditText nameField;
    EditText phoneField;
    EditText zipCodeField;
    EditText addressField;
}
