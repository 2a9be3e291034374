/*
 * Holds one query's results in two sku-keyed maps. The billing code fills them through the
 * package-private add methods, and callers read them back by sku. A later add for the same sku
 * replaces the earlier entry, so each sku has at most one details entry and one purchase.
 */
package com.ralbemex.game.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What one inventory query found: the details of the asked skus that the store knows, and the
 * purchases owned. Both are keyed by sku.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Null when the sku was not asked for or the store does not know it.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Null when the sku is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Forgets the purchase of sku, once it is consumed.
     */
    public void erasePurchase(String sku) {
        // Only the purchase map changes here; the sku's details stay, so its price is still
        // readable after a consume.
        mPurchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
