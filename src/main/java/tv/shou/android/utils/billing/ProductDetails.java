/*
 * Parses the store's JSON once, in the constructor, into final fields, so each instance never
 * changes afterwards. The type is not read from the JSON; the caller passes it in.
 */
package tv.shou.android.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store reports them, read from its JSON.
 */
public class ProductDetails {
    private final String type;
    private final String productId;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;

    /**
     * Malformed JSON throws JSONException from the JSONObject constructor. Missing keys do not
     * throw, because the opt getters fall back to an empty string or 0.
     */
    public ProductDetails(String type, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.type = type;
        this.productId = o.optString("productId");
        this.price = o.optString("price");
        // The price in millionths of a currency unit, so 990000 means 0.99 in priceCurrencyCode.
        this.priceAmountMicros = o.optLong("price_amount_micros");
        this.priceCurrencyCode = o.optString("price_currency_code");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Shows only the id, the type and the price.
        return "ProductDetails{productId='" + productId + "', type='" + type + "', price='" + price + "'}";
    }
}
