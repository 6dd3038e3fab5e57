// Stand-in for the Umeng share SDK's SHARE_MEDIA: the share targets the app lists.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QZONE, SINA
}
