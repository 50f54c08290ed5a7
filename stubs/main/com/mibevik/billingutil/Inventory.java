// Stand-in for the in-app billing helper's inventory (com.mibevik.billingutil.Inventory), which is
// not served by a registry: the purchases the store reports owned, by product id.
package com.mibevik.billingutil;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    void add(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** Null when the product is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
