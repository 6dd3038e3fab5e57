/*
 * Holds the signed-in user's state as one lazily created singleton and sends every account request
 * to the server. Each request method builds a parameter map, appends a path to Constants.APIURL
 * and posts it with one of the int tags below. parseResult uses that tag to update the login flag,
 * the user data object and the username saved in SharedPreferences. The constructor reads that
 * saved username back when the singleton is first created.
 */
package com.bm.common.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bm.base.BaseObject;
import com.bm.util.AppUtils;
import com.bm.util.ContextUtil;
import com.bm.volley.VolleyHttpClient;

import evsavan.youmeng.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserInfo extends BaseObject{

	public static String UserDidLogout = "UserDidLogout";
	public static String UserDidLogin = "UserDidLogin";
	public static String UserDidChangeInfo = "UserDidChangeInfo";

	/**
	 * Request tags passed to post, which the screens' refreshUI compares against; each value is
	 * distinct.
	 */
	public static int Register = 0;
	public static int Login = 1;
	public static int Logout = 2;
	public static int SendCode = 3;
	public static int GetInfo = 4;
	public static int FindPassword = 5;
	public static int ChangePassword = 6;
	public static int UpdateInfo = 7;
	public static int UploadAvatar = 8;

	public int loginType;
	public static final String URL_JAVA = Constants.APIURL;

	public boolean getHasLoggedIn() {
		return hasLoggedIn;
	}

	private UserInfo(){
		super("UserInfo");
		// The preferences file is named after the app, and an empty string means no saved user.
		SharedPreferences prefs = ContextUtil.getInstance().getContext().getSharedPreferences(AppUtils.getAppName(), Context.MODE_PRIVATE);
		userName = prefs.getString("username", "");

	}
	public String userName = null;
	
	private static UserInfo instance;
	public static UserInfo getInstance(){
		if(instance==null)
			instance = new UserInfo();

		return instance;
	}

	private boolean hasLoggedIn;

	public void loginByPassword(String username,String password){
		Map<String, Object> params=new HashMap<String, Object>();
		String URL = URL_JAVA+"/casUser/login";
		params.put("username", username);
		// A null or empty password is sent as an empty string; the username is put as given.
		params.put("password", TextUtils.isEmpty(password)?"":password);
		params.put("loginType", "1");
		post(URL, params, Login);
	}
	
	public void sendCode(String phone,String authType){
		Map<String, Object> params=new HashMap<String, Object>();
		String URL = URL_JAVA+"/casUser/getAuthCode";
		params.put("phone", phone);
		params.put("authCodeType", authType);
		post(URL, params, SendCode);
	}

	public void registerByPhone(String phone,String authCode,String password,String shopNumber,String cityId){
		String URL = URL_JAVA+"/casUser/register";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", phone);
		params.put("password", password);
		params.put("authCode", authCode);
		params.put("storeNumber", shopNumber);
		// HashMap keeps the null cityId that the register screen passes.
		params.put("cityId", cityId);
		post(URL, params, Register);
	}

	public void forgetPassword(String accout,String code,String password){
		Map<String, Object> params=new HashMap<String, Object>();
		String URL = URL_JAVA+"/casUser/findPassword";
		params.put("mobile",accout);
		params.put("password", password);
		params.put("authCode", code);
		post(URL, params, FindPassword);
	}

	public void changePassword(String oldpassword,String newPassword){
		Map<String, Object> params=new HashMap<String, Object>();
		String URL = URL_JAVA+"/casUser/changePassword";
		params.put("oldPassword", oldpassword);
		params.put("newPassword", newPassword);
		post(URL, params, ChangePassword);
	}

	public void updateAvatar(String path){
		String URL = URL_JAVA+"/casUser/updateAvatar";
		File f = new File(path);
		Map<String, File> filename = new HashMap<String, File>();
		filename.put("files", f);
		// The file goes through VolleyHttpClient.form under the key "files", with null params and
		// the UploadAvatar tag. parseResult has no branch for that tag.
		VolleyHttpClient.form(URL,null,filename,this,UploadAvatar);
	}

	public void updateProfile(Map<String,Object> map){
		Map<String, Object> params = new HashMap<String, Object>();
		// The caller's whole map is nested under one "user" key.
		params.put("user", map);
		String URL = Constants.APIURL+"/casUser/updateCasUser";
		post(URL, params, UpdateInfo);
	}

	public void getUserInfo() {
		String URL = URL_JAVA+"/casUser/getCasUser";
		post(URL, null, GetInfo);
	}

	public void logout() {
		String URL = URL_JAVA+"/casUser/logout";
		post(URL, null, Logout);
	}

	/**
	 * Always returns false. Login state is learnt only later, when the GetInfo reply sets
	 * hasLoggedIn in parseResult.
	 */
	public boolean autoLogin(){
		getUserInfo();
		return false;
	}

	@Override
	public void loadData() {
	}

	@Override
	public void parseResult(int what, JSONObject response) {
		// A Login or GetInfo reply marks the user as logged in and keeps data.user as this
		// object's data. The username is saved only when that object exists.
		if(what == Login || what == GetInfo){
			hasLoggedIn = true;
			data = response.optJSONObject("data").optJSONObject("user");
			
			if(data!=null){
				userName = data.optString("username");
				SharedPreferences prefs = ContextUtil.getInstance().getContext().getSharedPreferences(AppUtils.getAppName(), Context.MODE_PRIVATE);
				prefs.edit().putString("username", userName).commit();
			}
		}else if(what == Logout){
			hasLoggedIn = false;
			SharedPreferences prefs = ContextUtil.getInstance().getContext().getSharedPreferences(AppUtils.getAppName(), Context.MODE_PRIVATE);
			prefs.edit().putString("username", "").commit();
		}
	}
	
	@Override
	public void error(int what,JSONObject response){
		// Status 2 is handled like a logout: it clears the flag and the saved username and skips
		// BaseObject's error handling. All other errors go to BaseObject.
		if(response.optInt("status")==2){
			hasLoggedIn = false;
			SharedPreferences prefs = ContextUtil.getInstance().getContext().getSharedPreferences(AppUtils.getAppName(), Context.MODE_PRIVATE);
			prefs.edit().putString("username", "").commit();
		}else
			super.error(what, response);
	}
	
}
