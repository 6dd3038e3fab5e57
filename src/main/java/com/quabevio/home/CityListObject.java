/*
 * Requests the full region list by posting an empty parameter map to the region list endpoint
 * under Constants.APIURL.
 */
package com.quabevio.home;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

public class CityListObject extends BaseObject {

    public CityListObject(String tag) {
        super(tag);
    }

    public void loadData() {
        Map<String, Object> m = new HashMap<String, Object>();
        String URL=Constants.APIURL+"/region/getRegionList";
        post(URL, m, 1);
    }
}
