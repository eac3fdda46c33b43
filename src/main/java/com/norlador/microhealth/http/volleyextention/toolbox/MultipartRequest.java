/*
 * POST request that holds file parts and string parts for an upload and exposes them through
 * getters. It sends the given headers, or Volley's defaults when the map is null, and reports a
 * fixed text on every successful response.
 */
package com.norlador.microhealth.http.volleyextention.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.io.File;
import java.util.Map;

/**
 * A Multipart type that can submit multipart and post data
 */
public class MultipartRequest extends Request<String> {
	private final Response.Listener<String> listener;
	private final Map<String, String> headerMap;
	private final Map<String, String> strPart;
	private Map<String, File> filePart;

	public Map<String, File> getFileUploads() {
		return filePart;
	}

	public Map<String, String> getStringUploads() {
		return strPart;
	}

	public MultipartRequest(String url, Listener<String> listener, ErrorListener errorListener,
			Map<String, File> filePart, Map<String, String> strPart, Map<String, String> headers) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		this.filePart = filePart;
		this.strPart = strPart;
		this.headerMap = headers;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		// The server's body and status are ignored: any response that reaches parsing becomes the
		// text Upload Success, paired with the request's current cache entry.
		return Response.success("Upload Success", getCacheEntry());
	}

	@Override
	protected void deliverResponse(String response) {
		// A null listener drops the result without error.
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headerMap == null ? super.getHeaders() : headerMap;
	}
}
