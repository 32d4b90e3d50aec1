// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
// The stand-in store has no history, so the parameters are not kept.
package com.android.billingclient.api;

public class QueryPurchaseHistoryParams
{
	public static Builder newBuilder() { return new Builder(); }

	public static class Builder
	{
		public Builder setProductType(String type) { return this; }
		public QueryPurchaseHistoryParams build() { return new QueryPurchaseHistoryParams(); }
	}
}
