/*
 * Presents a fixed list of payment methods and hands the picked one back to the calling activity.
 * The three static arrays are parallel and indexed by list position: the adapter draws an icon and
 * title for each row, and the click listener turns the same position into a JSON result. The
 * chosen method goes back as a "result" string extra with RESULT_OK, after which the activity
 * finishes.
 */
package com.quabevio.cart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import evsavan.youmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTypeActivity extends Activity {

	/**
	 * All three arrays must keep the same length and order, since getCount uses only Titles and
	 * every other lookup reuses its position.
	 */
	static int[] Images={R.drawable.alipay,R.drawable.wepay,R.drawable.pay_on_arrival};
	static String[] Titles={"支付宝","微信支付","货到付款"};
	static String[] Ids={"1","2","3"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_type);

		TextView titleText=(TextView)findViewById(R.id.title_text);
		titleText.setText("支付方式");

		ListView payTypeList=(ListView)findViewById(R.id.pay_type_list);
		payTypeList.setAdapter(new PayTypeAdapter(this));

		payTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject result=new JSONObject();
				try {
					// Position 1 yields {"type":"2","name":Titles[1]}, with the id stored as a
					// string rather than a number.
					result.put("type",Ids[position]);
					result.put("name",Titles[position]);
					Intent intent=new Intent();
					intent.putExtra("result",result.toString());
					setResult(Activity.RESULT_OK,intent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	static class PayTypeAdapter extends BaseAdapter{

		Context context;
		public PayTypeAdapter(Context context) {
			this.context=context;
		}

		@Override
		public int getCount() {
			return Titles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			View view= LayoutInflater.from(context).inflate(R.layout.item_user_centre,null);
			ImageView imageView=(ImageView)view.findViewById(R.id.image_view);
			TextView titleText=(TextView)view.findViewById(R.id.title_text);
			imageView.setImageResource(Images[position]);
			titleText.setText(Titles[position]);
			return view;
		}
	}
}
