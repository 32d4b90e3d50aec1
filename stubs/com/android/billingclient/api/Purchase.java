// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

// Data of a purchase, read from its JSON ("purchaseToken", "purchaseState", "acknowledged")
public class Purchase
{
	public static final class PurchaseState
	{
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final String m_Json, m_Signature;
	private final JSONObject m_Obj;

	public Purchase(String originalJson, String signature) throws JSONException
	{
		m_Json = originalJson;
		m_Signature = signature;
		m_Obj = new JSONObject(originalJson);
	}

	public String getOriginalJson() { return m_Json; }
	public String getSignature() { return m_Signature; }
	public String getPurchaseToken() { return m_Obj.optString("purchaseToken"); }
	/**
	 * Raw JSON value, 0 when absent; the library gives PENDING for a stored 4, else PURCHASED.
	 */
	public int getPurchaseState() { return m_Obj.optInt("purchaseState"); }
	public boolean isAcknowledged() { return m_Obj.optBoolean("acknowledged"); }
}
