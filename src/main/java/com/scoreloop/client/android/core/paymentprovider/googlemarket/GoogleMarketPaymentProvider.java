/*
 * Payment provider that checks the device can bill before it registers itself. initialize checks
 * the billing permission and the service and receiver class names, starts a BillingService, and
 * joins the delegate stack. It then asks whether billing is supported and gives everything up at
 * once if that check fails. Otherwise the answer arrives through onBillingSupported, which
 * registers on success and releases billing either way.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.scoreloop.client.android.core.model.PaymentProvider;

public class GoogleMarketPaymentProvider extends PaymentProvider implements BillingDelegateManager.Delegate {

	private BillingService billingService;

	@Override
	protected final void initialize(Context context) {
		checkPermission(context, "com.android.vending.BILLING");
		checkService(context, "com.scoreloop.client.android.core.paymentprovider.googlemarket.BillingService");
		checkReceiver(context, "com.scoreloop.client.android.core.paymentprovider.googlemarket.BillingReceiver");
		this.billingService = new BillingService();
		this.billingService.setContext(context);
		// The delegate is added before the support check so that the answer can be delivered to
		// this provider.
		BillingDelegateManager.addDelegate(this);
		if (!this.billingService.checkBillingSupported()) {
			this.releaseBilling();
		}
	}

	@Override
	public boolean controllerSupportsPrepare() {
		return true;
	}

	private void releaseBilling() {
		// The null check makes a second call do nothing once billing has been released.
		if (this.billingService != null) {
			this.billingService.unbind();
			this.billingService = null;
			BillingDelegateManager.removeDelegate(this);
		}
	}

	@Override
	public final String getControllerClassName() {
		return "com.scoreloop.client.android.core.paymentprovider.googlemarket.GoogleMarketPaymentProviderController";
	}

	@Override
	public final String getProviderKey() {
		return "com.scoreloop.client.android.core.paymentprovider.googlemarket.GoogleMarketPendingPaymentProcessorModule";
	}

	@Override
	public final boolean onBillingSupported(boolean supported) {
		if (supported) {
			register();
		}
		// Billing is released whatever the answer, since the service is only needed for this
		// check.
		releaseBilling();
		// Returning true stops the dispatch, so older delegates do not receive this answer.
		return true;
	}

	@Override
	public final boolean onPurchaseIntent(PendingIntent pendingIntent, Intent fillInIntent) {
		// This callback and the two below return false so that the event passes on to older
		// delegates.
		return false;
	}

	@Override
	public final boolean onPurchaseStateChanged(BillingOrder order, String signedData, String signature) {
		return false;
	}

	@Override
	public final boolean onRequestCompleted(String developerPayload, Consts.ResponseCode resultCode) {
		return false;
	}
}
