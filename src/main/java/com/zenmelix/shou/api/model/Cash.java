/*
 * Request body carrying a coin amount, as passed to UserAPI.coins.
 */
package com.zenmelix.shou.api.model;

public class Cash {
    public Cash(int coins_amount) {
        this.coins_amount = coins_amount;
    }

    public Cash() {
    }

    public int coins_amount;
}
