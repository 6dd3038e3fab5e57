/*
 * Weibo share callback screen; its behavior comes wholly from WBShareCallBackActivity.
 */
package evsavan.youmeng;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
