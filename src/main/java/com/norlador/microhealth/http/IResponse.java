/*
 * Callback pair through which one result arrives, either typed or as a ResponseError.
 */
package com.norlador.microhealth.http;

public interface IResponse<T> {
	void onSuccess(T response);
	void onError(ResponseError response);
}
