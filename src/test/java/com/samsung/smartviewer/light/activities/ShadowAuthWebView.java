package com.samsung.smartviewer.light.activities;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Plays the host's part for WebView's HTTP auth store, which Robolectric's WebView lacks. */
@Implements(WebView.class)
public class ShadowAuthWebView extends ShadowWebView {
	String[] auth;

	@Implementation
	protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
		auth = new String[] { host, realm, username, password };
	}
}
