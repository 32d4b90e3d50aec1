// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
// The store is unavailable: every call answers BILLING_UNAVAILABLE on the main looper and no
// purchase is ever delivered.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient
{
	public static final class BillingResponseCode
	{
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
	}

	public static final class ProductType
	{
		public static final String INAPP = "inapp";
	}

	public static Builder newBuilder(Context ctx)
	{
		return new Builder();
	}

	// No purchase reaches the listener.
	public static class Builder
	{
		public Builder setListener(PurchasesUpdatedListener l) { return this; }
		public Builder enablePendingPurchases() { return this; }
		/**
		 * Builds without a listener or enablePendingPurchases, unlike the Play Billing Library,
		 * whose build throws when either is missing.
		 */
		public BillingClient build() { return new BillingClient(); }
	}

	private static BillingResult Result()
	{
		return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
	}

	private static void Post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void startConnection(BillingClientStateListener l)
	{
		BillingResult r = Result();
		Post(() -> l.onBillingSetupFinished(r));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l)
	{
		BillingResult r = Result();
		Post(() -> l.onProductDetailsResponse(r, new ArrayList<ProductDetails>()));
	}

	// Opens no store, so no purchase follows.
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		return Result();
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener l)
	{
		BillingResult r = Result();
		Post(() -> l.onConsumeResponse(r, params.getPurchaseToken()));
	}

	public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l)
	{
		BillingResult r = Result();
		Post(() -> l.onPurchaseHistoryResponse(r, new ArrayList<PurchaseHistoryRecord>()));
	}
}
