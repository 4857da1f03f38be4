/*
 * Runs a PayPal checkout for a payment. launchProvider either checks out at once or records this
 * controller as pending and calls prepare. prepare initializes the PayPal library on a
 * single-thread executor, then posts to the handler, which clears the preparing flag and runs the
 * pending checkout. The preparing flag and pendingController are static, so every instance shares
 * them, and only the last controller to launch during preparation is checked out. Checkout starts
 * PayPal's intent through ProxyActivity, and the result returns via onActivityResult into the
 * PayPalResultDelegate callbacks, which call handleStatus.
 */
package com.scoreloop.client.android.core.paymentprovider.paypalx;

import android.app.Activity;
import android.content.Intent;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.paypal.android.MEP.PayPalResultDelegate;
import com.scoreloop.client.android.core.UsedInternally;
import com.scoreloop.client.android.core.controller.PaymentProviderControllerObserver;
import com.scoreloop.client.android.core.model.PaymentProvider;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.paymentprovider.StandardPaymentProviderController;
import com.scoreloop.client.android.core.ui.ProxyActivity;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PayPalXPaymentProviderController extends StandardPaymentProviderController implements PayPalResultDelegate,
		ProxyActivity.Delegate
{
	private ExecutorService	executor;
	/**
	 * Set by prepare before the initialization task is queued, and cleared only in the callback
	 * posted back to the handler.
	 */
	static boolean			preparing		= false;
	/**
	 * A later launch during preparation overwrites an earlier one; the posted callback checks this
	 * controller out once and then clears it.
	 */
	static PayPalXPaymentProviderController	pendingController	= null;

	/**
	 * see {@link StandardPaymentProviderController}
	 */
	@UsedInternally
	public PayPalXPaymentProviderController(Session session, PaymentProviderControllerObserver observer,
			PaymentProvider paymentProvider)
	{
		super(session, observer, paymentProvider);
	}

	/**
	 * Needs PayPal.getInstance() to be non-null, which launchProvider checks first or the prepare
	 * callback guarantees by running after initialization.
	 */
	final void checkout()
	{
		final PayPal payPal = PayPal.getInstance();
		final PayPalPayment payment = new PayPalPayment();
		payment.setSubtotal(getPrice().getAmountInUnits());
		payment.setCurrencyType(getPrice().getCurrency());
		payment.setPaymentType(0);
		payment.setPaymentSubtype(18);
		payment.setRecipient("payments@vendor.example");
		payment.setMerchantName(getMerchantName());
		payment.setCustomID(getPayment().getIdentifier());
		final Intent intent = payPal.checkout(payment, getActivity());
		ProxyActivity.startActivityForResult(intent, getActivity(), this);
	}

	private String getAppId()
	{
		return (String) getPaymentProvider().getAttachedData().get("app_id");
	}

	private String getMerchantName()
	{
		return (String) getPaymentProvider().getAttachedData().get("merchant_name");
	}

	@Override
	public final void onActivityResult(int resultCode, Intent data)
	{
		// Both stay null when no result intent comes back, so the success and cancel callbacks may
		// receive nulls.
		String payKey = null;
		String paymentStatus = null;

		if (data != null)
		{
			paymentStatus = data.getStringExtra("com.paypal.android.PAYMENT_STATUS");
			payKey = data.getStringExtra("com.paypal.android.PAY_KEY");
		}

		// Result codes other than OK, CANCELED and 2 fall through with no status reported.
		switch (resultCode)
		{
			case Activity.RESULT_OK:
			{
				onPaymentSucceeded(payKey, paymentStatus);
				break;
			}
			case Activity.RESULT_CANCELED:
			{
				onPaymentCanceled(paymentStatus);
				break;
			}
			case 2:
			{
				// PayPal failure result
				final String correlationID = data.getStringExtra("com.paypal.android.CORRELATION_ID");
				final String errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
				final String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
				onPaymentFailed(paymentStatus, correlationID, payKey, errorID, errorMessage);
				break;
			}
		}

	}

	public final void onProxyClosed()
	{
	}

	@Override
	public void onPaymentCanceled(String paymentStatus)
	{
		handleStatus(Status.CANCELED, null);
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID,
			String errorMessage)
	{
		handleStatus(Status.FAILED, new Exception("payment failed: " + errorMessage + " [" + errorID + "]"));
	}

	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus)
	{
		handleStatus(Status.OK, null);
	}

	@Override
	public final void onPaymentPending()
	{
	}

	@Override
	public void prepare()
	{
		// Without attached data there is no app_id to initialize with.
		if (getPaymentProvider().getAttachedData() == null)
		{
			return;
		}

		// PayPal is already initialized, so launchProvider can check out directly.
		if (PayPal.getInstance() != null)
		{
			return;
		}

		if (preparing)
		{
			return;
		}

		// This is set on the calling thread before queuing, so a launchProvider call made
		// meanwhile parks itself in pendingController and starts no second initialization.
		preparing = true;

		if (executor == null)
		{
			executor = Executors.newSingleThreadExecutor();
		}
		
		executor.execute(new Runnable(){
			@Override
			public final void run()
			{
				final PayPal paypal = PayPal.initWithAppID(getSession().getContext(), getAppId(),
						1);
				String language = Locale.getDefault().getLanguage();
				// An empty default language falls back to en_US.
				if (language.length() <= 0)
					language = "en_US";
				paypal.setLanguage(language);
				paypal.setShippingEnabled(false);
				
				// Posting to the handler moves the flag reset and the pending checkout off the
				// executor thread.
				getHandler().post(new Runnable(){
					@Override
					public final void run()
					{
						preparing = false;
						if (pendingController != null) {
							pendingController.checkout();
							pendingController = null;
						}
					}
				});
			}
		});
		// The thread ends once the initialization has run.
		executor.shutdown();
	}

	@Override
	protected final void launchProvider()
	{
		// While initialization runs, this controller only becomes the pending one, and the posted
		// callback calls its checkout.
		if (preparing)
		{
			pendingController = this;
			return;
		}

		if (PayPal.getInstance() != null)
		{
			checkout();
		}
		else
		{
			// This is registered before prepare so that the posted callback can find it.
			pendingController = this;
			prepare();
		}
	}

	@Override
	protected final boolean hasValidPaymentData()
	{
		// Valid only when attached data holds both an app_id and a merchant_name, which prepare
		// and checkout read.
		if (getPaymentProvider().getAttachedData() == null)
		{
			return false;
		}
		if (getAppId() == null)
		{
			return false;
		}
		if (getMerchantName() == null)
		{
			return false;
		}
		return true;
	}
}
