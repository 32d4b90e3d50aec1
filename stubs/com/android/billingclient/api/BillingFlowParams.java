// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
	private List<ProductDetailsParams> m_List;
	private String m_AccountId;

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder
	{
		private final BillingFlowParams m_P = new BillingFlowParams();

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { m_P.m_List = list; return this; }
		public Builder setObfuscatedAccountId(String id) { m_P.m_AccountId = id; return this; }
		public BillingFlowParams build() { return m_P; }
	}

	public static class ProductDetailsParams
	{
		private ProductDetails m_Details;

		public static Builder newBuilder() { return new Builder(); }

		public static class Builder
		{
			private final ProductDetailsParams m_P = new ProductDetailsParams();

			public Builder setProductDetails(ProductDetails d) { m_P.m_Details = d; return this; }
			public ProductDetailsParams build() { return m_P; }
		}
	}
}
