package com.norlador.microhealth.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.norlador.microhealth.common.Logger;
import com.norlador.microhealth.entity.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: keeps the signed-in user's tokens and names, and sets up the image loader and
 * the chat SDK.
 */
public class HealthApplication extends Application {
	private static final String SP_NAME = "sp_user_file";

	/** The signed-in user's profile, null for a guest. */
	public static UserModel PROFILE;
	/** Sent as the authorization header of every signed-in request. */
	public static String ACCESS_TOKEN = "";

	private static final Logger logger = new Logger("HealthApplication", true);
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	public static final Thread.UncaughtExceptionHandler sUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			logger.e("uncaught exception in " + thread.getName() + ": " + ex);
			if (sDefaultHandler != null) {
				sDefaultHandler.uncaughtException(thread, ex);
			}
		}
	};

	private static HealthApplication instance;

	public static HealthApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		EMChat.getInstance().init(this);
	}

	private SharedPreferences sp() {
		return getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		sp().edit().putString(key, value).commit();
	}

	public String getRefreshToken() {
		return sp().getString("refresh_token", "");
	}

	public void setRefreshToken(String refreshToken) {
		put("refresh_token", refreshToken);
	}

	/** The app's user name, which names the user's database file. */
	public String getAPPUsername() {
		return sp().getString("app_username", "");
	}

	public void setAPPUsername(String username) {
		put("app_username", username);
	}

	public void setAPPUserNickname(String nickname) {
		put("app_user_nickname", nickname);
	}

	/** The chat user name. */
	public void setUserName(String username) {
		put("em_username", username);
	}

	/** The chat password. */
	public void setPassword(String password) {
		put("em_password", password);
	}

	/**
	 * Signs out of the chat service and forgets the chat credentials; callback may be null.
	 */
	public void logout(EMCallBack callback) {
		setUserName("");
		setPassword("");
		if (callback == null) {
			EMChatManager.getInstance().logout();
		} else {
			EMChatManager.getInstance().logout(callback);
		}
	}
}
