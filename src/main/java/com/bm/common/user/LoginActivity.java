/*
 * Signs the user in. The account field is prefilled with the username UserInfo last saved. Both
 * fields are checked locally before the UserInfo singleton is asked to log in, and a Login reply
 * opens the main screen. The register and forgot-password buttons only start those screens; the
 * forgot-password one also carries the typed account along.
 */
package com.bm.common.user;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.base.BaseActivity;
import com.bm.base.BaseObject;
import com.bm.util.ToastUtil;
import com.bm.util.Util;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;

public class LoginActivity extends BaseActivity{

	public static LoginActivity instance = null;
	private TextView forgotPasswordButton;
	private TextView loginButton;
	private TextView registerButton;
	private EditText accountField;
	private EditText passwordField;

	@Override
	protected void onStartBM() {
		// Several screens share the one UserInfo object, so this screen points its listener back
		// at itself each time it starts.
		UserInfo.getInstance().setListener(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_login);
		accountField = (EditText)findViewById(R.id.account_field);
		passwordField = (EditText)findViewById(R.id.password_field);
		forgotPasswordButton = (TextView)findViewById(R.id.forgot_password_button);
		loginButton = (TextView)findViewById(R.id.login_button);
		registerButton = (TextView)findViewById(R.id.register_button);

		registerButton.setOnClickListener(this);
		forgotPasswordButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);

		//填写上次登录用户名
		String tmpUserName = UserInfo.getInstance().userName;
		accountField.setText(tmpUserName);
		// With a saved name, focus moves to the password field and the soft keyboard is requested.
		// Both steps run 100 ms later from the view's queue rather than during initView.
		if(!TextUtils.isEmpty(tmpUserName))
			passwordField.postDelayed(new Runnable() {
				@Override
				public void run() {
					passwordField.requestFocus();
					InputMethodManager imm = (InputMethodManager) passwordField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(passwordField, 0);     
				}
			},100);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_button:
			Intent i = new Intent(this, RegisterActivity.class);
			startActivity(i);
			break;
		case R.id.forgot_password_button:
			i = new Intent(this, ForgotPasswordActivity.class);
			// getText().toString() yields a string even when the field is empty, so the extra is
			// always put.
			String phone = accountField.getText().toString();
			if(phone!=null)
				i.putExtra("phone",phone);
			startActivity(i);
			break;
		case R.id.login_button:
			if(checkLogin()){
				// The account is sent trimmed, as checkLogin validated it; the password is sent as
				// typed, the way the register and reset screens send it.
				String username = accountField.getText().toString().trim();
				String pwd = passwordField.getText().toString();
				
				UserInfo.getInstance().loginByPassword(username, pwd);
			}
			
			break;
		default:
			break;
		}
	}
	
	

	private boolean checkLogin() {
		String account = accountField.getText().toString().trim();
		String password = passwordField.getText().toString().trim();
		// The checks run in order: empty fields, then the account, then the password. The first
		// failure shows its toast and returns false, and both fields go through the same
		// Util.isPwd test.
		if(account.equals("")||password.equals("")){
			ToastUtil.show(this, "用户名密码不能为空!", Toast.LENGTH_LONG);
			return false;
		}else if(!Util.isPwd(account)){
			ToastUtil.show(this, "账户长度不正确!", Toast.LENGTH_LONG);
			return false;
		}else if(!Util.isPwd(password)){
			ToastUtil.show(this, "密码长度不正确!", Toast.LENGTH_LONG);
			return false;
		}
		
		return true;
	}

	@Override
	protected BaseObject createDataObject() {
		return UserInfo.getInstance();
	}
	
	@Override
	public void refreshUI(BaseObject bo,int tag) {
		// Other tags are ignored. CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the
		// task and drops the screens above it, this one included, instead of stacking a new copy.
		if(tag == UserInfo.Login){
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}
}
