/*
 * Builds a progress dialog from a style and a layout looked up by name at runtime, and returns
 * null when either id is not positive.
 */
package com.mob.smssdk;

import android.app.Dialog;
import android.content.Context;

import com.mob.tools.utils.R;

public class CommonDialog {
	
	public static final Dialog ProgressDialog(Context context){
		int id = R.getStyleRes(context, "CommonDialog");
		if(id > 0){
			Dialog dialog = new Dialog(context,id);
			id = R.getLayoutRes(context, "smssdk_progress_dialog");
			if(id > 0){
				dialog.setContentView(id);
				return dialog;
			}
		}
		return null;
	}
	
}
