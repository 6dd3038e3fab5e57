/*
 * Loads the child regions of one parent region by posting its id as "pid". RegionSelectionActivity
 * reads the "regions" array from the reply.
 */
package com.quabevio.me.address;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

public class RegionList extends BaseObject {

	String parentId;
	public RegionList(String tagName, String parentId) {
		super(tagName);
		this.parentId = parentId;
	}

	@Override
	public void loadData() {

		Map<String, Object> map = new HashMap<>();
		String url = Constants.APIURL + "/region/GetRegionByPid";
		map.put("pid", parentId);
		post(url, map, 0);
	}

}
