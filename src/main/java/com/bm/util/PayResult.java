package com.bm.util;

/**
 * Payment result "resultStatus={..};result={..};memo={..}" split into its fields.
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		// rawResult must not be null.
		resultStatus = value(rawResult, "resultStatus");
		result = value(rawResult, "result");
	}

	/** The text between "key={" and the "}" that ends the field; "" when the key is absent. */
	private static String value(String raw, String key) {
		String prefix = key + "={";
		int start = raw.indexOf(prefix);
		if (start < 0)
			return "";
		start += prefix.length();
		// Each field ends at "};", but the last has no ";", so the last "}" ends it. With
		// "memo={}", no key is found and "" is returned.
		int end = raw.indexOf("};", start);
		if (end < 0)
			end = raw.lastIndexOf('}');
		// Covers a last "}" that falls before the value starts.
		return end < start ? "" : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

}
