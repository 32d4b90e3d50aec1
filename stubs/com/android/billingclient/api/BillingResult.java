// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

public class BillingResult
{
	private final int m_Code;

	BillingResult(int code) { m_Code = code; }

	public int getResponseCode() { return m_Code; }
}
