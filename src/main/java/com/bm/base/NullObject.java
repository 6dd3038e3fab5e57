package com.bm.base;

/**
 * Data object for screens that load nothing.
 */
public class NullObject extends BaseObject {

	public NullObject(String tag) {
		super(tag);
	}

	/**
	 * Nothing is sent, so the listener is never called.
	 */
	@Override
	public void loadData() {
	}

}
