/*
 * Mutable holder for an error code, short detail text and status code, printable through toString.
 */
package com.norlador.microhealth.http;

public class ResponseError {
	public int errorCode;
	public String shortDetail;
	public int statusCode;

	@Override
	public String toString() {
		return "ResponseError [errorCode=" + errorCode
				+ ", shortDetail=" + shortDetail + ", statusCode=" + statusCode
				+ "]";
	}
}
