/*
 * Runs a fixed start order. onCreate calls onCreateBM, which builds the views with initView before
 * it creates the data object, registers itself as that object's listener and calls refresh, so
 * replies only arrive once the views exist. Each reply comes back through dataObjectChanged or
 * dataObjectFailed, and both first dismiss any dialog that lockUI showed. A change goes on to the
 * subclass's refreshUI; a failure toasts the reply's msg. The BM hooks let a subclass extend
 * start, resume and destroy without overriding the platform methods.
 */
package com.bm.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Screen bound to one data object: builds the views, loads the object once and redraws on each reply.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener, BaseObjectListener {

	private BaseObject dataObject;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateBM(savedInstanceState);
	}

	protected void onCreateBM(Bundle savedInstanceState) {
		initView();
		// A null data object skips loading, and getDataObject then returns null.
		dataObject = createDataObject();
		if (dataObject != null) {
			dataObject.setListener(this);
			dataObject.refresh();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		onStartBM();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeBM();
	}

	@Override
	protected void onDestroy() {
		onDestroyBM();
		super.onDestroy();
	}

	protected void onStartBM() {
	}

	protected void onResumeBM() {
	}

	protected void onDestroyBM() {
	}

	protected abstract void initView();

	protected abstract BaseObject createDataObject();

	public abstract void refreshUI(BaseObject dataObject, int what);

	public BaseObject getDataObject() {
		return dataObject;
	}

	public String getTagName() {
		return getClass().getName();
	}

	/** The root of the layout set with setContentView. */
	public ViewGroup getRootView() {
		return (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Shows a modal progress dialog until the next reply arrives. */
	protected void lockUI(String message) {
		// Dismisses any dialog still open from an earlier call, so only one is tracked and none is
		// left showing.
		unlockUI();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void unlockUI() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void dataObjectChanged(BaseObject dataObject, int what) {
		unlockUI();
		refreshUI(dataObject, what);
	}

	@Override
	public void dataObjectFailed(BaseObject dataObject, int what, JSONObject reply) {
		unlockUI();
		Toast.makeText(this, reply.optString("msg"), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
	}

}
