/*
 * Opens a WebPaymentDialog on the payment's mobile_payment_url and passes each status the dialog
 * reports to handleStatus. When the dialog asks to reopen, a fresh dialog is launched, and a
 * runtime failure there ends the payment as CANCELED with that exception.
 */
package com.scoreloop.client.android.core.paymentprovider.web;

import android.app.Dialog;

import com.scoreloop.client.android.core.UsedInternally;
import com.scoreloop.client.android.core.controller.PaymentProviderControllerObserver;
import com.scoreloop.client.android.core.model.PaymentProvider;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.paymentprovider.StandardPaymentProviderController;

/**
 * A payment provider controller for accepting payments in a web view.
 */
public class WebPaymentProviderController extends StandardPaymentProviderController implements WebPaymentDialog.Delegate
{
	/**
	 * see {@link StandardPaymentProviderController}
	 */
	@UsedInternally
	public WebPaymentProviderController(Session session, PaymentProviderControllerObserver observer,
			PaymentProvider paymentProvider)
	{
		super(session, observer, paymentProvider);
	}

	private static final Object	PAYMENT_URL_KEY	= "mobile_payment_url";

	private String getPaymentUrl()
	{
		return (String) getPayment().getAttachedData().get(PAYMENT_URL_KEY);
	}

	@Override
	protected final void launchProvider()
	{
		// With this controller as delegate, the dialog's outcomes come back through
		// onPaymentStatus and reopen.
		final Dialog dialog = new WebPaymentDialog(getActivity(), getPaymentUrl(), this);
		dialog.show();
	}

	@Override
	public final void onPaymentStatus(Status status)
	{
		handleStatus(status, null);
	}

	@Override
	public final void reopen()
	{
		try
		{
			launchProvider();
		}
		catch (RuntimeException e)
		{
			handleStatus(Status.CANCELED, e);
		}
	}

	@Override
	protected final boolean hasValidPaymentData()
	{
		// These checks guard launchProvider, since the dialog constructor throws on a null URL.
		if (getPayment().getAttachedData() == null)
		{
			return false;
		}
		if (getPaymentUrl() == null)
		{
			return false;
		}
		return true;
	}
}
