// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
// The stand-in store opens no flow, so the parameters are not kept.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
	public static Builder newBuilder() { return new Builder(); }

	public static class Builder
	{
		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { return this; }
		public Builder setObfuscatedAccountId(String id) { return this; }
		public BillingFlowParams build() { return new BillingFlowParams(); }
	}

	public static class ProductDetailsParams
	{
		public static Builder newBuilder() { return new Builder(); }

		public static class Builder
		{
			public Builder setProductDetails(ProductDetails d) { return this; }
			/**
			 * Builds with no ProductDetails set; the library throws then.
			 */
			public ProductDetailsParams build() { return new ProductDetailsParams(); }
		}
	}
}
