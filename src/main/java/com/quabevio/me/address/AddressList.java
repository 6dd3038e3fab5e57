/*
 * Fetches the current user's consignee list by posting to the getConsignees endpoint with no
 * parameters.
 */
package com.quabevio.me.address;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

public class AddressList extends BaseObject {

	public AddressList(String modelName) {
		super(modelName);
	}

	@Override
	public void loadData() {
		String url = Constants.APIURL + "/casUserConsignee/getConsignees";
		post(url, null, 0);
	}

}
