/*
 * Holds one coin amount; the empty constructor leaves it at zero.
 */
package tv.shou.android.api.model;

public class Cash {
    public int coins_amount;

    public Cash() {
    }

    public Cash(int coins_amount) {
        this.coins_amount = coins_amount;
    }
}
