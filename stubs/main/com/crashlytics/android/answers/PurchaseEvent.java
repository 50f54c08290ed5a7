// Stand-in for an Answers purchase event (com.crashlytics.android.answers.PurchaseEvent); Fabric is
// shut down and not served by a registry. The values put, in the order put.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

public class PurchaseEvent {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public PurchaseEvent putItemPrice(BigDecimal price) {
        return put("itemPrice", price);
    }

    public PurchaseEvent putCurrency(Currency currency) {
        return put("currency", currency.getCurrencyCode());
    }

    public PurchaseEvent putItemName(String name) {
        return put("itemName", name);
    }

    public PurchaseEvent putItemType(String type) {
        return put("itemType", type);
    }

    public PurchaseEvent putItemId(String id) {
        return put("itemId", id);
    }

    public PurchaseEvent putSuccess(boolean success) {
        return put("success", success);
    }

    private PurchaseEvent put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "Purchase " + values;
    }
}
