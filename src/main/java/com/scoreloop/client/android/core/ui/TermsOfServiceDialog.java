package com.scoreloop.client.android.core.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.scoreloop.client.android.core.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

public class TermsOfServiceDialog extends WebViewDialog {

	/**
	 * Callbacks raised by the dialog. onAccepted carries the version parsed from the accept link,
	 * which defaults to 1 when the link has none.
	 */
	public interface Delegate {
		public void onCancelled();

		public void onAccepted(Integer version);

		public void onDismissed();

		public void onError();

		public void onRejected();
	}

	/**
	 * Set in onStart and cleared when cancel, acceptance or a load error reports an outcome;
	 * onDetached reads it to decide whether to send onDismissed.
	 */
	private boolean active;
	private final Delegate delegate;
	private Drawable icon = null;
	private ProgressDialog progressDialog;
	private final Map<String, String> params;
	private final String url;

	public TermsOfServiceDialog(Context context, String url, Map<String, String> params, Delegate delegate) {
		super(context, 0);
		this.url = url;
		this.params = params;
		this.delegate = delegate;
		// The no-title feature has to be requested before content is set, so it stays in the
		// constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		// onStart later turns outside-touch cancelling off, so this setting only applies until the
		// dialog starts.
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void cancel() {
		// Cleared before super.cancel so that the detach which follows sees no pending outcome and
		// does not also report onDismissed.
		active = false;
		delegate.onCancelled();
		super.cancel();
	}

	@Override
	protected boolean handleUrl(String url) {

		final String TOS_ACCEPTED = "scoreloop://tos/accepted";
		final String TOS_REJECTED = "scoreloop://tos/rejected";

		// Returning true from either branch makes the WebView skip loading the custom-scheme link,
		// because PageClient returns this result from shouldOverrideUrlLoading.
		if (url.startsWith(TOS_ACCEPTED)) {
			int version = 1;

			// parse call data (contains TOS version)
			int paramIndex = url.indexOf('?');
			if (paramIndex != -1) {
				String query = url.substring(paramIndex + 1);
				String[] keyValues = query.split("&");
				for (String keyValue : keyValues) {
					String[] components = keyValue.split("=");
					if ("version".equalsIgnoreCase(components[0])) {
						version = Integer.parseInt(components[1]);
						break;
					}
				}
			}

			active = false;
			delegate.onAccepted(version);
			return true;
		} else if (url.startsWith(TOS_REJECTED)) {
			delegate.onRejected();
			return true;
		}

		return false;
	}

	@Override
	final protected void hideProgress() {
		// Called by PageClient when a page finishes and by onLoadError; the null check and the
		// reset below make repeat calls do nothing.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Swallow the exception.
			}
			progressDialog = null;
		}
	}

	private Drawable loadIcon() {
		// The embedded Base64 image is decoded once and cached in icon. If an IOException occurs,
		// icon stays null, so the progress dialog gets no icon and the next call tries to decode
		// again.
		if (icon == null) {
			try {
				final String iconBase64 = "iVBORw0KGgoAAAANSUhEUgAAADYAAAA2CAYAAACMRWrdAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAADbFJREFUeNrsWguMXOV1/ua+5v3Y5+zD3vVjbbMY79ZbY2Nsg0NI7NCGYItiHJKQEJG2tKhKRZVKtAUUqEriKEJUKUIBJRDVQUE0EDcY0gY2hmCIMXjt9QMbr73et3dndnZe9965j37/XeNikpldu6hSov2tf3dndOfc853/nO985459ruviD3FJ+ANdc8DmgM0BmwM2B2wO2O/zUrp2vHT+RSCgwa8qCPlVBPwaJNkHSZLgV2T+9onXHXBxreW4V1m2s7BkuzWW6/p8IkL8qUi+rCr7BlRZepuvux3H2V9y3KxZsuETAocX+sR1ssTti8mytNa23Wssx+m0bDSZjhNxqISEPdnnc2lrgtf20e5evtnt2G6P47gweDFtg6+hGyYKRglGyYKum/8LbCbkwmuCigLuNsN0t5u2s7xoOcmCaaFAhy17WpLx5ghqMoKq3BVUpI1+WbqJzr9IgDu5D30g3UQAuFfYjnubYVk36Ja9uFhyQnnDhm47cOm4uFKVgZAIsqas9SvSJzXZdxP3TvryDE1kZzyxinlKC/z3xZxRuqdo2h2pgoWxvI48I8ObIKJKkAlIOCIiPZR2YBBoyK/E6kKBlYmQujKkyn9Dx3YQ+DdpLGK7zr0F3b4rZ1jhsZyBiYIOy7IQJpKAIrE2aI/BzPNEBkwHJQeIBf3JukggGQ/I19He3cyIHfTtaQfuRQKbjmoTo/rtdF7//HjexGi2CMm1sbw+gquXN+OKhiiaY0EClDzzPEkMZIo4OpbFbwYn8e7IFAZSEuhQuCas3ZcIaVfx1OpTeWPlaNZAumAgGVaweUEcXU0JLK4JoSbk94IpFk+S9go4OJzFa6dTODqSgqooqI8FOqqD2lOxoLqZ6fp39HVoVsB806A2FAzrSd687XQ6z1y2sXlpHW5f1eI5wQhWTAOR8z0jk3jq7X68dWYKo5MWckVzk0lnz6QLaE34cef6VmxhgBbVRivauqUTGM8V8etT47R3Bq+eSmOMHDA/Efp8Iqitpq930Oc9v4Vj5bd3X0AeoYDWyRN4OVMo1R8by2B+XMM/frId27tap6v/Itd9u3vwvTf7URUMYHAyi5tXNOKfPnU5FtfGLtqWxcA8vvd9PNx9HFNM07aaKIOsjBHYpwu6eaAsebBcanXTem6yYNa/Pz6FK+fF8cS21VhSF7skyj05MYWfHR7iTXwYmMjgr9ctxLdu7Lp0Cic737V+KVa31uDLO99keqaxoDpSHw9pz9H3Nbxk/DwWQVZiixQkw313MqcvOjKcRldjBC/cseGSQYn1Dy8exMGhHCayBfzV1Qv+T6A+vFbNr8HzX1mHpoiC46MZTOb1RcJ3geEDPJJB2i6yJizL2ZYrGF/o50k1R1R8/9Y1SIT8l3zz7vdH8MK7A7DyBlbPj+HBGzo/1ga8uC6Ox29ZjbDiYjiVQzZvfIGpuk1gEZikgm7AtKxo0Sw9MDaZRzZXwMOf7UR7MnHJNxXU/8grR5Afz4JlS1AdXuP/uNe1bUncs3EZUhNZpOk3QT1QIhaBSTHMEnuRtEV3S8vOkiw2kSS2r1o0K8OHhtI4ylQQa2l9DB3N1dPvD0/iZzwtsAX8yYpmbFzSOKMtKhS83T+OU3RSpdpZlozjiqaqGT9398Z2/JCEcnxgEr7ayDLS2xbbcZ5SKI18lCmfyxQEo7j42volMxp7kw48vGs//uu9MQgFInI67FdwDSP44JYu7O4dhJXJQwpruO3KhTPa231kEA/tegf7+ieYPa4gMZ6wjM+0N+L+LVdiOUGWWxFS/53rluCeH77GWlOFH59jv3xaAEvSzlqDCqB9QQ02tTdXdOKFg/3Y9q8vQ2fTliNBT/eJLlA0LPznWyfxy2NDIEsJjYXL2POuW1r5tB57/SjuevJXcCkx1EgAmjRNALpu4dk97+GVwwP4yd2b8IkKp35jZwseqosgPaXDLwfX8uNJsqJ7mW07jSJt1i1OErFa1sCBgQlsf/yX0Is2Yuwh1IWeRhSbsgnRRIiFa2Mso4vDR1dLDeJBray9N/pG8ZdPdBOUi0hV2FMxQqJRY3q6M1oXxUSqiFsffwWnUuXloWDuVa21lD+WEMeNxNQuxpZOT8fSsRXNlXN6xy8OoTCeQygeYhzc31JqgjSoEz3xKtbKedUV7T3y370UhSWEaU+I3w8vT3/SsSABjw2m8eirRyraamd2CCnouJ527ZBs215o808foz+PRsqtCYrfPSdGASoIMcKInvG79vRsMj3pLWkoz6xDU4Vpe9GANx6Vs0diAzQVL/UOeONKudVaE+FIIMFmcB3LaZFcqxQRE5AsyYy0XPaDx0ancJZqHJoyfVPesNwuiYbPlK4Ol0/DM6k8RiiG1YAf3gxRzp4IFoGN50ymY66svSqhX2VZHBFc24wz9s50VM6NH+VWjLUS0JTzQrlShEtktioSQUM0VNZemizsGI5Xp6hgz3dO7WuUU9EK9V8iRzASPH0x+DhQfKaZk7QwbJ+MVMEs+0HRpxazSFOTYyxuuWwQxNjhGEX8UXsSrdWRsvYGKQaY0wyycq6iygy6Iq9t3auhpnj5QImxSgRI5JwrMEEv9CmO5R3hifHyzCMY64urF3lOOLxWFY8LBIud2+JvlQQkpmrO9fiLDcs8tiy3ejnWCMJSlAttXGhPhsmBkzfHV69eMoPgZpqynGSnBIFJ8jnWARm2F7132L0rra9RWd+4ZiEm0zlYYsxhagrFLbaQTMwsFDkcbr+mDX+2ckH58YMFvn8gA1lVPQCiJoUNTZ22pfC3n7bF+znau319G26pYE8vWTg8miUBKhBYBCaFp3fUVzKGg9FY477BDE6czaCt7nd3evFQ5we3rcNdNPDjfad59PJ03dFRMfGKJzZ/vnk5/uXGlRUDtO/0BCfjDMkl4DGoKPFRimWZNaJ6EzntmZZ37Vevvxzf3frHFe3tPT2Ow2M5xAKswYwxLDApbCCjtp57I1Gb3DqYNfHMO/2499MrKrCPhp23b8A2aspdh4ZI2zrEs4eWqiCn3RZcv6xpRgn17IF+ZNjI40GFLcaPR7d24bWT49h7auI8pXNCxpaOedg8gxIS68f7TyFX8mFeWEK+mHtDYFLYql2nkHteLma3JiJ1+AFP4s61baiPBisau2lFi7dLttcFvRqczeqjyH32wBnKrgCmOGKsWzAP6xYmvS1OSrCbIAx1lvYOUog/d2gYDVURuJOjEFiYSa7oY7AN/T+KIwPH6jQXgwUHD/2id9ajg0qGnC0osR7YfQgjeYfSzU8BK+O2VQsuYECN9mYLijoX9/78IIpQEZUdCAwCi8AkuSWdpeFki+Nj9+UG+tBcFcMTbw/ge68d+9jnp8d+/R5+wui2UGeO5HR89vIGXCU03iWu+1/qwcsnU/Q5ilz/SejEILAITLLWtsZrI65j9ZaymbZwVXWHWlWLF6mqm6IaOmcxE81m/fv+PnzjxcOIh4MkGocn4+DfSAoNM6R8Wd36ymH8c/cJNNbVwEmNIn2s50euY3/TRwIiGAJbsnY6DdgDHMvaY05lbq5paKjS4gk8f/AMNF60hir9AwVwKeuRXx3FN3YfQYg6Uzw+55SLBze14zOXNV20rTzr8v6XD+JbrzO7kvVQi5R6PftOWnrxZklRCx9cdx7YOXAFS893G5nU1kRNbThcXYddR4Y42Z5FSyKIeYnwRTnxGw6kf88aeGz/IJLVVagWhKGXsCih4d7rLvOGxFkvtpSf05ev7zqA546n0dpYD19mAmPvvjVmZNJ/Kila3wWKJXLD1z+iYchNlrVBiyaerF/e0aY2tWA8qyMKE59YUIUty5uwvCGOBmpBoQw+vMQDUSFtesem8NPeYbzal0LalpCMhyGbuseePn8Apq4jGZSwua0W17fVs1WEUEt7H31uKb5oGOa9951J4adHhvF6fwamEhBPl6EPncZYb88JMzt5h09R9njPxSsDmxa5HLiaqGi/k1jUdmt1WzsQiiKVLcApiUfTKpZWh1iDfsQod4TNnGFjgD3teKqAkYJFxtVQEwtDsU1M9h3nPvGuEgjU113e2RRKNiFbNJDO5hGWXcynnSU1IVSzR0bJlCXOYVOcyAcI6vhEAaMcbP0MSDUndiefRer4EUyeOrGTPt5DH4e8Lzw+IjfLApNk0bttAil9xR+L/210fusViaZ58IViKBKJ+GZEOODwGmFX6DtB/QGeYkgRs30BUyPDmDpzOqOPn33UcawdNNygBkOPRecv3Bhvno9AIgHTp1BfOiQUb/qFTZsirmKMEo8dgtSSIcmFlcsgMzSA7JnTPcZUZoekqk97vGCLZy4XA0ySvb+9b39cJ+rYzjY1GNwejFctD1Qlklo0DtkfhMJ+JDSRUzIpwnWYjGhxMp1n3r9vZHO7XNv+kazIR8Ss5E3ZlqW4jnOrGgh+yR+vuoLgGgOxGCQtCJmzmQgoEcIyDPbXIsxsBsX05KieSfeWisWd1JbP0MGsl1UuzgX2EoB5bZNO2bwRw9Phk6VrZc1/lRIMLlQCwRotHPH5eEq8Kax8LsffA2SoA5zRu3mvN+lo9pwP01+2iWnJ9oTqCp7Netpay4AtkDWtTgmHZYUpxxpngHIu7UxYxWKfbRp7XdvpJuoemYF0bev884OywOb+L9UcsDlgc8DmgM0BmwM2B+z/bf2PAAMATcI05I9HXBsAAAAASUVORK5CYII=";
				icon = Drawable.createFromStream(new ByteArrayInputStream(Base64.decode(iconBase64)), "");
			} catch (IOException e) {
			}
		}

		return icon;
	}

	@Override
	public final void onLoadError() {
		// Reached through PageClient.onReceivedError. It calls super.cancel rather than this
		// class's cancel, so the delegate hears onError instead of onCancelled. Clearing active
		// first keeps onDetached from adding onDismissed.
		hideProgress();
		active = false;
		delegate.onError();
		super.cancel();
	}

	@Override
	final protected void onDetached() {
		// Sends onDismissed only while no accept, cancel or error outcome has cleared active.
		if (active) {
			delegate.onDismissed();
		}
	}

	@Override
	final protected void layoutContent() {
		// WebViewDialog.onCreate calls this in place of the base full-screen layout. It gives the
		// WebView a fixed 300 by 400 density-independent size; at density 1.5 this rounds to 450
		// by 600 pixels.
		Display defaultDisplay = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		defaultDisplay.getMetrics(metrics);
		float scale = metrics.density;

		int width = Math.round(scale * 300F);
		int height = Math.round(scale * 400F);
		LayoutParams layoutParams = new LayoutParams(width, height);
		setContentView(webView, layoutParams);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set before the load starts, so outcomes reported during loading clear a flag that is
		// already true. params must not be null, because loadUrlWithParams iterates its keys.
		active = true;
		setCanceledOnTouchOutside(false);
		loadUrlWithParams(url, params);
	}

	@Override
	final protected void showProgress() {
		try {
			// PageClient only calls this when no load is pending and the dialog is showing. If
			// ProgressDialog.show throws any RuntimeException, progressDialog is left null, so
			// hideProgress skips it.
			progressDialog = ProgressDialog.show(getContext(), "Loading Scoreloop", "Please wait for a moment...");
			progressDialog.setIcon(loadIcon());
		} catch (RuntimeException e) {
			progressDialog = null;
		}
	}
}
