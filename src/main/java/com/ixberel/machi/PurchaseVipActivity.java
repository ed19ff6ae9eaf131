/*
 * Sells VIP time in four durations: each button opens a picker of payment methods, where the
 * Google Play choice goes through the Play in-app billing service and the other choices open a web
 * purchase page in the browser. onCreate binds to the billing service, and every later connection
 * first consumes all owned in-app items. A Play purchase requests a buy intent carrying the
 * current developer payload and launches it with request code 1200. onActivityResult then parses
 * the returned purchase JSON, consumes it, asks the server to verify it and reports the outcome in
 * a toast. The binding is released in onDestroy.
 */
package com.ixberel.machi;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PurchaseVipActivity extends HandyFragmentActivity {

	RelativeLayout vip30DayButton;
	RelativeLayout vip90DayButton;
	RelativeLayout vip180DayButton;
	RelativeLayout vip360DayButton;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, a Google
	 * Play tap only rebinds and starts no purchase.
	 */
	IInAppBillingService androidMarketBillingService;
	
	/**
	 * Filled once by renewDeveloperPayload at the end of onCreate and never renewed here, so every
	 * buy intent and every server verification during this activity's life sends the same value.
	 */
	String developerPayload;
	
    ServiceConnection androidMarketBillingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	androidMarketBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, 
            IBinder service) {
            androidMarketBillingService = IInAppBillingService.Stub.asInterface(service);
            
            // Runs on every connection, including reconnects, so in-app items left unconsumed by
            // an earlier session are consumed before the user can buy again.
            consumeAllPurchases();
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_vip);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.purchase_vip));
		
		// Binding starts before the buttons are wired so the service can connect before the first
		// tap; a Google Play tap that arrives before the connection is dropped after a rebind.
		connectToAndroidMarket();
		
		vip30DayButton = (RelativeLayout) findViewById(R.id.vip30DayButton);
		vip90DayButton = (RelativeLayout) findViewById(R.id.vip90DayButton);
		vip180DayButton = (RelativeLayout) findViewById(R.id.vip180DayButton);
		vip360DayButton = (RelativeLayout) findViewById(R.id.vip360DayButton);
		
		//30天
		vip30DayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Picker positions decide the action: index 0 is in-app billing, and indexes 1 to
				// 4 open the web page with paymentType CREDIT_CARD, ATM, CS and MMK in that order,
				// so the list and the branches must stay aligned.
				ArrayList<String> items = new ArrayList<String>();
				items.add("Google Play");
				items.add("信用卡");
				items.add("ATM轉帳");
				items.add("超商代收");
				items.add("超商列印繳款單");
				
				showPickerDialog(items, new HandyOnClickListener() {
					@Override
					public void didClickOnItem(int index) {
						
						if (index == 0) {
							// This is the only subscription product; startBuyIntentWithProductID
							// matches this exact ID to request type "subs", and every other ID is
							// bought as "inapp".
							startBuyIntentWithProductID("new_machi_vip_subscription");
						}
						else if (index == 1)
						{
							// The web request passes user ID, product ID, amount and payment type
							// as query parameters; only the credit-card branches write the amount
							// with two decimals, for example 990.00 here against 990 for ATM.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=new_machi_vip&amount=990.00&paymentType=CREDIT_CARD"));
							startActivity(browserIntent);
						}
						else if (index == 2)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=new_machi_vip&amount=990&paymentType=ATM"));
							startActivity(browserIntent);
						}
						else if (index == 3)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=new_machi_vip&amount=990&paymentType=CS"));
							startActivity(browserIntent);
						}
						else if (index == 4)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=new_machi_vip&amount=990&paymentType=MMK"));
							startActivity(browserIntent);
						}
						
					}
				});
				
			}
		});
		
		//90天
		vip90DayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> items = new ArrayList<String>();
				items.add("Google Play");
				items.add("信用卡");
				items.add("ATM轉帳");
				items.add("超商代收");
				items.add("超商列印繳款單");
				
				showPickerDialog(items, new HandyOnClickListener() {
					@Override
					public void didClickOnItem(int index) {
						
						if (index == 0)
						{
							// The 90-day and 180-day products go through the "inapp" path, so
							// consumeAllPurchases and onActivityResult consume them after
							// purchase.
							startBuyIntentWithProductID("machi_vip_90days");
						}
						else if (index == 1)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_90days&amount=2490.00&paymentType=CREDIT_CARD"));
							startActivity(browserIntent);
						}
						else if (index == 2)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_90days&amount=2490&paymentType=ATM"));
							startActivity(browserIntent);
						}
						else if (index == 3)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_90days&amount=2490&paymentType=CS"));
							startActivity(browserIntent);
						}
						else if (index == 4)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_90days&amount=2490&paymentType=MMK"));
							startActivity(browserIntent);
						}
						
					}
				});
				
			}
		});
		
		//180天
		vip180DayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> items = new ArrayList<String>();
				items.add("Google Play");
				items.add("信用卡");
				items.add("ATM轉帳");
				items.add("超商代收");
				items.add("超商列印繳款單");
				
				showPickerDialog(items, new HandyOnClickListener() {
					@Override
					public void didClickOnItem(int index) {
						
						if (index == 0)
						{
							startBuyIntentWithProductID("machi_vip_180days");
						}
						else if (index == 1)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_180days&amount=4490.00&paymentType=CREDIT_CARD"));
							startActivity(browserIntent);
						}
						else if (index == 2)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_180days&amount=4490&paymentType=ATM"));
							startActivity(browserIntent);
						}
						else if (index == 3)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_180days&amount=4490&paymentType=CS"));
							startActivity(browserIntent);
						}
						else if (index == 4)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_180days&amount=4490&paymentType=MMK"));
							startActivity(browserIntent);
						}
						
					}
				});
				
			}
		});
		
		//360天
		vip360DayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// This list has no Google Play entry, so every index is shifted down by one
				// compared with the other three pickers: here index 0 is credit card and index 3
				// is MMK.
				ArrayList<String> items = new ArrayList<String>();

				items.add("信用卡");
				items.add("ATM轉帳");
				items.add("超商代收");
				items.add("超商列印繳款單");
				
				showPickerDialog(items, new HandyOnClickListener() {
					@Override
					public void didClickOnItem(int index) {
						
						if (index == 0)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_360days&amount=7490.00&paymentType=CREDIT_CARD"));
							startActivity(browserIntent);
						}
						else if (index == 1)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_360days&amount=7490&paymentType=ATM"));
							startActivity(browserIntent);
						}
						else if (index == 2)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_360days&amount=7490&paymentType=CS"));
							startActivity(browserIntent);
						}
						else if (index == 3)
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example:8080/mobilePurchase?userID=" + Singleton.myUserID() + "&productID=machi_vip_360days&amount=7490&paymentType=MMK"));
							startActivity(browserIntent);
						}
						
					}
				});
				
			}
		});
		
		// Runs after the listeners are set but still inside onCreate, so no click can reach
		// startBuyIntentWithProductID before the payload exists.
		renewDeveloperPayload();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home closes the screen; every menu item, handled or not, returns true and counts as
	    // consumed.
	    switch (item.getItemId()) { 
	    case android.R.id.home:
	        finish();
	    }
	    return true;
	}

	/**
	 * May run more than once, from onCreate and again from each Google Play tap made while the
	 * service is disconnected; every call binds with the same connection object.
	 */
	private void connectToAndroidMarket() {
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, androidMarketBillingServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns without buying when the service is not connected, so the user must tap again after
	 * onServiceConnected runs. Otherwise it asks billing API version 3 for a buy intent of type
	 * "subs" or "inapp" and launches it. Any failure, including a RemoteException or a bundle with
	 * no BUY_INTENT (getIntentSender then throws on null), is caught and only logged.
	 */
	private void startBuyIntentWithProductID(String productID) {
		if (androidMarketBillingService == null) 
		{
			connectToAndroidMarket();
		} 
		else 
		{
			try 
			{
				Bundle buyIntentBundle;
				
				if (productID.equals("new_machi_vip_subscription"))
				{
					buyIntentBundle = androidMarketBillingService.getBuyIntent(
							3, getPackageName(), productID, "subs",  developerPayload);
				}
				else
				{
					buyIntentBundle = androidMarketBillingService.getBuyIntent(
							3, getPackageName(), productID, "inapp",  developerPayload);					
				}
				
				
				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");

				// Request code 1200 is the value onActivityResult matches, and the flag arguments
				// are all zero.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1200,
						new Intent(), Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(0));
			} 
			catch (Exception e) 
			{
				Singleton.log("START BUY INTENT EXCEPTION: " + e.toString());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK = -1， RESULT_CANCELED = 0
		if (resultCode == -1 && requestCode == 1200) {

			data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			data.getStringExtra("INAPP_DATA_SIGNATURE");

			try 
			{
				// A null or malformed purchase string throws here and jumps to the outer catch, so
				// nothing is consumed or verified.
				JSONObject responseObject = new JSONObject(purchaseData);

				String productID = responseObject.getString("productId");
				responseObject.getString("developerPayload");
				String orderID = responseObject.getString("orderId");
				String purchaseToken = responseObject.getString("purchaseToken");
				
				//immediately consume the product
				try
				{
					// Consumption has its own try so that a consume failure is logged and server
					// verification still runs; it happens before the server reply arrives.
					androidMarketBillingService.consumePurchase(3, getPackageName(), purchaseToken);
				}
				catch (Exception e)
				{
					Singleton.log("CONSUME PURCHASE EXCEPTION: " + e.toString());
				}

				
				// The server check sends the payload stored in this activity, not the
				// developerPayload field read from the response.
				ConnectionService.verifyAndroidPurchase(productID, orderID, purchaseToken, developerPayload,
				new ConnectionService.RequestDelegate() {
					
					@Override
					public void onResult(boolean success, HashMap<String, Object> data) {
						// Three outcomes: a request failure shows the network toast, a "result" of
						// "success" shows the happy toast, and any other result shows the server's
						// "message" with the sad icon.
						if (!success)
						{
							showNetworkUnstableToast();
						}
						else if (data.get("result").equals("success"))
						{
							showToast(getString(R.string.become_vip_success), R.drawable.happy);
						}
						else
						{
							showToast((String) data.get("message"), R.drawable.sad);
						}
					}
				});

			} 
			catch (Exception e) 
			{

				Singleton.log("PARSE PURCHASE RESPONSE ERROR: " + e.toString());
			}

		}

	}

	/**
	 * Asks for owned "inapp" items with a null continuation token and consumes each purchase token
	 * in turn. A consume failure is caught per item so the loop goes on, but a purchase string
	 * that fails JSON parsing throws to the outer catch and skips every item after it.
	 * Subscriptions are never queried here.
	 */
	private void consumeAllPurchases() 
	{
		try 
		{
		    Bundle ownedItems = androidMarketBillingService.getPurchases(3, getPackageName(), "inapp", null);
		    int response = ownedItems.getInt("RESPONSE_CODE");
		    // Zero is the success code; any other response silently skips consumption.
		    if (response == 0) 
		    {
		       ArrayList<String> purchaseDataList =
		          ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    
		       for (int i = 0; i < purchaseDataList.size(); ++i) 
		       {
		          String purchaseData = purchaseDataList.get(i);
		          String purchaseToken = new JSONObject(purchaseData).getString("purchaseToken");
		    
					try
					{
						androidMarketBillingService.consumePurchase(3, getPackageName(), purchaseToken);
					}
					catch (Exception e)
					{
						Singleton.log("CONSUME PURCHASE EXCEPTION: " + e.toString());
					}
		       }
		    
		    }
		}
		catch (Exception e)
		{
			Singleton.log("CONSUME ALL PURCHASE EXCEPTION: " + e.toString());
		}
	}
	
	private void renewDeveloperPayload()
	{
		developerPayload = Singleton.getUUID();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the binding made by connectToAndroidMarket before the activity is destroyed;
		// the field is set when the object is created and is never cleared in this class.
		if (androidMarketBillingServiceConnection != null) 
		{
			unbindService(androidMarketBillingServiceConnection);
		}
		
		super.onDestroy();
	}
}
