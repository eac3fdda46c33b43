/*
 * Volley request whose body is the raw bytes of one file read from a path. It is sent with the
 * given content type, or Volley's default when that is empty, and custom headers replace the
 * defaults when given. The response body is always returned as a String.
 */
package com.norlador.microhealth.http.volleyextention.toolbox;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 用Volley库上传二进制流
 */
public class UploadFileRequest extends Request<String> {
	private Response.Listener<String> listener;
	// 将要上传文件的路径
	private String filePath = "";
	private String contentType = "";
	private Map<String, String> headerMap = null;

	/**
	 * 创建一个请求，同时上传一个文件
	 */
	public UploadFileRequest(int method, String url, String filePath, String contentType, Map<String, String> headMap, Listener<String> listener,
			ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
		this.headerMap = headMap;
		this.filePath = filePath;
		this.contentType = contentType;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// If the header charset is unsupported, the bytes are decoded with the platform
			// default, so parsing never reports an error.
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		// There is no null check here, so the listener must be non-null.
		listener.onResponse(response);
	}

	/**
	 * 读取文件内容作为请求体
	 */
	@Override
	public byte[] getBody() throws AuthFailureError {
		FileInputStream fis = null;
		File file = new File(filePath);
		// The buffer starts at the file's length and grows if more is read; each call to getBody
		// reads the whole file again.
		ByteArrayBuffer bufferArray = new ByteArrayBuffer((int) file.length());
		try {
			fis = new FileInputStream(file);
			byte[] buffer = new byte[20 * 1024];
			int byteRead = 0;
			// The file is read in chunks of 20 KB: a 50 KB file normally arrives as appends of 20,
			// 20 and 10 KB.
			while ((byteRead = fis.read(buffer)) != -1) {
				bufferArray.append(buffer, 0, byteRead);
			}
		} catch (FileNotFoundException e) {
			// A file that is missing or unreadable fails the request instead of sending an empty or
			// partial body.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// buffer() returns the backing array, whose length is its capacity, so it matches the
		// content only when the file length did not change during the read.
		return bufferArray.buffer();
	}

	@Override
    public String getBodyContentType() {
        // A null or empty contentType falls back to Volley's default form content type.
        return TextUtils.isEmpty(contentType) ? super.getBodyContentType() : contentType;
    }

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headerMap == null ? super.getHeaders() : headerMap;
	}
}
