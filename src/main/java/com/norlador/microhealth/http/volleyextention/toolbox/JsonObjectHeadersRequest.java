package com.norlador.microhealth.http.volleyextention.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for retrieving a {@link JSONObject} response body at a given URL,
 * allowing for an optional {@link JSONObject} to be passed in as part of the
 * request body.
 */
public class JsonObjectHeadersRequest extends JsonRequest<JSONObject> {
	private final Map<String, String> headerMap;

	/**
	 * Creates a new request.
	 * 
	 * @param method
	 *            the HTTP method to use
	 * @param url
	 *            URL to fetch the JSON at
	 * @param jsonRequest
	 *            A {@link JSONObject} to post with the request. Null is allowed
	 *            and indicates no parameters will be posted along with request.
	 * @param listener
	 *            Listener to receive the JSON response
	 * @param errorListener
	 *            Error listener, or null to ignore errors.
	 * @param headers
	 *            Request headers, or null to use the default ones.
	 */
	public JsonObjectHeadersRequest(int method, String url, JSONObject jsonRequest, Listener<JSONObject> listener,
			ErrorListener errorListener, Map<String, String> headers) {
		super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
		this.headerMap = headers;
	}

	/**
	 * Builds the result handed to the listener; the status code decides whether an empty body is
	 * accepted.
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result = null;
		try {
			// Any status whose decimal text starts with "20" counts here, so 200–209 and also 20
			// or 2000 do, while 201x codes such as 2010 match too.
			if (String.valueOf(response.statusCode).startsWith("20")) {
				if (response.data == null || response.data.length == 0) {
					// Empty success bodies, for example 204, deliver a null JSONObject instead of
					// failing JSON parsing.
					result = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
				} else {	
					String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
					result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
				}
			} else {
				// Other statuses are also parsed and delivered as success, so listeners must
				// inspect the object. An empty or non-JSON body here becomes a ParseError.
				String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
				result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
			}
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Non-null headers replace Volley's defaults rather than merging with them.
		return headerMap == null ? super.getHeaders() : headerMap;
	}

	@Override
	public String getBodyContentType() {
		// Sends bare application/json in place of JsonRequest's default type, which carries a
		// charset.
		return "application/json";
	}
}
