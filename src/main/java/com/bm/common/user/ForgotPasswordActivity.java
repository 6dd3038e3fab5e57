/*
 * Resets a forgotten password in two steps. The send-code button asks the shared UserInfo
 * singleton to send a verification code to the typed account. Once the two password fields match,
 * the commit button sends the account, the code and the new password. Replies arrive in refreshUI,
 * which starts a 60-second countdown on the send button after a code is sent and closes the screen
 * on any other reply.
 */
package com.bm.common.user;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.util.ToastUtil;

import evsavan.youmeng.R;

public class ForgotPasswordActivity extends TitledActivity{

	@Override
	public void initView() {
		setContentView(R.layout.activity_forgot_password);

		accountField = (EditText)findViewById(R.id.account_field);
		// Prefilled from the "phone" extra, which the login screen fills with whatever account was
		// typed there.
		accountField.setText(getIntent().getStringExtra("phone"));
		codeField = (EditText)findViewById(R.id.code_field);
		sendCodeButton = (TextView)findViewById(R.id.send_code_button);
		passwordField = (EditText)findViewById(R.id.password_field);
		repeatPasswordField = (EditText)findViewById(R.id.repeat_password_field);
		commitButton = (TextView)findViewById(R.id.commit_button);

		commitButton.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
	}

	private EditText accountField;
	private EditText codeField;
	private TextView sendCodeButton;
	private EditText passwordField;
	private EditText repeatPasswordField;
	private TextView commitButton;

	protected boolean checkInput(){
		String password = passwordField.getText().toString();
		String repeatPassword = repeatPasswordField.getText().toString();

		// Only the two password entries are compared, so empty fields pass this check.
		if(!password.equals(repeatPassword)){
			ToastUtil.showLong(this, "两次输入密码不一致");
			return false;
		}

		return true;
	}
	
	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.commit_button:
			if(checkInput()){
				UserInfo.getInstance().forgetPassword(accountField.getText().toString(), codeField.getText().toString(), passwordField.getText().toString());
			}
			break;
		case R.id.send_code_button:
			// The "3" goes to the server as authCodeType; the register screen sends "2" through
			// the same call.
			UserInfo.getInstance().sendCode(accountField.getText().toString(),"3");
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
	protected void initTitleBar() {
		titleText.setText("忘记密码");
	}

	@Override
	protected BaseObject createDataObject() {
		return UserInfo.getInstance();
	}

	@Override
	public void refreshUI(BaseObject bo,int tag) {
		// Any tag other than SendCode, including the FindPassword reply, finishes this screen.
		if(tag == UserInfo.SendCode){
			Toast.makeText(this, "验证码己发送", Toast.LENGTH_LONG).show();
			sendCodeButton.setEnabled(false);
			sendCodeButton.postDelayed(timer,1000);
		}else
			finish();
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
			// The value is shown before it is decremented, so with max 60 the ticks show 60, 59
			// and so on. In the run that shows 1, countDown reaches 0, so the label is restored
			// and the button re-enabled in that same run. countDown is then reset to 60, and the
			// next send starts over.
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
