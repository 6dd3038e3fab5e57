/*
 * Requests the goods category list by posting with no parameters, passing 0 as the post tag.
 */
package com.quabevio.home.shop;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

public class TypeList extends BaseObject {

	public TypeList(String tag) {
		super(tag);
	}

	@Override
	public void loadData() {
		String URL = Constants.APIURL + "/goodsCategory/getGoodsCategory";
		post(URL, null, 0);
	}

}
