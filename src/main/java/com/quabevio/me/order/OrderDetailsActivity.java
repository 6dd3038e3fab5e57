/*
 * Shows one order in full. The details object fetches the order using the "orderId" intent extra.
 * refreshUI then fills in the store header, consignee, remark and total, a status timeline and two
 * action buttons, and puts the goods in a ListView whose header and footer are the top and footer
 * layouts. The buttons get listeners that depend on the status. Three inner request classes each
 * POST one order action (pay, cancel, confirm receipt), and on success they reload the details
 * object so the whole screen redraws with the new status. Payment goes either to Alipay on a
 * worker thread or to the WeChat SDK, depending on the payType the server returns.
 */
package com.quabevio.me.order;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bm.app.App;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.util.PayResult;
import com.bm.util.Util;
import com.quabevio.home.shop.ShopDetailsActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are bound once in initView, and their contents are rewritten on every refreshUI.
 */
public class OrderDetailsActivity extends TitledActivity {

    ListView itemList;
    ImageView imageView;

    View topLayout;
    View footerLayout;

    TextView nameText;
    TextView totalText;

    LinearLayout statusLayout;
    TextView consigneeNameText;
    TextView consigneePhoneText;
    TextView consigneeAddressText;
    TextView noticeText;
    TextView button0;
    TextView button1;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_order_detials);

        itemList = (ListView) findViewById(R.id.goods_list);

        topLayout = findViewById(R.id.top_layout);
        footerLayout = findViewById(R.id.footer_layout);
        noticeText = (TextView) findViewById(R.id.notice_text);
        totalText = (TextView) findViewById(R.id.total_text);
        statusLayout = (LinearLayout) findViewById(R.id.status_layout);

        consigneeNameText = (TextView) findViewById(R.id.consignee_name_text);
        consigneePhoneText = (TextView) findViewById(R.id.consignee_phone_text);
        consigneeAddressText = (TextView) findViewById(R.id.consignee_address_text);

        nameText = (TextView) findViewById(R.id.name_text);
        imageView = (ImageView) findViewById(R.id.image_view);
        totalText = (TextView) findViewById(R.id.total_text);
        button0 = (TextView) findViewById(R.id.button0);
        button1 = (TextView) findViewById(R.id.button1);

        // Only the shop row sends clicks to this activity's onClick; setButtons gives the two
        // buttons their own listeners.
        findViewById(R.id.shop_layout).setOnClickListener(this);

        // A view can have only one parent, so the top block must leave the root before the list
        // can host it as a header, where it scrolls with the goods rows.
        getRootView().removeView(topLayout);
        // Children of a ListView need list layout params; the params inflated with the view belong
        // to the root it was just removed from.
        topLayout.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemList.addHeaderView(topLayout);

        // The footer gets the same treatment as the header, so it appears after the last goods
        // row.
        getRootView().removeView(footerLayout);
        footerLayout.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemList.addFooterView(footerLayout);
    }

    /**
     * Both buttons start visible and carry the order as tag, then each status hides or relabels
     * them; a status without an action (6, 7, and 0, 8 to 11) hides both.
     */
    void setButtons(TextView button0, TextView button1, JSONObject item) {
        // The order is stored as the tag so that each click handler can read it back from the
        // clicked view.
        button0.setTag(item);
        button0.setVisibility(View.VISIBLE);
        button1.setTag(item);
        button1.setVisibility(View.VISIBLE);
        int status = item.optInt("status");
        int commented = item.optInt("commentStatus");
        // Status 1 offers comment, unless commentStatus is 1, and always offers after-sales
        // ("申请售后").
        if (status == 1) {
            if (commented == 1) {
                // INVISIBLE rather than GONE keeps the slot's space, so button1 stays in place.
                button0.setVisibility(View.INVISIBLE);
            } else {
                button0.setText("评论");
                button0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject item = (JSONObject) v.getTag();


                        Intent intent = new Intent(OrderDetailsActivity.this, CommentActivity.class);
                        // The order crosses to the next activity as a JSON string extra, which
                        // that screen must parse back.
                        intent.putExtra("order", item.toString());
                        startActivity(intent);
                    }
                });
            }

            button1.setText("申请售后");
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject item = (JSONObject) v.getTag();


                    Intent intent = new Intent(OrderDetailsActivity.this, RequestServiceActivity.class);
                    intent.putExtra("order", item.toString());
                    startActivity(intent);
                }
            });
        } else if (status == 2) {
            button0.setVisibility(View.INVISIBLE);
            button1.setText("付款");
            // A new PayObject is created on each bind and holds the order number fixed at that
            // moment.
            button1.setOnClickListener(new PayObject(getTagName(), item.optString("orderNumber")));
            // Publishes this order on the app-wide singleton, overwriting whatever order a
            // previous status-2 bind stored there.
            App.getInstance().globalOrder = item;
        } else if (status == 3 || status == 4) {
            button0.setVisibility(View.INVISIBLE);
            button1.setText("取消订单");
            // Statuses 3 and 4 share the same cancel action.
            button1.setOnClickListener(new CancelOrder(getTagName(), item.optString("orderNumber")));
        } else if (status == 5) {
            button0.setVisibility(View.INVISIBLE);
            button1.setText("确认收货");
            button1.setOnClickListener(new ConfirmOrder(getTagName(), item.optString("orderNumber")));
        } else if (status == 6) {
            button0.setVisibility(View.INVISIBLE);
            button1.setVisibility(View.INVISIBLE);
        } else {
            button0.setVisibility(View.INVISIBLE);
            button1.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected BaseObject createDataObject() {
        // The order id comes from the launching intent's "orderId" extra and is posted unchanged,
        // even if null.
        return new OrderDetailsObject(getTagName(), getIntent().getStringExtra("orderId"));
    }

    @Override
    public void refreshUI(BaseObject dataObject, int tag) {
        JSONObject order = dataObject.getJSONObject("order");

        // A new adapter is set on every refresh; the header and footer views added in initView
        // stay attached.
        itemList.setAdapter(new ItemAdapter(this, order.optJSONArray("items")));

        nameText.setText(order.optString("storeName"));
        // The image URL is the Constants.ImageURL prefix followed by the order's relative
        // showImgUrl.
        Util.displayImage(Constants.ImageURL + order.optString("showImgUrl"), imageView);
        JSONObject consignee = order.optJSONObject("consignee");
        consigneeNameText.setText("收货人：" + consignee.optString("name"));
        consigneePhoneText.setText(consignee.optString("mobilePhone"));
        // The three region names and the street are joined with no separators; optString gives ""
        // for a missing key, so an absent part simply drops out.
        String str = "收货地址：" + consignee.optString("regionName1") + consignee.optString("regionName2") + consignee.optString("regionName3") + consignee.optString("address");
        consigneeAddressText.setText(str);
        noticeText.setText("订单备注：" + order.optString("remark"));
        // For example, totalAmount "58.00" and cost "8" give "订单金额：￥58.00（含运费8元）".
        totalText.setText("订单金额：￥" + order.optString("totalAmount") + "（含运费" + order.optString("cost") + "元）");

        setButtons(button0, button1, dataObject.getJSONObject("order"));
        // The timeline is rebuilt after the buttons, using the same order object.
        createStatusLayout(order);
    }

    void createStatusLayout(JSONObject order) {
        // Clearing first stops repeated refreshes from stacking duplicate timeline rows.
        statusLayout.removeAllViews();
        int status = order.optInt("status");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // LayoutParams margins are in pixels, and this one params object is shared by every row
        // added below.
        params.topMargin = 20;
        TextView textView;
        // later states fall through so that earlier timestamps are added above them
        switch (status) {
            // Status 6 places its four rows at explicit indices 0 to 3 in reading order (number,
            // created, paid, cancelled) and breaks without falling through.
            case 6:
                //订单编号
                textView = new TextView(this);
                textView.setText("订单编号：" + order.optString("orderNumber"));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                statusLayout.addView(textView, 0, params);
                //创建时间
                textView = new TextView(this);
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // ctime is read as epoch milliseconds; a missing value gives 0 and prints the 1970
                // epoch in the device's time zone.
                Date mDate2 = new Date(order.optLong("ctime"));
                textView.setText("创建时间：" + sdf2.format(mDate2));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                statusLayout.addView(textView, 1, params);
                //付款时间
                textView = new TextView(this);
                Date mDate3 = new Date(order.optLong("payTime"));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                textView.setText("付款时间：" + sdf2.format(mDate3));
                statusLayout.addView(textView, 2, params);
                //取消时间
                textView = new TextView(this);
                Date mDate4 = new Date(order.optLong("cancelTime"));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                textView.setText("取消时间：" + sdf2.format(mDate4));
                statusLayout.addView(textView, 3, params);
                break;
            // Status 10 adds its "处理时间" row and then runs on through every case below it.
            case 10:
                textView = new TextView(this);
                SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date mDate5 = new Date(order.optLong("deliveryTime"));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                textView.setText("处理时间：" + sdf3.format(mDate5));
                statusLayout.addView(textView, 0, params);
            case 9:
                //售后时间
                textView = new TextView(this);
                SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date mDate6 = new Date(order.optLong("deliveryTime"));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                textView.setText("售后时间：" + sdf4.format(mDate6));
                statusLayout.addView(textView, 0, params);
            // Each row here is inserted at index 0, so the last one added ends up on top. For
            // example, status 5 adds delivery, then paid, then created, then number, which reads
            // top to bottom as number, created, paid, delivered. Statuses 1, 7 and 8 also add the
            // deal time below those. A status not listed adds nothing and leaves the layout empty.
            case 1:
            case 8:
                //成交时间
            case 7:
                textView = new TextView(this);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date mDate1 = new Date(order.optLong("dealTime"));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                textView.setText("成交时间：" + sdf1.format(mDate1));
                statusLayout.addView(textView, 0, params);
            case 5:
                //发货时间
                textView = new TextView(this);
                SimpleDateFormat sdf7 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date mDate9 = new Date(order.optLong("deliveryTime"));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                textView.setText("发货时间：" + sdf7.format(mDate9));
                statusLayout.addView(textView, 0, params);
            case 3:
            case 4:
                //付款时间
                textView = new TextView(this);
                SimpleDateFormat sdf5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date mDate7 = new Date(order.optLong("payTime"));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                textView.setText("付款时间：" + sdf5.format(mDate7));
                statusLayout.addView(textView, 0, params);
            case 2:
                //创建时间
                textView = new TextView(this);
                SimpleDateFormat sdf6 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date mDate8 = new Date(order.optLong("ctime"));
                textView.setText("创建时间：" + sdf6.format(mDate8));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                statusLayout.addView(textView, 0, params);
                //订单编号
                textView = new TextView(this);
                textView.setText("订单编号：" + order.optString("orderNumber"));
                textView.setTextColor(getResources().getColor(R.color.user_centre_text));
                statusLayout.addView(textView, 0, params);
                // This is the only exit for the fall-through chain, so every path that enters
                // above reaches the creation time and order number rows.
                break;
        }
    }

    @Override
    protected void initTitleBar() {
        titleText.setText("订单详情");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shop_layout: {
                Intent intent = new Intent(this, ShopDetailsActivity.class);
                // The shop screen opens with the storeId of the currently loaded order.
                intent.putExtra("id", getDataObject().getJSONObject("order").optString("storeId"));
                startActivity(intent);
            }
            break;
            case R.id.button0: {
                Intent intent = new Intent(this, CommentActivity.class);
                intent.putExtra("order", getDataObject().getJSONObject("order").toString());
                // The clicked view's id is used as the request code, so button0 and button1 can be
                // told apart when the result comes back.
                startActivityForResult(intent, v.getId());
            }
            break;
            case R.id.button1: {
                Intent intent = new Intent(this, RequestServiceActivity.class);
                intent.putExtra("order", getDataObject().getJSONObject("order").toString());
                startActivityForResult(intent, v.getId());
            }
            break;
            default:
                // Any other id, such as title-bar views, goes to the base activity.
                super.onClick(v);
                break;
        }
    }

    /**
     * Reuses the BaseObject request plumbing as a one-shot cancel request for a single order
     * number.
     */
    class CancelOrder extends BaseObject implements View.OnClickListener {
        String orderNumber;

        public CancelOrder(String tag, String orderNumber) {
            super(tag);
            this.orderNumber = orderNumber;
        }

        @Override
        public void onClick(View view) {
            // The click refreshes this request object, not the activity's details, and the order
            // number was fixed when setButtons built the listener.
            refresh();
        }

        @Override
        public void loadData() {
            Map<String, Object> map = new HashMap<String, Object>();
            String URL = Constants.APIURL + "/btsOrder/cancelOrder";
            map.put("orderNumber", orderNumber);
            // Request code 0 is the only one this object posts, so parseResult and error ignore
            // "what".
            post(URL, map, 0);
        }

        @Override
        public void parseResult(int what, JSONObject object) {
            // On success the activity's details object is reloaded, so the status, buttons and
            // timeline reflect the cancellation.
            OrderDetailsActivity.this.getDataObject().refresh();
        }

        @Override
        public void error(int what, JSONObject result) {
            // The server's "msg" field is shown as is; if it is absent, an empty toast appears.
            String message = result.optString("msg");
            Toast.makeText(OrderDetailsActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the server to create a payment for one order number, then hands the returned data to
     * the matching payment SDK.
     */
    class PayObject extends BaseObject implements View.OnClickListener {
        String orderNumber;

        public PayObject(String tag, String orderNumber) {
            super(tag);
            this.orderNumber = orderNumber;
        }

        @Override
        public void onClick(View view) {
            refresh();
        }

        @Override
        public void loadData() {
            Map<String, Object> map = new HashMap<String, Object>();
            String URL = Constants.APIURL + "/pay/createPay";
            map.put("orderNumber", orderNumber);
            post(URL, map, 0);
        }

        /**
         * Maps the server's lowercase prepay keys onto the request fields; packageValue is a fixed
         * constant rather than a server value.
         */
        PayReq buildWeixinRequest(JSONObject data) {
            PayReq req = new PayReq();
            req.appId = "YOUR_WECHAT_APP_ID";
            req.partnerId = data.optString("partnerid");
            req.prepayId = data.optString("prepayid");
            req.packageValue = "Sign=WXPay";
            req.nonceStr = data.optString("noncestr");
            req.timeStamp = data.optString("timestamp");
            req.sign = data.optString("sign");
            return req;
        }

        @Override
        public void parseResult(int what, JSONObject object) {
            // payType 1 takes the Alipay path with a payInfo string; any other value is treated as
            // WeChat with a prepayData string.
            int payType = object.optJSONObject("data").optInt("payType");
            if (payType == 1) {
                final String payInfo = object.optJSONObject("data").optString("payInfo");
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // PayTask.pay blocks until the user finishes, so it runs on a new thread,
                        // and its result goes back through mHandler.
                        PayTask alipay = new PayTask(OrderDetailsActivity.this);
                        String result = alipay.pay(payInfo, true);

                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();
                // This reload starts right away, without waiting for the payment outcome; a "9000"
                // result reloads again later.
                OrderDetailsActivity.this.getDataObject().refresh();
            } else {
                // prepayData is a JSON string nested inside data, so it is parsed as a separate
                // object.
                String jsonStr = object.optJSONObject("data").optString("prepayData");
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    PayReq request = buildWeixinRequest(jsonObject);
                    IWXAPI api = WXAPIFactory.createWXAPI(OrderDetailsActivity.this, null);
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    // sendReq returning false means the request was not handed to WeChat; the
                    // actual payment outcome is not handled here.
                    boolean res = api.sendReq(request);
                    if (!res) {
                        Toast.makeText(OrderDetailsActivity.this, "支付失败", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Malformed prepayData is only logged, and the user sees no message.
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void error(int what, JSONObject result) {
            String message = result.optString("msg");
            Toast.makeText(OrderDetailsActivity.this, message, Toast.LENGTH_LONG).show();
        }

        /**
         * A Handler created without a Looper is bound to the thread that constructs this
         * PayObject, which is the thread running setButtons.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        // The raw string from PayTask is parsed by PayResult before resultStatus
                        // is read.
                        PayResult payResult = new PayResult((String) msg.obj);
                        payResult.getResult();

                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为“9000”则代表支付成功
                        if (resultStatus.equals("9000")) {
                            Toast.makeText(OrderDetailsActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                            // Only the success code triggers a reload; "8000" and every other code
                            // just show a toast.
                            OrderDetailsActivity.this.getDataObject().refresh();
                        } else {
                            // 8000 表示支付结果确认中
                            if (resultStatus.equals("8000")) {
                                Toast.makeText(OrderDetailsActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                            } else {
                                // 该笔订单支付失败
                                Toast.makeText(OrderDetailsActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Posts a confirm-receipt request for one order number and reloads the details once the server
     * accepts it.
     */
    class ConfirmOrder extends BaseObject implements View.OnClickListener {
        String orderNumber;

        public ConfirmOrder(String tag, String orderNumber) {
            super(tag);
            this.orderNumber = orderNumber;
        }

        @Override
        public void onClick(View view) {
            refresh();
        }

        @Override
        public void loadData() {
            Map<String, Object> map = new HashMap<String, Object>();
            String URL = Constants.APIURL + "/btsOrder/confirmReceive";
            map.put("orderNumber", orderNumber);
            // Besides the order number, a constant status "1" is always sent.
            map.put("status", "1");
            post(URL, map, 0);
        }

        @Override
        public void parseResult(int what, JSONObject object) {
            // The reload redraws the screen with whatever status the server now reports.
            OrderDetailsActivity.this.getDataObject().refresh();
        }

        @Override
        public void error(int what, JSONObject result) {
            String message = result.optString("msg");
            Toast.makeText(OrderDetailsActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }
}
