package com.bm.volley;

/**
 * Per-request settings: whether Volley may cache the reply, and the tag to cancel it by.
 */
public class VolleyConfig {

	private boolean shouldCache;
	private String tag;

	/**
	 * BaseObject always passes false for shouldCache and its own tag.
	 */
	public VolleyConfig(boolean shouldCache, String tag) {
		this.shouldCache = shouldCache;
		this.tag = tag;
	}

	public boolean isShouldCache() {
		return shouldCache;
	}

	public String getTag() {
		return tag;
	}

}
