/*
 * Shows a static about page: the back button closes the screen, the title bar gets a fixed
 * heading, and a WebView renders an HTML string built inline in onCreate.
 */
package com.quabevio.me.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import evsavan.youmeng.R;

public class AboutActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.title_text)).setText("关于软件");
		WebView webView = (WebView)findViewById(R.id.web_view);
		String htmlStr = "<html><head/><body><center><h1>关于软件</h1></center>"
				+ "<p>优萌隶属于示范企业"
				+ "，通过成熟的集成采购模式、丰富的电子商务管理服务"
				+ "和最先进的互联网技术，"
				+ "为广大用户呈现当下最优质、"
				+ "最卓越的母婴时尚单品。</p>"
				+ "<p>优萌将始终以“专注母婴、用心服务”为第一标准，"
				+ "将“超越客户期望”为首要目标，"
				+ "致力于为广大用户提供丰富商品、"
				+ "便捷的购物体验和完善的售后服务的同时，"
				+ "打造一个业内与众不同的互联网+购物生活。</p></body></html>";
		// The markup is loaded directly as a utf-8 string; with a null base URL there is nothing
		// for relative links or resources to resolve against.
		webView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null);
	}
}
