/*
 * Plain data holder for one coin payment record: amount, paying account, platform and creation
 * time.
 */
package com.zenmelix.shou.api.model;

public class Payment {

    public String id;
    public int coins_amount;
    public User account;
    public String platform;
    public String created_at;

}
