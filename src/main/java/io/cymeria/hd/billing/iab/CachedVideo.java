package io.cymeria.hd.billing.iab;

/**
 * A product's details from the store: its SKU and price text.
 */
public class CachedVideo {
    String sku;
    String price;

    CachedVideo(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getKey() { return sku; }
    // The price text that GetScoreActivity shows.
    public String getDetails() { return price; }
}
