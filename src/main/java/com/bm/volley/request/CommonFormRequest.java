/*
 * Builds the whole multipart body in memory when Volley asks for it. Each text param becomes a
 * part with a text/plain UTF-8 header, each file becomes a part with its file name and raw bytes,
 * and a closing delimiter ends the body. The content type names the same boundary, which tells the
 * server where parts split.
 */
package com.bm.volley.request;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

/**
 * multipart/form-data POST: one part per text param and one per file; the reply must be a single
 * JSON object.
 */
public class CommonFormRequest extends CommonGetRequest {

	private static final String BOUNDARY = "----BMFormBoundary7MA4YWxkTrZu0gW";

	private Map<String, Object> mTextParams;
	private Map<String, File> mFileParams;

	public CommonFormRequest(String url, Map<String, Object> textParams, Map<String, File> fileParams,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, listener, errorListener);

		mTextParams = textParams;
		mFileParams = fileParams;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (mTextParams != null)
				for (Map.Entry<String, Object> entry : mTextParams.entrySet()) {
					// Each part opens with two dashes and the boundary and ends its content with
					// CRLF, which also serves as the line break before the next delimiter. Values
					// go in through string concatenation, so the number 2 is sent as the text 2.
					write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n" + entry.getValue() + "\r\n");
				}
			if (mFileParams != null)
				for (Map.Entry<String, File> entry : mFileParams.entrySet()) {
					write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"; filename=\"" + entry.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					// The whole file is read into memory at once; an unreadable file raises
					// IOException and no body is produced.
					out.write(Files.readAllBytes(entry.getValue().toPath()));
					write(out, "\r\n");
				}
			// The closing delimiter adds two trailing dashes. With one text param and one file,
			// the body holds two boundary lines followed by this one.
			write(out, "--" + BOUNDARY + "--\r\n");
		} catch (IOException e) {
			// Volley's dispatcher turns this into an error reply.
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
	}
}
