/*
 * Profile screen that shows the bound shop, avatar and nickname from the shared UserInfo data,
 * saves an edited nickname, and replaces the avatar with a camera shot or a picked image.
 * createDataObject starts the fetch, and results come back through refreshUI keyed by tag: GetInfo
 * fills the fields and UpdateInfo shows a toast. A new avatar bitmap is shown at once, written to
 * a file, and that file's path goes to UserInfo.updateAvatar. Request code 1 marks a camera result
 * and request code 2 marks a picked image.
 */
package com.quabevio.me.userinfo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.common.user.UserInfo;
import com.bm.common.view.ActionSheet;
import com.bm.common.view.ActionSheetListener;
import com.bm.util.Util;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserInfoActivity extends TitledActivity {

	TextView boundShopText;
	ImageView avatarImageView;
	EditText nickNameField;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_button:
			// Only the nickname key is put in the map sent to updateProfile.
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("nickname", nickNameField.getText().toString());
			UserInfo.getInstance().updateProfile(info);
			break;

		case R.id.avatar_layout:
			// The order of these labels fixes the index the sheet reports: 0 opens the camera and
			// 1 opens the picker.
			final ArrayList<String> buffer = new ArrayList<String>();
			buffer.add("相机");
			buffer.add("从照片中选择");
			ActionSheet sheet = new ActionSheet(UserInfoActivity.this, buffer);
			sheet.setListener(new ActionSheetListener() {

				@Override
				public void didClickButtonAtIndex(ActionSheet sheet, int index) {
					if (index == 0) {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// Request code 1 routes the result to the camera branch of
						// onActivityResult.
						startActivityForResult(intent, 1);
					} else if (index == 1) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

						intent.addCategory(Intent.CATEGORY_OPENABLE);

						intent.setType("image/*");
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra("outputX", 80);
						intent.putExtra("outputY", 80);
						intent.putExtra("return-data", true);
						// Request code 2 routes the result to the picked-image branch of
						// onActivityResult.
						startActivityForResult(intent, 2);
					}

				}
			});
			sheet.show(UserInfoActivity.this);
			break;

		case R.id.change_password_layout:
			Intent intent = new Intent(this, ChangePasswordActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onStartBM() {
		// Takes UserInfo's callbacks back each time it starts, as LoginActivity does, since the
		// password screen shares the same UserInfo singleton.
		UserInfo.getInstance().setListener(this);
	}

	@Override
	protected void initTitleBar() {
		titleText.setText("个人信息");
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_user_info);
		boundShopText = (TextView) findViewById(R.id.bound_shop_text);
		avatarImageView = (ImageView) findViewById(R.id.avatar_image_view);
		nickNameField = (EditText) findViewById(R.id.nick_name_field);
		findViewById(R.id.avatar_layout).setOnClickListener(this);
		findViewById(R.id.save_button).setOnClickListener(this);
		findViewById(R.id.change_password_layout).setOnClickListener(this);
	}

	@Override
	protected BaseObject createDataObject() {
		// The fetch starts before the object is returned, and its result arrives in refreshUI with
		// tag GetInfo.
		UserInfo.getInstance().getUserInfo();
		return UserInfo.getInstance();
	}

	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		if (tag == UserInfo.GetInfo) {
			JSONObject object = UserInfo.getInstance().getData();
			// optString gives the text "null" for a JSON null, which is shown as no bound shop; a
			// missing key gives an empty string, which takes the bound branch with an empty name.
			String boundString = object.optString("storeName").equals("null") ? "未绑定店铺" : "绑定的店铺："
					+ object.optString("storeName");
			boundShopText.setText(boundString);
			// The stored avatar value is appended to the Constants.ImageURL prefix to form the
			// image address.
			Util.displayImage(Constants.ImageURL + object.optString("avatar"), avatarImageView);
			nickNameField.setText(object.optString("nickname"));
		} else if (tag == UserInfo.UpdateInfo) {
			Toast.makeText(this, "更新昵称成功", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// No output file was set on the capture intent, so the camera returns only a small
				// bitmap in the "data" extra.
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				avatarImageView.setImageBitmap(bm);

				try {
					// The bitmap is re-encoded as JPEG at quality 80 into a new temp file, and
					// that file's path goes to updateAvatar; an IO error is only printed, and no
					// upload happens.
					File protraitFile = File
							.createTempFile("youmeng", ".jpg");

					FileOutputStream out = new FileOutputStream(protraitFile);

					bm.compress(Bitmap.CompressFormat.JPEG, 80, out);

					out.close();
					UserInfo.getInstance().updateAvatar(protraitFile.getPath());
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				try {
					// The picked content Uri is decoded in full and saved through saveAvatar; a
					// null path means the save failed, so no upload is made.
					Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
					avatarImageView.setImageBitmap(bm);
					String path = saveAvatar(bm);
					if (path != null)
						UserInfo.getInstance().updateAvatar(path);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes the bitmap as PNG to avatar.png in the external storage root, deleting any earlier
	 * file first. It returns that path, or null if opening or writing fails. PNG is lossless, so
	 * the quality value 50 has no effect.
	 */
	String saveAvatar(Bitmap bitmap) {
		File dir = Environment.getExternalStorageDirectory();
		String path = dir.getAbsolutePath() + "/" + "avatar.png";

		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
			fos.flush();
			fos.close();
			return path;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
