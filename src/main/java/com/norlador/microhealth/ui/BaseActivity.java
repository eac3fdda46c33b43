/*
 * Supplies the shared lifecycle for the app's plain activities. onCreate installs the
 * application's uncaught-exception handler and, unless isAutoInitView is overridden to false, runs
 * baseInit, which sets the subclass layout, fills @ViewInject fields from it, locks portrait and
 * only then calls initView. A database helper is fetched lazily and released in onDestroy. When
 * isListenNetwork returns true, onResume registers a connectivity receiver and onPause unregisters
 * it, and each broadcast is routed to onNetworkConnected or onNetworkDisconnected.
 */
package com.norlador.microhealth.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.norlador.microhealth.R;
import com.norlador.microhealth.common.Logger;
import com.norlador.microhealth.db.DatabaseHelper;
import com.norlador.microhealth.ui.common.ToastHelper;
import com.norlador.microhealth.ui.common.ViewInject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseActivity extends Activity {
	public static enum ActivityAnimatinType {
		BottomIO, RightInLeftOut, ScaleIO
	}

	/**
	 * getClass() is the runtime subclass, so each concrete activity logs under its own simple
	 * name.
	 */
	protected Logger logger = new Logger(getClass().getSimpleName(), true);

	private DatabaseHelper databaseHelper;
	private BroadcastReceiver mNetworkReceiver;

	/**
	 * Acquires the ORMLite helper on first use and caches it, so each activity holds at most one
	 * acquisition, which onDestroy balances with a single releaseHelper.
	 */
	public DatabaseHelper getDBHelper() {
		return (databaseHelper == null) ? (databaseHelper = OpenHelperManager
				.getHelper(getContext(), DatabaseHelper.class))
				: databaseHelper;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logger.d("释放db helper");
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			// Clearing the field after release makes a later getDBHelper acquire a fresh helper
			// instead of returning the released one.
			databaseHelper = null;
		}
	}

	/**
	 * Login state lives in a static application field; a non-null profile means logged in.
	 */
	protected boolean isLogin() {
		return HealthApplication.PROFILE != null;
	}

	public Context getContext() {
		return BaseActivity.this;
	}

	public void toastS(String content) {
		Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
	}

	public void toastS(int StrId) {
		Toast.makeText(getContext(), StrId, Toast.LENGTH_SHORT).show();
	}

	public void toastL(String content) {
		Toast.makeText(getContext(), content, Toast.LENGTH_LONG).show();
	}

	public void toastL(int StrId) {
		Toast.makeText(getContext(), StrId, Toast.LENGTH_LONG).show();
	}

	public void toastCS(String content) {
		ToastHelper
				.makeText(getContext(), content, 2000)
				.setAnimation(R.style.PopToast).show();
	}

	public void toastCS(int StrId) {
		ToastHelper.makeText(getContext(), StrId, 2000)
				.setAnimation(R.style.PopToast).show();
	}

	public void toastCL(String content) {
		ToastHelper.makeText(getContext(), content,
				3500).setAnimation(R.style.PopToast)
				.show();
	}

	public void toastCL(int StrId) {
		ToastHelper.makeText(getContext(), StrId,
				3500).setAnimation(R.style.PopToast)
				.show();
	}

	/**
	 * Only String, Integer, Boolean and Float values are written; any other type, or null, matches
	 * no branch, so commit runs with nothing changed. For example, setPreference("p", "k", 3)
	 * takes the putInt branch.
	 */
	public void setPreference(String name, String key, Object value) {
		SharedPreferences.Editor editor = getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		}
		editor.commit();
	}

	/**
	 * A missing key yields "", and a key written through setPreference as a non-String makes
	 * getString throw ClassCastException.
	 */
	public String getPreference(String name, String key) {
		return getSharedPreferences(name, Context.MODE_PRIVATE).getString(key,
				"");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs on every activity creation, each time setting the same process-wide default handler
		// for all threads.
		Thread.setDefaultUncaughtExceptionHandler(HealthApplication.sUncaughtExceptionHandler);
		getActionBar();

		// A subclass returning false from isAutoInitView gets no layout, injection or initView
		// call and must do that setup itself.
		if (isAutoInitView()) {
			baseInit();
		}
	}
	
	public void setActionBarTitle(String title){
	}

	/**
	 * 默认基础初始化
	 * 
	 */
	protected void baseInit() {
		// Only a positive layout id is applied.
		if (getLayoutId() > 0) {
			setContentView(getLayoutId());
		}
		// Injection must follow setContentView so findViewById can see the layout, and precede
		// initView so subclass code finds its fields already set.
		autoInjectAllField();
		logger.i("=====");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume and onPause must get the same answer from isListenNetwork so every registration
		// is matched by one unregistration.
		if (isListenNetwork()) {
			unregisterReceiver(mNetworkReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isListenNetwork()) {
			// The receiver is built once and reused across later resumes.
			if (mNetworkReceiver == null) {
				initNetworkReceiver();
			}
			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mNetworkReceiver, filter);
		}

	}

	/**
	 * 网络断开重写(请注册网络广播)
	 */
	protected void onNetworkDisconnected() {

	}

	/**
	 * 网络重连重写
	 */
	protected void onNetworkConnected() {

	}

	/**
	 * The callback is chosen only by whether an active network exists: any non-null NetworkInfo
	 * calls onNetworkConnected, null calls onNetworkDisconnected.
	 */
	private void initNetworkReceiver() {
		mNetworkReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null) {
					onNetworkConnected();
				} else {
					onNetworkDisconnected();
				}
			}
		};
	}

	public abstract void initView();

	public abstract int getLayoutId();

	public abstract void doOnClick(View view);

	/**
	 * 自动注入域，
	 * 
	 */
	public void autoInjectAllField() {
		// Only fields declared on the runtime class are scanned, so annotated fields on an
		// intermediate superclass are left untouched.
		try {
			// 获得当前类
			Class<?> clazz = this.getClass();
			// 获得当前所有声明的域
			Field[] declaredFields = clazz.getDeclaredFields();
			// 循环设置所有添加注解的域允许访问
			for (Field field : declaredFields) {
				// 判断这个域是不是有这个注解
				if (field.isAnnotationPresent(ViewInject.class)) {
					ViewInject anno = field
							.getAnnotation(ViewInject.class);
					int id = anno.value();
					// Ids of zero or below are skipped and the field keeps its value.
					if (id > 0) {
						// Needed because annotated fields such as CityActivity's mListView are
						// private.
						field.setAccessible(true);
						// A view of the wrong type throws IllegalArgumentException; since the loop
						// sits inside the try, that also stops injection of every later field.
						field.set(this, this.findViewById(id));
					}
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public boolean isAutoInitView() {
		return true;
	}

	protected boolean isListenNetwork() {
		return false;
	}

	/**
	 * 判断APP在前台还是后台运行
	 */
	public boolean isAppBackground(Context context) {
		// Scans running processes for the one named like this package; the result is true only
		// when its importance equals IMPORTANCE_BACKGROUND exactly, and false when no process
		// matches.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
		boolean isBackground = false;
		for (RunningAppProcessInfo task : tasks) {
			if (task.processName.equals(context.getPackageName())) {
				isBackground = (task.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
				break;
			}
		}
		return isBackground;
	}
}
