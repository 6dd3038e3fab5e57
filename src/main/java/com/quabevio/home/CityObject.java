/*
 * Looks up the region for a coordinate pair: callers set longitude and latitude, then loadData
 * posts them as lng and lat to the by-coordinate endpoint.
 */
package com.quabevio.home;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

public class CityObject extends BaseObject {

    public String longitude;
    public String latitude;

    public CityObject(String tag) {
        super(tag);
    }

    public void loadData() {
        Map<String, Object> m = new HashMap<String, Object>();
        String URL=Constants.APIURL+"/region/getRegionByLngLat";
        m.put("lng",longitude);
        m.put("lat",latitude);
        post(URL, m, 1);
    }
}
