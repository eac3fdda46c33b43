/*
 * Volley request that decodes the response body with the charset from its headers and maps the
 * JSON onto an instance of the given class with Gson. The resulting object is handed to the
 * listener. The declared body content type is JSON in UTF-8, and a null header map falls back to
 * Volley's defaults.
 */
package com.norlador.microhealth.http.volleyextention.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {
	private static final String PROTOCOL_CHARSET = "utf-8";

	/** Content type for request. */
	private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);		
	private final Listener<T> listener;
	private final Map<String, String> headerMap;
	private final Class<T> clazz;

	public GsonRequest(int method, String url, Map<String, String> headerMap, Class<T> clazz, Listener<T> listener,
			ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
		this.headerMap = headerMap;
		this.clazz = clazz;
	}

	@Override
	protected void deliverResponse(T response) {
		// A null listener silently drops the parsed object.
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result = null;
		try {
			// An unsupported charset is the only failure turned into a ParseError in this method;
			// the raw text is printed to standard output before mapping.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			System.out.println("result json response: " + jsonString);
			Gson gson = new Gson();
			T obj = gson.fromJson(jsonString, clazz);
			// Cache headers parsed from the response let Volley store and reuse it under its usual
			// caching rules.
			result = Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headerMap == null ? super.getHeaders() : headerMap;
	}

	@Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }
}
