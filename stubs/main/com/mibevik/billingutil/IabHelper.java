// Stand-in for the in-app billing helper (com.mibevik.billingutil.IabHelper) and the store behind
// it, which are not served by a registry. It answers unpaid: setup succeeds, the inventory owns
// nothing, and a purchase flow ends without a purchase. Only a test's own call to
// setOwnedSkuForTest makes it report a product owned.
package com.mibevik.billingutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {

    // Response codes of the store's billing API.
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    private static final String logName = "IabHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static volatile String ownedSkuForTest = null;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int purchaseRequestCode = -1;
    private OnIabPurchaseFinishedListener purchaseListener = null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** The key would check the store's signatures; this store signs nothing, so it is unused. */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx;
    }

    /** For tests only: the store reports this product owned from now on; null owns nothing. */
    public static void setOwnedSkuForTest(String sku) {
        ownedSkuForTest = sku;
    }

    /** Answers on the main thread, as the store's connection would. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                String sku = ownedSkuForTest;
                if (sku != null) {
                    inventory.add(new Purchase(ITEM_TYPE_INAPP, sku, context.getPackageName(), 0));
                }
                listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * There is no store screen to buy from: an owned product answers "already owned", any other
     * ends as if the user backed out, through handleActivityResult with the flow's request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        Log.i(logName, "purchase flow: " + sku + " (" + itemType + ")");
        if (sku.equals(ownedSkuForTest)) {
            final OnIabPurchaseFinishedListener owned = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    owned.onIabPurchaseFinished(new IabResult(RESPONSE_ITEM_ALREADY_OWNED, "Item already owned."), null);
                }
            });
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    /** True for the request code of this helper's purchase flow; it then ends the flow unpaid. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }
}
