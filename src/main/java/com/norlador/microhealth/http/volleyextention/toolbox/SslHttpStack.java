package com.norlador.microhealth.http.volleyextention.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * The stack every RequestQueue of the app is given. A NormalFormRequest's params, repeated names
 * included, travel in the query string for GET and DELETE and as the form body for POST and PUT;
 * any other request sends its own body.
 */
public class SslHttpStack extends BaseHttpStack {

	@Override
	public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		String url = request.getUrl();
		int method = request.getMethod();
		boolean paramsInQuery = method == Method.GET || method == Method.DELETE;
		byte[] body = null;
		if (request instanceof NormalFormRequest) {
			String form = encodeForm((NormalFormRequest) request);
			if (paramsInQuery) {
				if (form.length() > 0) {
					url += (url.contains("?") ? "&" : "?") + form;
				}
			} else {
				body = form.getBytes("UTF-8");
			}
		} else if (!paramsInQuery) {
			body = request.getBody();
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(request.getTimeoutMs());
		connection.setReadTimeout(request.getTimeoutMs());
		connection.setUseCaches(false);
		connection.setRequestMethod(methodName(method));
		Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
		headers.putAll(additionalHeaders);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getValue() != null) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", request.getBodyContentType());
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}

		int statusCode = connection.getResponseCode();
		if (statusCode == -1) {
			throw new IOException("Could not retrieve response code from HttpUrlConnection.");
		}
		List<Header> responseHeaders = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
			if (entry.getKey() != null) {
				for (String value : entry.getValue()) {
					responseHeaders.add(new Header(entry.getKey(), value));
				}
			}
		}
		InputStream content = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return new HttpResponse(statusCode, responseHeaders, connection.getContentLength(), content);
	}

	private static String encodeForm(NormalFormRequest request) throws IOException, AuthFailureError {
		String encoding = "UTF-8";
		StringBuilder sb = new StringBuilder();
		Map<String, String> params = request.getParams();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				append(sb, entry.getKey(), entry.getValue(), encoding);
			}
		}
		List<BasicNameValuePair> repeated = request.getRepeatParams();
		if (repeated != null) {
			for (BasicNameValuePair pair : repeated) {
				append(sb, pair.getName(), pair.getValue(), encoding);
			}
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, String name, String value, String encoding) throws IOException {
		if (sb.length() > 0) {
			sb.append('&');
		}
		sb.append(URLEncoder.encode(name, encoding)).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, encoding));
	}

	private static String methodName(int method) {
		switch (method) {
			case Method.POST:
				return "POST";
			case Method.PUT:
				return "PUT";
			case Method.DELETE:
				return "DELETE";
			case Method.HEAD:
				return "HEAD";
			case Method.OPTIONS:
				return "OPTIONS";
			case Method.TRACE:
				return "TRACE";
			case Method.PATCH:
				return "PATCH";
			default:
				return "GET";
		}
	}
}
