// Stand-in for the Umeng share SDK's WBShareCallBackActivity (Weibo share callback): a plain activity.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
