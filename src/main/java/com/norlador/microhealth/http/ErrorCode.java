/*
 * Fixed integer error codes in three ranges: 0 to 11 for general request, access and permission
 * failures, 100 to 105 for login, token and account failures, and 200 for a missing case.
 */
package com.norlador.microhealth.http;

public interface ErrorCode {
	int UNKNOWN = 0;
	int URL_NOT_FOUND = 1;
	int INVALID_CONTENT_TYPE = 2;
	int INVALID_REQUEST_BODY = 3;
	int UNAUTHORIZED = 4;
	int SERVER_ERROR = 5;
	int ACCESSTOKEN_PERMISSION_DENIED = 6;
	int USER_PERMISSION_DENIED = 7;
	int APP_PERMISSION_DENIED = 8;
	int MISS_REQUIRED_FIELDS = 9;
	int INVALID_VALUES = 10;
	int INVALID_ACCESS_TOKEN = 11;

	int INVALID_EMAILL_PASSWORD = 100;
	int INVALID_CLIENT_ID = 101;
	int INVALID_REFRESH_TOKEN = 102;
	int INVALID_GRANT_TYPE = 103;
	int EMAIL_ALREADY_EXIST = 104;
	int USERNAME_ALREADY_EXIST = 105;

	int CASE_NOT_EXIST = 200;
}
