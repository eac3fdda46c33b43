/*
 * Static factories that each build a Volley request but do not enqueue it, so the caller still has
 * to add the result to a request queue. Form variants create NormalFormRequest objects that
 * deliver the raw body as a String. JSON variants create JsonObjectHeadersRequest objects whose
 * body is the JSON object's text. The upload variant creates a MultipartRequest that is fixed to
 * POST, and in every variant a null headers map falls back to Volley's default headers.
 */
package com.norlador.microhealth.http.volleyextention;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.norlador.microhealth.http.volleyextention.toolbox.JsonObjectHeadersRequest;
import com.norlador.microhealth.http.volleyextention.toolbox.MultipartRequest;
import com.norlador.microhealth.http.volleyextention.toolbox.NormalFormRequest;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GvcHttp {
	/**
	 * The map is what the request's getParams returns, one value per name; the map variants differ
	 * only in the Volley method constant.
	 */
	public static Request<?> getNormal(String url, Map<String, String> reqParas, Map<String, String> headers, Listener<String> listener, ErrorListener eListener) {
		return new NormalFormRequest(Request.Method.GET, url, listener, eListener, reqParas, headers);
	}
	
	public static Request<?> deleteNormal(String url, Map<String, String> reqParas, Map<String, String> headers, Listener<String> listener, ErrorListener eListener) {
		return new NormalFormRequest(Request.Method.DELETE, url, listener, eListener, reqParas, headers);
	}
	
	public static Request<?> postNormal(String url, Map<String, String> reqParas, Map<String, String> headers, Listener<String> listener, ErrorListener eListener) {
		return new NormalFormRequest(Request.Method.POST, url, listener, eListener, reqParas, headers);
	}
	
	/**
	 * List variants keep duplicate names, so pairs id=1 and id=2 both survive where a map would
	 * keep one; getParams then returns null and the list sits behind getRepeatParams.
	 */
	public static Request<?> postNormalWithRepeatParams(String url, List<BasicNameValuePair>reqParas, Map<String, String> headers, Listener<String> listener, ErrorListener eListener) {
		return new NormalFormRequest(Request.Method.POST, url, listener, eListener, reqParas, headers);
	}
	
	public static Request<?> getNormalWithRepeatParams(String url, List<BasicNameValuePair>reqParas, Map<String, String> headers, Listener<String> listener, ErrorListener eListener) {
		return new NormalFormRequest(Request.Method.GET, url, listener, eListener, reqParas, headers);
	}
	
	public static Request<?> putNormal(String url, Map<String, String> reqParas, Map<String, String> headers, Listener<String> listener, ErrorListener eListener) {
		return new NormalFormRequest(Request.Method.PUT, url, listener, eListener, reqParas, headers);
	}

	/**
	 * A status beginning with 20 and an empty body yields a success with a null object, so the
	 * listener must accept null; any other body that reaches parsing must be valid JSON, or the
	 * error listener gets a ParseError.
	 */
	public static Request<?> postJson(String url, JSONObject jsonRequest, Map<String, String> headers, Listener<JSONObject> listener, ErrorListener eListener) {
		return new JsonObjectHeadersRequest(Method.POST, url, jsonRequest, listener, eListener, headers);
	}

	public static Request<?> json(int requestMethod, String url, JSONObject jsonRequest, Map<String, String> headers, Listener<JSONObject> listener, ErrorListener eListener) {
		return new JsonObjectHeadersRequest(requestMethod, url, jsonRequest, listener, eListener, headers);
	}
	
	public static Request<?> getJson(String url, JSONObject jsonRequest, Map<String, String> headers, Listener<JSONObject> listener, ErrorListener eListener) {
		return new JsonObjectHeadersRequest(Method.GET, url, jsonRequest, listener, eListener, headers);
	}
	
	public static Request<?> putJson(String url, JSONObject jsonRequest, Map<String, String> headers, Listener<JSONObject> listener, ErrorListener eListener) {
		return new JsonObjectHeadersRequest(Method.PUT, url, jsonRequest, listener, eListener, headers);
	}

	/**
	 * Both part maps are only stored and exposed through getters, and success is reported as fixed
	 * text rather than the server's body.
	 */
	public static Request<?> upload(String url, Map<String, File> fileParts, Map<String, String> strParts, Map<String, String> headers, Listener<String> listener, ErrorListener eListener) {
		return new MultipartRequest(url, listener, eListener, fileParts, strParts, headers);
	}
}
