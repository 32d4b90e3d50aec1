/*
 * Drives Google Play Billing for license purchases through static state shared by every call: one
 * billing client, a connected flag, cached product details, the last product launched, and the
 * current activity and application. Public entry points first connect, reusing a live connection,
 * then either query products and launch the purchase flow or read purchase history. Results arrive
 * on the single shared listener, which checks each purchase's signature, records it in
 * preferences, starts a processing thread and consumes unacknowledged tokens. Pending and
 * to-be-consumed tokens are kept as string sets in preferences.
 */
package ru.welverix.license;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.welverix.App;
import ru.welverix.Main;
import ru.welverix.R;
import ru.welverix.util.Callback;
import ru.welverix.util.Util;

public class InApp implements PurchasesUpdatedListener,  PurchaseHistoryResponseListener  {
	/**
	 * Built once, on first connect, with the shared sink as its purchase listener; later calls
	 * reuse it.
	 */
	static private BillingClient s_Cli;
	static private InApp s_Sink = new InApp();
	
	/**
	 * Set on successful setup and cleared on disconnect, so Connect skips startConnection while it
	 * is true.
	 */
	static private boolean s_Connected = false;
	
	static private ProductDetails s_LicenseProd = null;
	static private ProductDetails s_SemesterProd = null;
	/**
	 * Product of the most recent launch, reused to relaunch after a service disconnect.
	 */
	static private ProductDetails s_LastSKU = null;
	
	/**
	 * Activity that started the current flow; OnPurchase needs it to show progress, and
	 * CloseActivityUnlessMain finishes it.
	 */
	static private Activity s_Activity = null;
	static private App s_App = null;
	
	/**
	 * Base for per-call connection callbacks: it keeps the connected flag current, then passes the
	 * response code to Connected.
	 */
	private abstract static class ConnectSink implements BillingClientStateListener {
		public void onBillingServiceDisconnected() {
			Log.d("IAP3", "Disconnected");
			s_Connected = false;
		}
		
		public abstract void Connected(int code);
		
		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			int code = billingResult.getResponseCode();
			Log.d("IAP3", "RequestPurchase connect result: " + Integer.toString(code));
			if(code == BillingClient.BillingResponseCode.OK) {
				s_Connected = true;
			}

