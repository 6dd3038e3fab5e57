/*
 * Registers a new account by phone. The send-code button requests a verification code through the
 * shared UserInfo. Once the terms box is ticked and both passwords match, the register button
 * sends the phone, code, password and shop number. Both requests call lockUI first. refreshUI
 * starts a 60-second resend countdown after a code is sent and opens the main screen after a
 * Register reply.
 */
package com.bm.common.user;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.common.WebPageActivity;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;

public class RegisterActivity extends TitledActivity{

	public static final int GETCODE = 0;
	public static final int REGISTER = 1;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_register);

		accountField = (EditText)findViewById(R.id.account_field);
		codeField = (EditText)findViewById(R.id.code_field);
		sendCodeButton = (TextView)findViewById(R.id.send_code_button);
		passwordField = (EditText)findViewById(R.id.password_field);
		repeatPasswordField = (EditText)findViewById(R.id.repeat_password_field);
		
		agreeCheckBox = (CheckBox)findViewById(R.id.agree_check_box);
		registerButton = (TextView)findViewById(R.id.register_button);
		userAgreementButton = (TextView)findViewById(R.id.user_agreement_button);
		
		shopNumberField = (EditText)findViewById(R.id.shop_no_field);
		
		userAgreementButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
	}

	private EditText accountField;
	private EditText codeField;
	private TextView sendCodeButton;
	private EditText passwordField;
	private EditText repeatPasswordField;
	private CheckBox agreeCheckBox;
	private TextView registerButton;
	private TextView userAgreementButton;
	private EditText shopNumberField;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_agreement_button:
			Intent intent = new Intent(this, WebPageActivity.class);
			// The same text serves as the title and as the "html" extra handed to WebPageActivity.
			intent.putExtra("title", "用户协议");
			intent.putExtra("html", "用户协议");
			startActivity(intent);
			break;
		case R.id.register_button:
			if(checkInput()){
				lockUI("");
				// The typed fields are sent untrimmed, and the city id is always null from this
				// screen.
				UserInfo.getInstance().registerByPhone(accountField.getText().toString(),
						codeField.getText().toString(),
						passwordField.getText().toString(),
						shopNumberField.getText().toString(),
						null);
			}
			break;
		case R.id.send_code_button:
			lockUI("");
			// "2" is sent as authCodeType for registration codes; the forgot-password screen sends
			// "3".
			UserInfo.getInstance().sendCode(accountField.getText().toString(),"2");
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private boolean checkInput(){
		// The agreement is checked before the passwords, so at most one toast shows. Empty fields
		// are not rejected here.
		if(!agreeCheckBox .isChecked()){
			Toast.makeText(this, "请先同意服务条款!", Toast.LENGTH_LONG).show();
			return false;
		}
		
		if(!passwordField.getText().toString().equals(repeatPasswordField.getText().toString())){
			Toast.makeText(this, "两次输入的密码不一致!", Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}

	@Override
	protected BaseObject createDataObject() {
		return UserInfo.getInstance();
	}

	@Override
	protected void initTitleBar() {
		titleText.setText("注册");
	}

	@Override
	public void refreshUI(BaseObject bo,int tag) {
		if(tag == UserInfo.SendCode){
			Toast.makeText(this, "验证码己发送", Toast.LENGTH_LONG).show();
			sendCodeButton.setEnabled(false);
			sendCodeButton.postDelayed(timer,1000);
			// The return keeps a SendCode reply away from the Register branch. Tags other than
			// these two are ignored.
			return;
		}
		
		if(tag == UserInfo.Register){
			Intent intent = new Intent(this, MainActivity.class);
			// Uses the same flags as the login screen: an existing MainActivity is reused, and the
			// screens above it are cleared.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	UpdateTimer timer = new UpdateTimer(60);

	class UpdateTimer implements Runnable{
		int max;
		int countDown;

		UpdateTimer(int maximum){
			max = maximum;
			countDown = max;
		}

		@Override
		public void run() {
			// Counts down once per second from max. The run that shows 1 brings countDown to zero,
			// restores the label, re-enables the button and resets countDown to max, so a later
			// send starts again from 60.
			sendCodeButton.setText(String.format("%d", countDown--));
			if(countDown == 0){
				sendCodeButton.setEnabled(true);
				sendCodeButton.setText("获取验证码");
				countDown=max;
			}else{
				sendCodeButton.postDelayed(this,1000);
			}

		}
	};
}
