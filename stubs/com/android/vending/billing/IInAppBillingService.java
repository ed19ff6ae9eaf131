// Stand-in for the Play in-app billing v3 AIDL interface: a service that answers unpaid unless a test calls Stub.setPurchased.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        // sku -> purchase data JSON, set only by tests
        private static final Map<String, String> purchases = new LinkedHashMap<String, String>();

        public static void setPurchased(String sku, String purchaseDataJson) {
            purchases.put(sku, purchaseDataJson);
        }

        /**
         * Ignores obj and returns a new local object on each call, unlike the AIDL-generated
         * method, which wraps the given binder in a proxy to the remote service.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            return new Stub() {
                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", 1);
                    return bundle;
                }

                // Ignores type and continuationToken and adds no INAPP_DATA_SIGNATURE_LIST, which
                // the Play service's reply carries.
                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", 0);
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(purchases.keySet()));
                    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases.values()));
                    return bundle;
                }

                @Override
                public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                    try {
                        for (Map.Entry<String, String> entry : purchases.entrySet()) {
                            if (purchaseToken.equals(new JSONObject(entry.getValue()).getString("purchaseToken"))) {
                                purchases.remove(entry.getKey());
                                return 0;
                            }
                        }
                    } catch (JSONException e) {
                    }
                    return 8;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
