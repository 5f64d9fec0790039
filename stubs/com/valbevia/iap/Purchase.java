/*
 * Stand-in for the store billing helper's Purchase: one owned item.
 */
package com.valbevia.iap;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
