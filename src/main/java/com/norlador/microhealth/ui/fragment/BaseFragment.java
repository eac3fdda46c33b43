/*
 * Base fragment with toast helpers and reflective view binding. The S and L methods use the system
 * Toast, short and long. CS and CL use ToastHelper for 2000 and 3500 ms with the PopToast
 * animation.
 */
package com.norlador.microhealth.ui.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.norlador.microhealth.R;
import com.norlador.microhealth.common.Logger;
import com.norlador.microhealth.ui.common.ToastHelper;
import com.norlador.microhealth.ui.common.ViewInject;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment {
	protected Logger logger = new Logger(BaseFragment.class.getSimpleName(), true);

	public void toastS(String content) {
		Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
	}

	public void toastS(int strId) {
		Toast.makeText(getActivity(), strId, Toast.LENGTH_SHORT).show();
	}

	public void toastL(String content) {
		Toast.makeText(getActivity(), content, Toast.LENGTH_LONG).show();
	}

	public void toastL(int strId) {
		Toast.makeText(getActivity(), strId, Toast.LENGTH_LONG).show();
	}

	public void toastCS(String content) {
		ToastHelper.makeText(getActivity(), content, 2000).setAnimation(R.style.PopToast).show();
	}

	public void toastCS(int strId) {
		ToastHelper.makeText(getActivity(), strId, 2000).setAnimation(R.style.PopToast).show();
	}

	public void toastCL(String content) {
		ToastHelper.makeText(getActivity(), content, 3500).setAnimation(R.style.PopToast).show();
	}

	public void toastCL(int strId) {
		ToastHelper.makeText(getActivity(), strId, 3500).setAnimation(R.style.PopToast).show();
	}

	/**
	 * Call with the inflated root before using any annotated field.
	 */
	public void autoInjectAllField(View view) {
		try {
			final Class<?> clazz = this.getClass();
			// Only fields declared on the runtime class are scanned; annotated fields of
			// superclasses stay unset.
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				if (field.isAnnotationPresent(ViewInject.class)) {
					ViewInject viewInject = field.getAnnotation(ViewInject.class);
					int id = viewInject.value();
					// Ids of zero or less, including the default, are skipped.
					if (id > 0) {
						field.setAccessible(true);
						// A view whose type does not fit the field throws
						// IllegalArgumentException. The catch sits outside the loop, so the
						// remaining fields stay unset.
						field.set(this, view.findViewById(id));
					}
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
