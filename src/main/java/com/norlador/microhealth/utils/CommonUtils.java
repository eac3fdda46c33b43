package com.norlador.microhealth.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.widget.TweetImageSpan;
import com.norlador.microhealth.ui.widget.TweetURLSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
	private static final String AT_USER_SCHEME = "user://";
	private static final String AT_SCHEMA_SCHEME = "schema://";

	/**
	 * What a tap on an @user or a schema link in a formatted text does.
	 */
	public interface IFormatText {
		void onAtUserClick(int userId);

		void onAtSchemaClick(int schemaId);
	}

	/**
	 * The address at which the file uploaded under key is served.
	 */
	public static String getQiniuUrl(String key) {
		return HttpManager.SERVER + "/files/" + key;
	}

	/**
	 * Formats a time in milliseconds as year-month-day hours:minutes; null gives an empty string.
	 */
	public static String getCurrentFormatTimeString(Long millis) {
		if (millis == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
	}

	public static String getCurrentMilliTimeString() {
		return String.valueOf(System.currentTimeMillis());
	}

	public static float getDipValue(float dip, Resources resources) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
	}

	public static float dp2px(float dp, Resources resources) {
		return getDipValue(dp, resources);
	}

	/**
	 * A new upload key for a schema's cover.
	 */
	public static String generateSchemaName() {
		return "schema_" + getCurrentMilliTimeString() + ".jpg";
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static void hideOrShowSoftInput(Activity activity, boolean show) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		if (show) {
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		} else if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * The html of an @user mention, which getFormatText turns into a link to that user.
	 */
	public static String wrapAtUserHtml(String nickname, int userId) {
		return "<a href=\"" + AT_USER_SCHEME + userId + "\">@" + Html.escapeHtml(nickname) + "</a>";
	}

	/**
	 * Renders the html of a text and makes its @user and schema links call formatText.
	 */
	public static CharSequence getFormatText(Context context, String text, final IFormatText formatText) {
		SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(text));
		for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
			final String url = span.getURL();
			ClickableSpan link;
			if (url.startsWith(AT_USER_SCHEME) || url.startsWith(AT_SCHEMA_SCHEME)) {
				link = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (url.startsWith(AT_USER_SCHEME)) {
							formatText.onAtUserClick(Integer.parseInt(url.substring(AT_USER_SCHEME.length())));
						} else {
							formatText.onAtSchemaClick(Integer.parseInt(url.substring(AT_SCHEMA_SCHEME.length())));
						}
					}
				};
			} else {
				continue;
			}
			int start = builder.getSpanStart(span);
			int end = builder.getSpanEnd(span);
			builder.removeSpan(span);
			builder.setSpan(link, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/**
	 * Shows the emotions of the view's text as images and its web addresses as links.
	 */
	public static void vividTweet(TextView view, TweetImageSpan imageSpan) {
		Spannable text = imageSpan.getImageSpan(view.getText());
		Linkify.addLinks(text, Linkify.WEB_URLS);
		URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			text.removeSpan(span);
			text.setSpan(new TweetURLSpan(span.getURL()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(text);
		if (spans.length > 0) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
