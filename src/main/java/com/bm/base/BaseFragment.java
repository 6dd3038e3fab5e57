/*
 * Creates its data object in onCreate and registers itself as the listener, but never calls
 * refresh, so the subclass must start loading itself. A successful reply goes straight to
 * refreshUI. A failure toasts the reply's msg against the hosting activity, and there is no
 * progress dialog to dismiss.
 */
package com.bm.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Fragment bound to one data object; the subclass decides when to load it.
 */
public abstract class BaseFragment extends Fragment implements BaseObjectListener, View.OnClickListener {

	private BaseObject dataObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateBM(savedInstanceState);
	}

	public void onCreateBM(Bundle savedInstanceState) {
		// With a null data object no listener is registered, and getDataObject returns null.
		dataObject = createDataObject();
		if (dataObject != null)
			dataObject.setListener(this);
	}

	public abstract BaseObject createDataObject();

	public abstract void refreshUI(BaseObject dataObject, int what);

	public BaseObject getDataObject() {
		return dataObject;
	}

	public String getTagName() {
		return getClass().getName();
	}

	@Override
	public void dataObjectChanged(BaseObject dataObject, int what) {
		refreshUI(dataObject, what);
	}

	@Override
	public void dataObjectFailed(BaseObject dataObject, int what, JSONObject reply) {
		Toast.makeText(getActivity(), reply.optString("msg"), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
	}

}
