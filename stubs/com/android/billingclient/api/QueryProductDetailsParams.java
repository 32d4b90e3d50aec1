// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams
{
	private List<Product> m_Products;

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder
	{
		private final QueryProductDetailsParams m_P = new QueryProductDetailsParams();

		public Builder setProductList(List<Product> list) { m_P.m_Products = list; return this; }
		public QueryProductDetailsParams build() { return m_P; }
	}

	public static class Product
	{
		private String m_Id, m_Type;

		public static Builder newBuilder() { return new Builder(); }

		public static class Builder
		{
			private final Product m_P = new Product();

			public Builder setProductId(String id) { m_P.m_Id = id; return this; }
			public Builder setProductType(String type) { m_P.m_Type = type; return this; }
			public Product build() { return m_P; }
		}
	}
}
