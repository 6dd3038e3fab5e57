/*
 * Posts for the goods brand list with no parameters and code 0; replies use BaseObject's parsing.
 */
package com.quabevio.home.shop;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

public class BrandList extends BaseObject {

	public BrandList(String tagName) {
		super(tagName);
	}

	@Override
	public void loadData() {
		String URL = Constants.APIURL + "/goodsCategory/getGoodsBrand";
		post(URL, null, 0);
	}
}
