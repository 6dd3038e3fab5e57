/*
 * Builds the shop list request from optional location, city and keyword filters, and keeps the raw
 * response in data.
 */
package com.quabevio.home;

import com.bm.base.BaseList;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopList extends BaseList {

    public String longitude;
    public String latitude;
    public String cityId;
    public String keyword;


    public ShopList(String tag) {
        super(tag);
    }

    @Override
    public JSONObject getObjectAtIndex(int index) {
        return null;
    }

    @Override
    protected JSONArray parsePage(JSONObject obj) {
        return null;
    }

    @Override
    public JSONArray getList() {
        return null;
    }

    @Override
    public void loadData() {
        Map<String, Object> m = new HashMap<String, Object>();
        String URL=Constants.APIURL+"/store/getStoreList";
        // Coordinates are always sent, as empty strings when unset. regionId and key are sent only
        // when present.
        if(longitude!=null){
            m.put("lng",longitude);
        }else{
            m.put("lng","");
        }
        if(latitude!=null){
            m.put("lat",latitude);
        }else{
            m.put("lat","");
        }
        // A city id of "0" counts as no city, so the regionId filter is dropped. For example,
        // cityId "0" with no keyword or coordinates posts only lng "" and lat "".
        if(cityId!=null&&!cityId.equals("0")) {
            m.put("regionId", cityId);
        }

        if(keyword!=null){
            m.put("key",keyword);
        }
        post(URL, m, 1);
    }

    @Override
    public void parseResult(int what, JSONObject obj) {
        data=obj;
    }
}
