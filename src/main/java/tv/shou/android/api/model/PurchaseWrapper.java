/*
 * Pairs a PaymentOrder receipt with a platform string.
 */
package tv.shou.android.api.model;

import tv.shou.android.utils.billing.PaymentOrder;

public class PurchaseWrapper {
  public PaymentOrder receipt;

  public String platform;
}
