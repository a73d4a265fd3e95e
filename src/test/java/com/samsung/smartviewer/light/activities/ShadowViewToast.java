package com.samsung.smartviewer.light.activities;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host's part for a text toast's view: Android gives an app that targets SDK 29 a
 * view for Toast.makeText, which Robolectric's toast lacks.
 */
@Implements(Toast.class)
public class ShadowViewToast extends ShadowToast {
	private View textView;

	@Implementation
	@Override
	protected View getView() {
		View view = super.getView();
		if (view != null) {
			return view;
		}
		if (textView == null) {
			textView = new TextView(RuntimeEnvironment.getApplication());
		}
		return textView;
	}
}
