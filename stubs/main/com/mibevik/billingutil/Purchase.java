// Stand-in for the in-app billing helper's purchase record (com.mibevik.billingutil.Purchase),
// which is not served by a registry.
package com.mibevik.billingutil;

public class Purchase {

    private final String itemType;
    private final String sku;
    private final String packageName;
    private final int purchaseState;

    Purchase(String itemType, String sku, String packageName, int purchaseState) {
        this.itemType = itemType;
        this.sku = sku;
        this.packageName = packageName;
        this.purchaseState = purchaseState;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getPackageName() {
        return packageName;
    }

    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "): " + sku + " of " + packageName + ", state " + purchaseState;
    }
}
