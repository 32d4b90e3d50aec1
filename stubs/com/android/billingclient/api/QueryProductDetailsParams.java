// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
// The stand-in store has no products, so the parameters are not kept.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams
{
	public static Builder newBuilder() { return new Builder(); }

	public static class Builder
	{
		public Builder setProductList(List<Product> list) { return this; }
		public QueryProductDetailsParams build() { return new QueryProductDetailsParams(); }
	}

	public static class Product
	{
		public static Builder newBuilder() { return new Builder(); }

		public static class Builder
		{
			public Builder setProductId(String id) { return this; }
			public Builder setProductType(String type) { return this; }
			/**
			 * Builds without id or type; the library's build throws when either is missing.
			 */
			public Product build() { return new Product(); }
		}
	}
}
