/*
 * WebView dialog that loads its stored url when started and ignores page-finished events.
 */
package com.scoreloop.client.android.core.ui;

import android.webkit.WebView;

public class PaymentDialog extends WebViewDialog {
	private String url;
	
	@Override
	protected void onStart() {
		loadUrl(url);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {}
}
