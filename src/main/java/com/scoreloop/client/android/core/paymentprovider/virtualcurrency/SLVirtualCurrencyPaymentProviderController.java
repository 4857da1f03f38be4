/*
 * Checks the session balance in startCheckout; on a shortage it reports failure straight to the
 * observer, bypassing handleStatus. Otherwise launchProvider pays through a PaymentController, and
 * a nested observer maps its result to PAYMENT_BOOKED or FAILED via handleStatus.
 */
package com.scoreloop.client.android.core.paymentprovider.virtualcurrency;

import com.scoreloop.client.android.core.UsedInternally;
import com.scoreloop.client.android.core.controller.PaymentController;
import com.scoreloop.client.android.core.controller.PaymentProviderControllerObserver;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Money;
import com.scoreloop.client.android.core.model.PaymentProvider;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.paymentprovider.StandardPaymentProviderController;

/**
 * Books payments in the application's virtual currency through a {@link PaymentController}.
 */
public class SLVirtualCurrencyPaymentProviderController extends StandardPaymentProviderController
{
	/**
	 * Each launchProvider call creates one, which holds its controller so the request callbacks
	 * can report back.
	 */
	private static final class PaymentObserver implements RequestControllerObserver
	{
		private SLVirtualCurrencyPaymentProviderController	controller;

		private PaymentObserver(SLVirtualCurrencyPaymentProviderController controller)
		{
			this.controller = controller;
		}

		@Override
		public void requestControllerDidFail(RequestController someController, Exception exception)
		{
			controller.handleStatus(Status.FAILED, exception);
		}

		@Override
		public void requestControllerDidReceiveResponse(RequestController someController)
		{
			controller.handleStatus(Status.PAYMENT_BOOKED, null);
		}
	}


	/**
	 * see {@link StandardPaymentProviderController}
	 */
	@UsedInternally
	public SLVirtualCurrencyPaymentProviderController(Session session, PaymentProviderControllerObserver observer,
			PaymentProvider paymentProvider)
	{
		super(session, observer, paymentProvider);
	}

	/**
	 * Override of StandardPaymentProviderController startCheckout. Fails when
	 * the session balance does not cover the price.
	 */
	@Override
	protected final void startCheckout()
	{
		// Only a balance strictly below the price fails, so a balance of 5 against a price of 5
		// proceeds to checkout.
		if (getSession().getBalance().compareTo(getPrice()) < 0)
		{
			getObserver().paymentControllerDidFail(this,
					new Exception(String.format("You don't have enough %s!", Money.getApplicationCurrencySymbol())));
		}
		else
		{
			super.startCheckout();
		}
	}

	@Override
	protected final void launchProvider()
	{
		final PaymentObserver observer = new PaymentObserver(this);
		final PaymentController paymentController = new PaymentController(getSession(), observer);

		paymentController.setPayment(getPayment());
		// The outcome reaches this controller only through the PaymentObserver callbacks.
		paymentController.pay(null);
	}

	@Override
	protected final boolean hasValidPaymentData()
	{
		// No attached data is needed, so validation always passes.
		return true;
	}

}
