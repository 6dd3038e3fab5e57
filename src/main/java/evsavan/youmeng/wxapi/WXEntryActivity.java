/*
 * WeChat callback screen; its behavior comes wholly from the inherited WXCallbackActivity.
 */
package evsavan.youmeng.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
