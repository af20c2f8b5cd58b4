/*
 * Plain data holder for one coin-consumption record: account, amount and creation time.
 */
package com.zenmelix.shou.api.model;

public class ShouCashConsume {

    public String id;
    public User account;
    public int coins_amount;
    public String created_at;

}
