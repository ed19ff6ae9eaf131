/*
 * Sells three point packages through the Play billing service. The service is bound in onCreate
 * and arrives asynchronously; a tap builds a buy intent with this screen's payload, the result
 * under request code 1200 is parsed and sent to the server for verification, and only after the
 * server accepts it is the purchase consumed and the stored balance refreshed. The binding is
 * released in onDestroy.
 */
package com.ixberel.machi;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Buys point packages through Play billing, as PurchaseVipActivity buys VIP.
 */
public class PurchasePointActivity extends HandyFragmentActivity {

	/**
	 * Null until onServiceConnected runs, and again after a disconnect.
	 */
	IInAppBillingService androidMarketBillingService;

	/**
	 * One random UUID per screen, sent with every buy intent and again with the verification
	 * request.
	 */
	String developerPayload;

	ServiceConnection androidMarketBillingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			androidMarketBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			androidMarketBillingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_point);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.purchase_point));

		connectToAndroidMarket();

		setPackageButton(R.id.point100Button, "machi_point_100");
		setPackageButton(R.id.point500Button, "machi_point_500");
		setPackageButton(R.id.point1000Button, "machi_point_1000");

		// Set before any button can be tapped, so every buy intent carries it.
		developerPayload = Singleton.getUUID();
	}

	private void setPackageButton(int buttonID, final String productID) {
		findViewById(buttonID).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBuyIntentWithProductID(productID);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		return true;
	}

	private void connectToAndroidMarket() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, androidMarketBillingServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void startBuyIntentWithProductID(String productID) {
		// A tap before the service is bound only starts binding again; the user has to tap once
		// more to buy.
		if (androidMarketBillingService == null) {
			connectToAndroidMarket();
		} else {
			try {
				// API version 3 and type inapp; the bundle's BUY_INTENT starts the store's
				// purchase screen.
				Bundle buyIntentBundle = androidMarketBillingService.getBuyIntent(
						3, getPackageName(), productID, "inapp", developerPayload);
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

				// Request code 1200 is the one onActivityResult checks; the zeros add no intent
				// flags.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1200,
						new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			} catch (Exception e) {
				Singleton.log("START BUY INTENT EXCEPTION: " + e.toString());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed purchase returns a code other than RESULT_OK and is ignored.
		if (resultCode == RESULT_OK && requestCode == 1200) {
			try {
				// Missing data or a missing JSON field throws and is only logged, so no
				// verification is sent.
				JSONObject responseObject = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
				String productID = responseObject.getString("productId");
				String orderID = responseObject.getString("orderId");
				final String purchaseToken = responseObject.getString("purchaseToken");

				showProgressDialog();
				ConnectionService.verifyAndroidPurchase(productID, orderID, purchaseToken, developerPayload,
						new ConnectionService.RequestDelegate() {
					@Override
					public void onResult(boolean success, HashMap<String, Object> data) {
						hideProgressDialog();
						if (!success) {
							showNetworkUnstableToast();
						} else if (data.get("result").equals("success")) {
							// Consumed only once the server has credited it, so the package can be bought again.
							try {
								androidMarketBillingService.consumePurchase(3, getPackageName(), purchaseToken);
							} catch (Exception e) {
								Singleton.log("CONSUME PURCHASE EXCEPTION: " + e.toString());
							}
							// The server changed the balance; this refreshes the stored one.
							ConnectionService.getSelfInfo(Singleton.getEmptyRequestDelegate());
							showToast(getString(R.string.purchase_point_success), R.drawable.happy);
						} else {
							showToast((String) data.get("message"), R.drawable.sad);
						}
					}
				});
			} catch (Exception e) {
				Singleton.log("PARSE PURCHASE RESPONSE ERROR: " + e.toString());
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the bindService made in onCreate.
		unbindService(androidMarketBillingServiceConnection);
		super.onDestroy();
	}
}
