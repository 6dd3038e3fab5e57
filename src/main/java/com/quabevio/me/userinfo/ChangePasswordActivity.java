/*
 * Screen for changing the password: it takes the old password and a new one typed twice, checks
 * that the two new entries match, and passes the old and new values to the shared UserInfo
 * instance. createDataObject hands that instance to the base activity, and any refreshUI callback
 * closes the screen.
 */
package com.quabevio.me.userinfo;

import android.view.View;
import android.widget.EditText;

import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.common.user.UserInfo;
import com.bm.util.ToastUtil;

import evsavan.youmeng.R;

public class ChangePasswordActivity extends TitledActivity {

	private EditText oldPasswordField;
	private EditText passwordField;
	private EditText repeatPasswordField;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_change_password);
		oldPasswordField = (EditText) findViewById(R.id.old_password_field);
		passwordField = (EditText) findViewById(R.id.password_field);
		repeatPasswordField = (EditText) findViewById(R.id.repeat_password_field);
		findViewById(R.id.commit_button).setOnClickListener(this);
	}

	@Override
	protected BaseObject createDataObject() {
		return UserInfo.getInstance();
	}


	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		// The tag is not checked, so any callback closes the screen.
		finish();
	}

	@Override
	protected void initTitleBar() {
		titleText.setText("修改密码");
	}

	/**
	 * Only the two new-password fields are compared, with exact, case-sensitive equals; two blank
	 * fields match each other and pass.
	 */
	protected boolean checkInput() {
		String password = passwordField.getText().toString();
		String repeat = repeatPasswordField.getText().toString();
		if(!password.equals(repeat)) {
			ToastUtil.showLong(this, "两次输入密码不一致");
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit_button:
			// A failed check has already shown its toast, so nothing is sent.
			if(checkInput()) {
				String  oldPassword = oldPasswordField.getText().toString();
				String password = passwordField.getText().toString();
				UserInfo.getInstance().changePassword(oldPassword, password);
			}
			break;
		}
		// The base handler runs after the switch for every click, the commit button included.
		super.onClick(v);
	}
}
