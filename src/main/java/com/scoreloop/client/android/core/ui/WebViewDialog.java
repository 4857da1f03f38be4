package com.scoreloop.client.android.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Map;

/**
 * Dialog hosting a JavaScript-enabled WebView whose navigation, load and error events are
 * forwarded to overridable hooks.
 */
public class WebViewDialog extends ScoreloopCustomDialog {

	/**
	 * Wraps the WebView so that removing the dialog's view from the window triggers onDetached.
	 */
	final class DetachAwareLayout extends FrameLayout {

		private WebViewDialog dialog;

		public DetachAwareLayout(Context context) {
			super(context);
			dialog = WebViewDialog.this;
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			dialog.onDetached();
		}
	}

	/**
	 * The loading flag pairs each showProgress with one hideProgress, even though the WebView may
	 * report several start and finish events for a single page.
	 */
	final class PageClient extends WebViewClient {

		private WebViewDialog dialog;
		private boolean loading;

		private PageClient() {
			super();
			dialog = WebViewDialog.this;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			dialog.onResourceLoad(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (loading) {
				dialog.hideProgress();
				view.requestFocus();
				loading = false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Progress is not shown while the dialog is not showing, since no window exists yet to
			// attach it to.
			if (!loading && dialog.isShowing()) {
				dialog.showProgress();
				loading = true;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return dialog.handleUrl(url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			dialog.onLoadError();
		}
	}

	private WebViewClient client;
	protected WebView webView;

	public WebViewDialog(Context context, int theme) {
		super(context, theme);

		this.webView = new WebView(getContext());
		this.client = this.new PageClient();
		this.webView.setWebViewClient(this.client);

		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
	}

	/**
	 * Callback triggered when this dialogue is detached from its parent.
	 */
	protected void onDetached() {
	}

	/**
	 * Back first walks the WebView history and only cancels at its start. The back event is
	 * handled here and not passed to super, which would cancel the dialog on key release.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (this.webView.canGoBack()) {
				this.webView.goBack();
			} else {
				cancel();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Arranges the content of this dialog.
	 * <p>
	 * This is invoked from {@link #onCreate(Bundle)}.
	 * </p>
	 */
	protected void layoutContent() {

		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		Display display = getWindow().getWindowManager().getDefaultDisplay();

		// The minimum size is the display size less 20 pixels of height and 10 of width, applied
		// to both the outer layout and the wrapper.
		layout.setMinimumHeight(display.getHeight() - 20);
		layout.setMinimumWidth(display.getWidth() - 10);
		setContentView(layout);

		this.webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));

		DetachAwareLayout wrapper = new DetachAwareLayout(context);
		wrapper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));

		display = getWindow().getWindowManager().getDefaultDisplay();
		wrapper.setMinimumHeight(display.getHeight() - 20);
		wrapper.setMinimumWidth(display.getWidth() - 10);

		wrapper.addView(this.webView);
		layout.addView(wrapper);
	}

	/**
	 * Hides provided progress.
	 * <p>
	 * This is invoked when a page has finished loading after
	 * {@link #showProgress()} was triggered.
	 * </p>
	 */
	protected void hideProgress() {
	}

	/**
	 * Loads given URL into the configured WebView.
	 * 
	 * @param url
	 *            The URL to load.
	 */
	public final void loadUrl(String url) {
		this.webView.loadUrl(url);
	}

	/**
	 * Loads given URL using given parameters into the configured WebView.
	 * 
	 * @param url
	 *            The URL to load.
	 * @param params
	 *            The HTTP parameters to append to the query part of the URL.
	 */
	public final void loadUrlWithParams(String url, Map<String, String> params) {
		// appendQueryParameter encodes each key and value and adds them after any query already in
		// url. Map iteration order decides the parameter order.
		Uri.Builder builder = Uri.parse(url).buildUpon();

		for (String key : params.keySet()) {
			builder.appendQueryParameter(key, params.get(key));
		}

		loadUrl(builder.build().toString());
	}

	/**
	 * Callback triggered whenever this dialog is created.
	 * 
	 * @param savedInstanceState
	 *            May be <code>null</code> here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutContent();
	}

	/**
	 * Called whenever a resource was loaded.
	 * 
	 * @param url
	 *            The URL of the resource loaded.
	 */
	protected void onResourceLoad(String url) {
	}

	/**
	 * Clears all available cookies.
	 */
	@SuppressWarnings("deprecation")
	public final void clearCookies() {
		// createInstance must be called before CookieManager is used on older platforms; sync then
		// writes the removal to storage.
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getContext());
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.removeAllCookie();
		cookieSyncManager.sync();
	}

	/**
	 * Scrolls the currently loaded document horizontally.
	 * <p>
	 * This functions uses {@link WebView#scrollTo(int, int)} with a horizontal
	 * offset of {@code 220} pixels.
	 * </p>
	 */
	public void scrollToEnd() {
		this.webView.scrollTo(220, 0);
	}

	/**
	 * Lets subclasses handle given URL instead of loading it.
	 * 
	 * @param url
	 *            The URL triggered.
	 * @return {@code true} if the URL was handled; {@code false} otherwise.
	 */
	protected boolean handleUrl(String url) {

		return false;
	}

	/**
	 * Shows provided progress.
	 * <p>
	 * This is invoked when a page starts loading, but only if no previous
	 * load is already pending and the dialog is showing.
	 * </p>
	 */
	protected void showProgress() {
	}

	/**
	 * Called when a load error occurs.
	 */
	public void onLoadError() {
	}

	/**
	 * Stops all currently pending loads.
	 */
	public final void stopLoading() {
		this.webView.stopLoading();
	}
}
