// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

public class ConsumeParams
{
	private String m_Token;

	public String getPurchaseToken() { return m_Token; }

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder
	{
		private final ConsumeParams m_P = new ConsumeParams();

		public Builder setPurchaseToken(String token) { m_P.m_Token = token; return this; }
		/**
		 * Builds with no token; the library throws then.
		 */
		public ConsumeParams build() { return m_P; }
	}
}