			Connected(code);
		}
	}
	
	/**
	 * Stores the application for later preference access; when already connected the sink runs
	 * synchronously with OK, otherwise once setup finishes.
	 */
	private static void Connect(App App, ConnectSink sink) {
		s_App = App;
				
		if(s_Connected) {
			sink.Connected(BillingClient.BillingResponseCode.OK);
		} else {
			if(s_Cli == null) {
				s_Cli = BillingClient
						.newBuilder(App)
						.setListener(s_Sink)
						.enablePendingPurchases()
        				.build();
			}

			s_Cli.startConnection(sink);
		}
	}

	// Check whether to suggest in-app payment	
	public static void CheckBillingSupport(App App, Callback<Boolean> cb) {
		Connect(App, new ConnectSink() {
			@Override
			public void Connected(int code) {
				cb.Call(code == BillingClient.BillingResponseCode.OK);
			}
		});
	}
		
	// Try to open market client to buy license there
	private static void Fallback(Activity Ac) {
		try {
			Ac.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + Ac.getPackageName() + ".license")));
		} catch(ActivityNotFoundException e) {
			Log.d("inapp", "In-app fallback failed: " + e.toString());
		}

		// Reached whether or not the store page opened.
		InAppUtil.FinishDelayed(Ac);
	}
	
	// User wants to purchase license
	public static void RequestPurchase(App App, Activity Ac, boolean Semester) {
		s_Activity = Ac;
		
		Connect(App, new ConnectSink() {
			@Override
			public void Connected(int code) {
				if(code == BillingClient.BillingResponseCode.OK) {
					// Product details are cached after the first query, so later requests go
					// straight to launching the flow.
					ProductDetails product = Semester ? s_SemesterProd : s_LicenseProd;

					if (product == null) {
						RequestSKUs(App, Ac, Semester);
					} else {
						StartPurchase(App, Ac, product);
					}
				} else {
					Fallback(Ac);
				}
			}
		});
	}
	
	// Get details of SKUs we're selling
	private static void RequestSKUs(App App, Activity Ac, boolean Semester) {
		// Four product ids are requested, but only the license and semester ids are kept from the
		// reply; the others are only logged.
		ArrayList<QueryProductDetailsParams.Product> skulist = new ArrayList<>();
		String Package = App.getPackageName();
		skulist.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(Package + ".inapplicense")
				.setProductType(BillingClient.ProductType.INAPP).build());

		skulist.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(Package + ".inappsemester")
				.setProductType(BillingClient.ProductType.INAPP).build());

		skulist.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(Package + ".test")
				.setProductType(BillingClient.ProductType.INAPP).build());

		skulist.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId("android.test.purchased")
				.setProductType(BillingClient.ProductType.INAPP).build());

		QueryProductDetailsParams.Builder sdp = QueryProductDetailsParams.newBuilder();
		sdp.setProductList(skulist);
		
		s_Cli.queryProductDetailsAsync(sdp.build(), new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
				int code = billingResult.getResponseCode();

				Log.d("IAP3", "SKUs result: " + Integer.toString(code));

				if (code == BillingClient.BillingResponseCode.OK) {
					Log.d("IAP3", "SKUs result: " + Integer.toString(skuDetailsList.size()));
					for (ProductDetails detail : skuDetailsList) {
						String sku = detail.getProductId();
						Log.d("IAP3", "Got IAP product: " + sku);
						if (sku.equals(Package + ".inapplicense")) {
							s_LicenseProd = detail;
						} else
							if (detail.getProductId().equals(Package + ".inappsemester")) {
								s_SemesterProd = detail;
							}
					}
					// Both caches are filled from one reply, so a later request for the other kind
					// needs no query.
					StartPurchase(App, Ac, Semester ? s_SemesterProd : s_LicenseProd);
				}
				else
					Fallback(Ac);
			}
		});
	}
	
	// We have SKU details and connection to store, actually start purchase process
	private static void StartPurchase(App App, Activity Ac, ProductDetails prod) {
		// A fresh 32-character random string is sent as the account id on every launch.
		String AltPayload = Util.MakeRandomString(32);
		
		s_LastSKU = prod;
		List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
		list.add(BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(prod)
				.build());

		BillingFlowParams bf = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(list)
				.setObfuscatedAccountId(AltPayload)
				.build();

		// This code only says whether the flow started; the purchase outcome arrives later in
		// onPurchasesUpdated.
		int code = s_Cli.launchBillingFlow(Ac, bf).getResponseCode();
		if(code != BillingClient.BillingResponseCode.OK)
			Fallback(Ac);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int response = billingResult.getResponseCode();
		Log.d("IAP3", "Got purchase update with " + Integer.toString(response));
		// Only an OK code with at least one purchase is processed; a disconnect reconnects and
		// relaunches the last product, and every other code closes the activity unless it is the
		// main screen.
		if(response == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
			Log.d("IAP3", "OK purchase update with " + Integer.toString(purchases.size()));
			OnPurchases(purchases);
		} else
			if(response == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
				s_Connected = false;
				Connect(s_App, new ConnectSink() {
					@Override
					public void Connected(int code) {
						if(code == BillingClient.BillingResponseCode.OK)
							StartPurchase(s_App, s_Activity, s_LastSKU);
						else
							CloseActivityUnlessMain();
					}
				});
			} else
				if(response == BillingClient.BillingResponseCode.USER_CANCELED)
					CloseActivityUnlessMain();
				else
					CloseActivityUnlessMain();
	}
	
	private static void CloseActivityUnlessMain() {
		if(s_Activity != null) {
			// The main screen stays open; any other activity is finished, and the reference is
			// cleared either way so later results do not touch it.
			if(!(s_Activity instanceof Main))
				s_Activity.finish();
			s_Activity = null;
		}
	}

	private static void OnPurchase(SharedPreferences prefs, PurchaseHistoryRecord rec) {
		OnPurchase(prefs, rec.getOriginalJson(), rec.getSignature());
	}

	private static void OnPurchase(SharedPreferences prefs, Purchase purchase) {
		OnPurchase(prefs, purchase.getOriginalJson(), purchase.getSignature());
	}
	
	/**
	 * A purchase that fails the signature check is only logged. A verified one is timestamped and
	 * flagged in preferences; the processing thread with its progress dialog starts only if an
	 * activity is registered.
	 */
	private static void OnPurchase(SharedPreferences prefs, String Data, String Sig) {
		String AltPayload = prefs.getString("IAPAltPayload", null);
		try {
			if(!InAppUtil.CheckOrderData(Data, Sig)) {
				Log.d("IAP3", "Signature check fail in OnPurchaseState");
			} else {
				prefs.edit()
						.putLong("InAppTime", Util.Now())
						.putBoolean("IAPCallHome", true)
						.apply();

				if (s_Activity != null) {
					ProgressDialog pd = InAppUtil.ShowProgress(s_Activity, R.string.IDS_PLEASEWAIT);
					new ProcessInAppThread(s_Activity, pd, Data, Sig, AltPayload).start();
				}
			}
		} catch(Exception e) {
			Log.d("IAP3", "Exception in OnResult\n" + e.toString());
		}
	}
	
	/**
	 * Token is final so the callback can remove it from the to-consume set once the store
	 * confirms.
	 */
	private static void ConsumeAsync(final String Token) {
		ConsumeParams cp = ConsumeParams.newBuilder()
				.setPurchaseToken(Token)
				.build();
		s_Cli.consumeAsync(cp, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String s) {
				int code = billingResult.getResponseCode();
				Log.d("IAP3", "Consumed: " + s + " " + Integer.toString(code));
				
				if(code == BillingClient.BillingResponseCode.OK) {
					Consumed(Token);
				}
			}
		});
	}

	/**
	 * Writes preferences only when the token is present, so repeated confirmations change nothing.
	 */
	private static void Consumed(String Token) {
		SharedPreferences prefs = Util.Prefs(s_App);
		Set<String> set = prefs.getStringSet("IAPToAck", new HashSet<>());
		if(set.contains(Token)) {
			set.remove(Token);
			Util.SaveStringSet(prefs.edit(), "IAPToAck", set).apply();
		}
	}
	
	/**
	 * Consumes each given token once connected; on a failed connection nothing happens.
	 */
	public static void ConsumeTokens(App app, final Set<String> Tokens) {
		Connect(app, new ConnectSink() {
			@Override
			public void Connected(int code) {
				if(code == BillingClient.BillingResponseCode.OK) {
					for(String s : Tokens) {
						ConsumeAsync(s);
					}
				}
			}
		});
	}

	/**
	 * History replies go to the shared sink's onPurchaseHistoryResponse, which needs s_Activity
	 * set here to start processing.
	 */
	public static void CheckPendingPurchases(App app, Activity Ac) {
		s_Activity = Ac;

		Connect(app, new ConnectSink() {
			@Override
			public void Connected(int code) {
				if(code == BillingClient.BillingResponseCode.OK) {
					s_Cli.queryPurchaseHistoryAsync(
							QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
									.build(),
							s_Sink);
				}
			}
		});
	}
	
	/**
	 * Example: a PENDING purchase adds its token to IAPPending; when a later update reports it
	 * PURCHASED, it is processed, its token leaves IAPPending and, if not yet acknowledged, it is
	 * saved to IAPToAck and consumed. IAPPending is written once at the end, only if it changed.
	 */
	private static void OnPurchases(List<Purchase> purchases) {
		SharedPreferences prefs = Util.Prefs(s_App);
		boolean changed = false;
		Set<String> ps = prefs.getStringSet("IAPPending", new HashSet<>());
		
        for (Purchase p : purchases) {
            String tok = p.getPurchaseToken();
            Log.d("IAP3", "Purchase " + tok + " state " + Integer.toString(p.getPurchaseState()));

            if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            	OnPurchase(prefs, p);
            	
            	if(ps.contains(tok)) {
            		ps.remove(tok);
            		changed = true;
            	}
            	
            	// The token is recorded before consuming so it stays in preferences until Consumed
            	// removes it on success.
            	if(!p.isAcknowledged()) {
            		Set<String> set = prefs.getStringSet("IAPToAck", new HashSet<>());
            		if (!set.contains(tok)) {
            			set.add(tok);
            			Util.SaveStringSet(prefs.edit(), "IAPToAck", set).apply();
            		}
					ConsumeAsync(tok);
            	}
            } else
            	if(p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            		if (!ps.contains(tok)) {
            			ps.add(tok);
            			changed = true;
            		}
            	}
        }
        
        if(changed)
        	Util.SaveStringSet(prefs.edit(), "IAPPending", ps).apply();
	}

	/**
	 * Every history record goes through OnPurchase without a state check, and any of their tokens
	 * still in IAPPending are removed.
	 */
	private static void OnPurchaseHistory(List<PurchaseHistoryRecord> prs) {
		SharedPreferences prefs = Util.Prefs(s_App);
		boolean changed = false;
		Set<String> ps = prefs.getStringSet("IAPPending", new HashSet<>());

		for (PurchaseHistoryRecord ph : prs) {
			String tok = ph.getPurchaseToken();
			Log.d("IAP5", "Purchase " + tok);

			OnPurchase(prefs, ph);

			if (ps.contains(tok)) {
				ps.remove(tok);
				changed = true;
			}
		}

		if(changed)
			Util.SaveStringSet(prefs.edit(), "IAPPending", ps).apply();
	}

	@Override
	public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
		int response = billingResult.getResponseCode();
		// A failed or empty history reply is ignored.
		if(response == BillingClient.BillingResponseCode.OK && purchaseHistoryRecords != null && purchaseHistoryRecords.size() > 0) {
			Log.d("IAP3", "OK purchase response with " + Integer.toString(purchaseHistoryRecords.size()));
			OnPurchaseHistory(purchaseHistoryRecords);
		}
	}

	public static void RecallInApp(App app) {
	}
}
