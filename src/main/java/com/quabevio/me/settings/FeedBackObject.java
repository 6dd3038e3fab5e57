/*
 * Holds feedback text and posts it to the feedback endpoint; loading and result parsing do
 * nothing.
 */
package com.quabevio.me.settings;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedBackObject extends BaseObject {
	public String content;
	
	public FeedBackObject(String className) {
		super(className);
	}

	@Override
	public void loadData() {
	}
	@Override
	public void parseResult(int tag, JSONObject json) {
	}
	
	public void send() {
		Map<String, Object> paras = new HashMap<String, Object>();
		String URL = Constants.APIURL + "/version/setFeedback";
		paras.put("body", content);
		
		// Posts with tag 0; content must be set before calling, or the body value is null.
		post(URL, paras, 0);
	}
	
	
}
