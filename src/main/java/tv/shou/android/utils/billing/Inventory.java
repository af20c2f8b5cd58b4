package tv.shou.android.utils.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's answer to an inventory query: the details of the products asked about and the
 * purchases the user owns, each by product id.
 */
public class Inventory {
    private final Map<String, ProductDetails> productDetails = new HashMap<>();
    private final Map<String, PaymentOrder> purchases = new HashMap<>();

    /** The details of the product, or null when the store did not report it. */
    public ProductDetails getProductDetails(String productId) {
        return productDetails.get(productId);
    }

    /** The user's purchase of the product, or null when the user owns none. */
    public PaymentOrder getPurchase(String productId) {
        return purchases.get(productId);
    }
}
