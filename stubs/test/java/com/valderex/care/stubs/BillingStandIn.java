/*
 * Stand-in for the Play Store's in-app billing service, which can't be had here. It prices what
 * the store's catalogue (stubs/store/catalogue.json) prices and owns nothing: the Play Store's
 * purchase screen is not rebuilt, and what it hands back is the buyer's cancel (unpaid()). Only a
 * test's own call to purchase() buys; the store server stand-in asks issued() of every receipt.
 */
package com.valderex.care.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BillingStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, String> prices;
    /* purchase data of each owned product, and the signature issued with it */
    private final Map<String, String> owned = new ConcurrentHashMap<>();
    private final Map<String, String> signatures = new ConcurrentHashMap<>();

    public BillingStandIn(Context context, Map<String, String> prices) {
        this.context = context;
        this.prices = prices;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                // Entries carry only productId and price, whereas the Play Store's also carry
                // type, title, description and price_amount_micros.
                details.add(json("productId", sku, "price", prices.get(sku)));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // All owned products come back whatever the type, which the Play Store filters on, and no
        // continuation token is ever set.
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> sigs = new ArrayList<>();
        for (String purchase : data) {
            skus.add(productOf(purchase));
            sigs.add(signatures.get(purchase));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        Bundle bundle = new Bundle();
        // This is always 0, whereas the Play Store answers 7 for a product that is already owned.
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /* What the purchase screen returns with RESULT_CANCELED: the buyer did not pay */
    public Intent unpaid() {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    /* A test's own purchase: the product is owned from now on; returned with RESULT_OK */
    public Intent purchase(String sku) {
        // The signature is a random UUID, not the Play Store's Base64 RSA signature, and the
        // purchase data lack orderId, purchaseTime and developerPayload.
        String purchase = json("productId", sku, "purchaseToken", UUID.randomUUID().toString());
        String signature = UUID.randomUUID().toString();
        signatures.put(purchase, signature);
        owned.put(sku, purchase);
        return new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /* Whether this receipt is one that purchase() issued */
    public boolean issued(String purchase, String signature) {
        return purchase != null && signature != null && signature.equals(signatures.get(purchase));
    }

    public static String productOf(String purchase) {
        try {
            return new JSONObject(purchase).getString("productId");
        } catch (JSONException ex) {
            return null;
        }
    }

    private static String json(String key1, String value1, String key2, String value2) {
        try {
            return new JSONObject().put(key1, value1).put(key2, value2).toString();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
