/*
 * Volley request that sends form parameters taken either from a name-to-value map or from a list
 * of name-value pairs. It attaches optional headers and delivers the response body as a String,
 * decoded with the charset named in the response headers.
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

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * A form request that sends parameters, which may repeat names, with optional headers
 */
public class NormalFormRequest extends Request<String> {
	private final Listener<String> mListener;
	private final Map<String, String> paramMap;
	private final Map<String, String> headerMap;
	private final List<BasicNameValuePair> repeatParams;

	/**
	 * Map constructor: paramMap is set and repeatParams stays null, so exactly one parameter
	 * source is ever non-null.
	 */
	public NormalFormRequest(int method, String url, Listener<String> listener, ErrorListener errorListener, Map<String, String> reqParas, Map<String, String> headers) {
		super(method, url, errorListener);
		mListener = listener;
		paramMap = reqParas;
		repeatParams = null;
		this.headerMap = headers;
	}
	
	/**
	 * In the list constructor, repeatParams is set and paramMap stays null, so getParams returns
	 * null and the pairs are available through getRepeatParams.
	 */
	public NormalFormRequest(int method, String url, Listener<String> listener, ErrorListener errorListener, List<BasicNameValuePair> reqParas, Map<String, String> headers) {
		super(method, url, errorListener);
		mListener = listener;
		paramMap = null;
		this.repeatParams = reqParas;
		this.headerMap = headers;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> result = null;
		String parsed;
		try {
			// An unsupported charset becomes a ParseError for the error listener; otherwise the
			// decoded text and the parsed cache headers form the success result.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			result = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		}
		
		return result;
	}

	@Override
	protected void deliverResponse(String response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
	
	@Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes the returned map as the body for POST and PUT; a null map, as with the
        // list constructor, leaves Volley's body null.
        return paramMap;
    }
	
	protected List<BasicNameValuePair> getRepeatParams() {
		return repeatParams;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A non-null headers map replaces Volley's defaults entirely rather than being merged with
		// them.
		return headerMap == null ? super.getHeaders() : headerMap;
	}
}
