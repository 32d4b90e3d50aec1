// Stand-in for Google Play Billing Library (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord
{
	private final String m_Json, m_Signature;
	private final JSONObject m_Obj;

	public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException
	{
		m_Json = originalJson;
		m_Signature = signature;
		m_Obj = new JSONObject(originalJson);
	}

	public String getOriginalJson() { return m_Json; }
	public String getSignature() { return m_Signature; }
	public String getPurchaseToken() { return m_Obj.optString("purchaseToken"); }
}
