/*
 * Shows a fixed disclaimer page in the same layout as the about screen: the back button finishes
 * the activity, the title text is set to a fixed heading, and a WebView renders HTML held inline.
 */
package com.quabevio.me.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import evsavan.youmeng.R;

public class DisclaimerActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the about layout, so that layout must keep the back_button, title_text and
		// web_view ids this method looks up.
		setContentView(R.layout.activity_about);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.title_text)).setText("免责声明");
		WebView webView = (WebView)findViewById(R.id.web_view);
		String htmlStr = "<html><head/><body><h1>免责声明</h1>"
				+ "<p>任何使用优萌的用户均应仔细阅读本声明，"
				+ "用户可选择不使用优萌，一旦注册使用即视为已阅读知晓并予以认可本声明。</p >"
				+ "<p>1.因不可抗力或其他无法控制的原因造成系统崩溃或无法正常使用，"
				+ "从而导致交易无法完成或丢失有关信息、记录等，"
				+ "我们将不承担责任。但我们会尽可能协助处理善后事宜，"
				+ "并努力使客户减少可能遭受的经济损失；"
				+ "</p ><p>2.由于您将用户密码告知他人或与他人共享注册帐户导致的个人信息泄漏，"
				+ "我们概不负责。</p ></body></html>"
				+ "<h1>客户监督</h1>"
				+ "<p>我们希望通过不懈努力，"
				+ "为客户提供最佳服务，"
				+ "我们在给客户提供服务的全程中接受客户的监督。"
				+ "<h1>争议处理</h1>"
				+ "如果客户与app之间发生任何争议，"
				+ "可根据相关法律来解决。</p >";
		// Loaded as a utf-8 string with no base URL.
		webView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null);
	}
}
