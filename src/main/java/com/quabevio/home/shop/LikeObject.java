package com.quabevio.home.shop;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LikeObject extends BaseObject {

	String contentId;
	boolean like;
	String type;

	public LikeObject(String tagName, String contentId, boolean like,
			String type) {
		super(tagName);
		this.contentId = contentId;
		this.like = like;
		this.type = type;
	}

	@Override
	public void loadData() {
		String URL;
		Map<String, Object> params = new HashMap<String, Object>();
		if (like)
			URL = Constants.APIURL + "/casUserFavorite/addFavorite";
		else
			URL = Constants.APIURL + "/casUserFavorite/deleteFavorite";

		params.put("type", type);
		params.put("content", contentId);
		post(URL, params, 1);
	}

	@Override
	public void parseResult(int method, JSONObject result) {
		// Flips the flag on every successful reply before the base class handles it; a failed one
		// goes to error and leaves it.
		like = !like;
		super.parseResult(method, result);
	}

	/**
	 * True after a successful add, because parseResult has already flipped like.
	 */
	boolean hasLiked() {
		return !like;
	}
}
