/*
 * Plain holder of an id, a coin amount, a creation time and an account User.
 */
package tv.shou.android.api.model;

public class ShouCashConsume {
    public String id;
    public int coins_amount;
    public String created_at;
    public User account;
}
