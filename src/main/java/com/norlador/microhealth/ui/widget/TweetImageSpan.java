/*
 * Builds the key-to-drawable map once in a static block, pairing EMOTION_KEYS with EMOTION_IDS by
 * index, so the two arrays must keep the same length and order. getImageSpan searches the text for
 * each key in map order. It lays a fixed-size ImageSpan over every occurrence, first removing any
 * image span already covering that range.
 */
package com.norlador.microhealth.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.norlador.microhealth.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emotions a text may hold as keys such as "[微笑]", and their images.
 */
public class TweetImageSpan {
	public static final String[] EMOTION_KEYS = { "[微笑]", "[大笑]", "[害羞]", "[调皮]", "[惊讶]", "[流泪]", "[生气]",
			"[睡觉]", "[疑问]", "[再见]", "[鼓掌]", "[得意]", "[委屈]", "[可爱]", "[酷]", "[吐]", "[晕]", "[爱心]",
			"[心碎]", "[赞]", "[握手]" };
	private static final int[] EMOTION_IDS = { R.drawable.emotion_01, R.drawable.emotion_02, R.drawable.emotion_03,
			R.drawable.emotion_04, R.drawable.emotion_05, R.drawable.emotion_06, R.drawable.emotion_07,
			R.drawable.emotion_08, R.drawable.emotion_09, R.drawable.emotion_10, R.drawable.emotion_11,
			R.drawable.emotion_12, R.drawable.emotion_13, R.drawable.emotion_14, R.drawable.emotion_15,
			R.drawable.emotion_16, R.drawable.emotion_17, R.drawable.emotion_18, R.drawable.emotion_19,
			R.drawable.emotion_20, R.drawable.emotion_21 };
	/**
	 * A LinkedHashMap keeps the array order, which sets the order in which the keys are applied.
	 */
	public static final Map<String, Integer> EMOTIONS = new LinkedHashMap<String, Integer>();
	static {
		for (int i = 0; i < EMOTION_KEYS.length; i++) {
			EMOTIONS.put(EMOTION_KEYS[i], EMOTION_IDS[i]);
		}
	}

	private Context mContext;

	public TweetImageSpan(Context context) {
		mContext = context;
	}

	/**
	 * The text with an image over each emotion key in it; the keys stay in the text.
	 */
	public Spannable getImageSpan(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		String s = text.toString();
		int size = mContext.getResources().getDimensionPixelSize(R.dimen.face_img_size);
		for (Map.Entry<String, Integer> e : EMOTIONS.entrySet()) {
			// Each next search starts one past the last match, so every occurrence is found;
			// "[赞][赞]" matches at 0 and 3.
			for (int i = s.indexOf(e.getKey()); i >= 0; i = s.indexOf(e.getKey(), i + 1)) {
				int end = i + e.getKey().length();
				// Removing the image spans already in the range keeps a span that came with the
				// text, or one from an earlier key, from stacking under the new one.
				for (ImageSpan old : builder.getSpans(i, end, ImageSpan.class)) {
					builder.removeSpan(old);
				}
				Drawable drawable = mContext.getResources().getDrawable(e.getValue());
				drawable.setBounds(0, 0, size, size);
				builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
}
