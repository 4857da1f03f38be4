package com.scoreloop.client.android.core.paymentprovider.web;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Picture;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.scoreloop.client.android.core.paymentprovider.StandardPaymentProviderController.Status;
import com.scoreloop.client.android.core.ui.WebViewDialog;

import java.util.HashMap;

public class WebPaymentDialog extends WebViewDialog
{
	public interface Delegate
	{
		void onPaymentStatus(Status status);

		void reopen();
	}

	final Delegate		delegate;

	private final String	url;
	boolean				inProgress;

	private ProgressDialog	progressDialog;

	public WebPaymentDialog(Context context, String url, Delegate delegate)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// Both values are used later, in onStart and handleUrl, so null is rejected here.
		if (url == null || delegate == null)
		{
			throw new IllegalArgumentException("url and delegate arguments must not be null");
		}
		setTitle("Payment");
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		this.url = url;
		this.delegate = delegate;
		webView.setPictureListener(new WebView.PictureListener()
		{
			private int	pictureCount	= 0;

			@Override
			public void onNewPicture(WebView view, Picture picture)
			{
				// Caps the calls at the first ten pictures this dialog draws.
				if (pictureCount < 10)
				{
					scrollToEnd();
					pictureCount++;
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient()
		{
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
			{
				// Each JavaScript confirm is answered yes without asking the user.
				result.confirm();
				return true;
			}
		});
	}

	@Override
	protected final boolean handleUrl(String url)
	{
		Status status = null;
		if (url.startsWith("scoreloop://payments/booked"))
		{
			status = Status.OK;
		}
		else if (url.startsWith("scoreloop://payments/failed"))
		{
			status = Status.FAILED;
		}
		else if (url.startsWith("scoreloop://payments/canceled") || url.startsWith("scoreloop://payments/created"))
		{
			status = Status.CANCELED;
		}
		if (status != null)
		{
			// This is cleared before dismiss so that a later onDetached does not ask the delegate
			// to reopen.
			inProgress = false;
			dismiss();
			delegate.onPaymentStatus(status);
			return true;
		}
		return false;
	}

	@Override
	protected final void hideProgress()
	{
		if (progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				// Ignored.
			}
			// The reference is dropped even when dismiss throws.
			progressDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Yes on this prompt ends the payment as CANCELED, No closes only the prompt, and a
		// repeated back key falls through to the base handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			final WebPaymentDialog dialog = this;

			new AlertDialog.Builder(getContext()).setMessage("Leave Payment?").setCancelable(false).setPositiveButton("Yes",
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface,
								int which)
						{
							dialog.inProgress = false;
							dialog.dismiss();
							dialog.delegate.onPaymentStatus(Status.CANCELED);
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			}).create().show();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected final void onDetached()
	{
		// Outcomes that cleared inProgress therefore never trigger a relaunch.
		if ((inProgress) && (isShowing()))
		{
			delegate.reopen();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		inProgress = true;
		final HashMap params = new HashMap();
		params.put("scoreloop_redirect", "true");
		loadUrlWithParams(url, params);
	}

	@Override
	protected final void showProgress()
	{
		try
		{
			progressDialog = ProgressDialog.show(getContext(), "Loading...", "Please wait!");
		}
		catch (RuntimeException e)
		{
			// If the progress dialog can't be shown, loading goes on without it and hideProgress
			// skips the null.
			progressDialog = null;
		}
	}

	@Override
	public final void scrollToEnd()
	{
	}
}
