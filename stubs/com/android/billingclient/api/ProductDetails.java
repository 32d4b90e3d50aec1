// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

public class ProductDetails
{
	private final String m_ProductId;

	ProductDetails(String productId) { m_ProductId = productId; }

	public String getProductId() { return m_ProductId; }
}
