/*
 * Records a payment's id, creation time, platform, coin amount and account.
 */
package tv.shou.android.api.model;

public class Payment {
  public String id;
  public String created_at;
  public String platform;

  public int coins_amount;

  public User account;
}
