/*
 * Holds one purchase as plain mutable fields, each with its own getter and setter. Nothing checks
 * or converts the values, so a field stays null, or zero for the time and state, until something
 * sets it.
 */
package tv.shou.android.utils.billing;

/**
 * One in-app purchase as the store reports it. The field names are those of the store's purchase
 * data, so the order is sent to the server as it stands (PurchaseWrapper.receipt).
 */
public class PaymentOrder {
    /**
     * Keep these field names as they are: the class comment ties them to the store's purchase
     * data, so renaming one changes what the server receives.
     */
    private String orderId;
    private String packageName;
    private String productId;
    /**
     * A long, so large time values fit without overflow.
     */
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
