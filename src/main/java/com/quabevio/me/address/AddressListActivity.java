/*
 * Shows the user's saved addresses, fetched through AddressList, with a new-address footer
 * appended as the last row. The data object is refreshed when the screen starts, and refreshUI
 * rebuilds the adapter from the "consignees" array. Tapping an address either opens
 * ViewAddressActivity or, when the launching intent carries a nonzero "mode", returns that address
 * as JSON text in "result" and finishes. The footer's button opens EditAddressActivity.
 */
package com.quabevio.me.address;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;

import evsavan.youmeng.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressListActivity extends TitledActivity {

    View footerLayout;
    ViewGroup.LayoutParams defaultFooterLayout;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_address_list);

        footerLayout = findViewById(R.id.footer_layout);
        footerLayout.findViewById(R.id.new_address_button).setOnClickListener
                (this);
        // The footer is detached from the layout so it can be reused as the list's final row,
        // because a view cannot have two parents.
        getRootView().removeView(footerLayout);
        // The list requires AbsListView.LayoutParams on its rows, MATCH_PARENT for both width and
        // height.
        this.footerLayout.setLayoutParams(new
                AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        defaultFooterLayout = footerLayout.getLayoutParams();

        addressList = (ListView) findViewById(R.id.address_list);
        addressList.setOnItemClickListener(new AdapterView
                .OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                    position, long id) {
                // Address rows carry their JSON as the view tag. No tag is set on the footer here,
                // so a tap on it falls through the null check.
                JSONObject address = (JSONObject) view.getTag();
                if (address != null) {
                    // Mode 0, which is also the default when no extra is given, browses addresses.
                    // Any other value makes this screen an address picker for its caller.
                    if (getIntent().getIntExtra("mode", 0) == 0) {
                        Intent intent = new Intent(AddressListActivity.this,
                                ViewAddressActivity.class);
                        intent.putExtra("address", address.toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("result", address.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected BaseObject createDataObject() {
        return new AddressList(this.getClass().getName());
    }

    @Override
    public void refreshUI(BaseObject sender, int type) {
        // Expects the reply to hold a "consignees" array. A new adapter replaces the old one on
        // every refresh.
        JSONArray items = getDataObject().getJSONArray("consignees");
        addressList.setAdapter(new AddressAdapter(this, items, R.layout.item_address));
    }

    @Override
    protected void initTitleBar() {
        titleText.setText("收货地址");
    }

    @Override
    protected void onStartBM() {
        // Reloads the list each time this hook runs, so an address added in EditAddressActivity
        // shows up when the screen starts again.
        getDataObject().refresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.new_address_button:
                Intent intent = new Intent(this, EditAddressActivity.class);
                startActivity(intent);
                break;
            default:
                super.onClick(view);
        }
    }

    ListView addressList;

    class AddressAdapter extends BMBaseAdapter {

        public AddressAdapter(Context context, JSONArray items, int
                itemLayout) {
            super(context, items, itemLayout);
        }

        @Override
        public int getCount() {
            // Adds one slot for the footer row. With 3 addresses, getCount returns 4 and position
            // 3 is the footer.
            return super.getCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // items.length() is the index just past the last address, which is where the extra
            // slot from getCount falls.
            if (position == items.length()) {
                return footerLayout;
            } else {
                return super.getView(position, convertView, parent);
            }
        }

        @Override
        public void adaptData(View view, JSONObject item) {
            TextView nameText = (TextView) view.findViewById(R.id.name_text);
            TextView phoneText = (TextView) view.findViewById(R.id
                    .phone_text);
            TextView addressText = (TextView) view.findViewById(R.id
                    .address_text);
            nameText.setText(item.optString("name"));
            phoneText.setText(item.optString("mobilePhone"));
            // Joins the three region names and the street with no separator between them.
            String address = item.optString("regionName1") + item.optString
                    ("regionName2") + item.optString("regionName3") + item
                    .optString("address");
            addressText.setText(address);
        }
    }
}
