// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

public class QueryPurchaseHistoryParams
{
	private String m_Type;

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder
	{
		private final QueryPurchaseHistoryParams m_P = new QueryPurchaseHistoryParams();

		public Builder setProductType(String type) { m_P.m_Type = type; return this; }
		public QueryPurchaseHistoryParams build() { return m_P; }
	}
}
